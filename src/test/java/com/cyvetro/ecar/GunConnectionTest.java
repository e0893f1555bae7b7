/*
 * Checks that GunConnection turns headset-plug broadcasts and the gun's decoded codes into
 * listener callbacks. Each callback appends its name to calls, and the whole sequence is compared
 * once at the end.
 */
package com.cyvetro.ecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.cyvetro.stubs.GunStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GunConnectionTest
{
	/**
	 * Thread-safe because code callbacks can be added from the thread that reads the recorder
	 * while the test thread reads the list; play only waits for that thread and does not run the
	 * callbacks itself.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	private final Application context = RuntimeEnvironment.getApplication();

	private void plug(int state)
	{
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Delivers the broadcast to receivers on the main looper before plug returns, so the
		// assertions that follow see its effect.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void turnsCodesAndHeadsetChangesIntoGunCallbacks() throws Exception
	{
		// Plugged in before startListening so that the recorder made then reads this gun's
		// samples.
		GunStandIn gun = GunStandIn.plugIn();
		GunConnection connection = new GunConnection(context, new GunConnection.GunConnectionListener()
		{
			public void gunConnected()
			{
				calls.add("connected");
			}

			public void gunDisconnected()
			{
				calls.add("disconnected");
			}

			public void headsetPluggedIn()
			{
				calls.add("plugged");
			}

			public void headsetUnplugged()
			{
				calls.add("unplugged");
			}

			public void eventReceived(GunConnection.GunEvent event)
			{
				calls.add(event.name());
			}
		});
		connection.startListening();
		assertTrue(connection.isListening());

		plug(0);
		assertFalse(connection.isGunConnected());
		// play returns only after a recorder has read the codes' samples and asked for more, so
		// isGunConnected can be checked at once.
		gun.play(28, 1, 12, 3);
		assertTrue(connection.isGunConnected());
		plug(1);
		assertTrue(connection.isHeadsetPluggedIn());
		connection.stopListening();
		assertFalse(connection.isListening());

		// Unplugging gives headsetUnplugged then gunDisconnected. The four codes give four
		// callbacks, with gunConnected first. Plugging in gives only headsetPluggedIn.
		assertEquals(Arrays.asList("unplugged", "disconnected", "connected", "GunEvent_TriggerPressed",
				"GunEvent_Button4Released", "GunEvent_Undefined", "plugged"), calls);
	}
}
