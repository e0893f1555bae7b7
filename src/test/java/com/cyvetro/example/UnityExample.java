/*
 * Shows the host side in order: the app launches the library's activity, the game sets
 * UnityPlayer.currentActivity, and UnityHeadphoneConnection receives a gun code, a plug broadcast,
 * a volume change and a command sound. The same codes are then sent through GunConnection with a
 * listener that prints. Nothing is asserted; the results appear only as lines on standard output.
 */
package com.cyvetro.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.cyvetro.ecar.GunConnection;
import com.cyvetro.headphoneconnection.ConnectionTestActivity;
import com.cyvetro.headphoneconnection.UnityHeadphoneConnection;
import com.cyvetro.stubs.GunStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The hosts' part, done as an Android app and a Unity game would: run with
 * mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run() throws Exception
	{
		// Android: the app starts the library's activity; the gun is at the headset jack
		Activity activity = Robolectric.buildActivity(ConnectionTestActivity.class).setup().get();
		// Must come before unity.start(): plugIn sets Robolectric's source for AudioRecords made
		// afterwards, so a recorder made earlier would not read this gun.
		GunStandIn gun = GunStandIn.plugIn();

		// Unity: the game sets its activity, and its script creates the plug-in and starts it
		UnityPlayer.currentActivity = activity;
		UnityHeadphoneConnection unity = new UnityHeadphoneConnection();
		unity.start();
		// Blocks until a recorder has read these samples and asked for more, so the codes have
		// been decoded before the broadcast below.
		gun.play(28, 1, 2);

		// The headset is plugged in
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper();

		// The music volume is moved in the system settings
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
		// setStreamVolume does not write Settings under Robolectric, so the "volume_music" entry
		// is written as well for observers of that setting to be told.
		Settings.System.putInt(activity.getContentResolver(), "volume_music", 11);

		// A command sound from the app's assets, which plays for 300 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		unity.playCommand("command.wav");
		System.out.println("playing command.wav: " + unity.isPlaying());
		// Every recorder reads the same gun's queue, so with both connections running the samples
		// of one code could be split between them.
		unity.shutdown();

		// The same gun codes through GunConnection, with a listener that prints each callback
		GunConnection gunConnection = new GunConnection(activity, new GunConnection.GunConnectionListener()
		{
			public void gunConnected()
			{
				System.out.println("gunConnected");
			}

			public void gunDisconnected()
			{
				System.out.println("gunDisconnected");
			}

			public void headsetPluggedIn()
			{
				System.out.println("headsetPluggedIn");
			}

			public void headsetUnplugged()
			{
				System.out.println("headsetUnplugged");
			}

			public void eventReceived(GunConnection.GunEvent event)
			{
				System.out.println("eventReceived " + event);
			}
		});
		gunConnection.startListening();
		// The same three codes as before, now reported through the printing listener.
		gun.play(28, 1, 2);
		gunConnection.stopListening();
	}
}
