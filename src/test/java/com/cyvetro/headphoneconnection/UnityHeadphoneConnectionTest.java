/*
 * Captures standard output while UnityHeadphoneConnection gets a gun code, two plug broadcasts and
 * a volume change. It then keeps only the UnitySendMessage lines and checks that each callback
 * went to the HeadphoneConnection object, with its method name and value as text.
 */
package com.cyvetro.headphoneconnection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.cyvetro.stubs.GunStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class UnityHeadphoneConnectionTest
{
	@Test
	public void sendsEachCallbackToTheUnityObject() throws Exception
	{
		Activity activity = Robolectric.buildActivity(ConnectionTestActivity.class).setup().get();
		GunStandIn gun = GunStandIn.plugIn();
		UnityPlayer.currentActivity = activity;
		// The real stream is kept and restored in finally, so a failure does not leave later tests
		// printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true));
		try
		{
			UnityHeadphoneConnection connection = new UnityHeadphoneConnection();
			connection.start();
			gun.play(9);
			// stop only halts code listening: the expected output still has route and volume
			// messages after it.
			connection.stop();
			activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
			activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
			// One idle delivers both queued broadcasts in the order they were sent, giving true
			// then false.
			ShadowLooper.idleMainLooper();
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
			Settings.System.putInt(activity.getContentResolver(), "volume_music", 8);
		}
		finally
		{
			System.setOut(out);
		}
		String to = "UnitySendMessage HeadphoneConnection ";
		assertEquals(to + "EventReceived 9\n" + to + "AudioRouteChanged true\n" + to + "AudioRouteChanged false\n"
				+ to + "VolumeChanged 8.0\n", sent.toString().replaceAll("(?m)^(?!UnitySendMessage).*\n", ""));
	}
}
