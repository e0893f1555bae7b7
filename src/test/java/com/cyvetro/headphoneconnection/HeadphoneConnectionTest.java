/*
 * Exercises HeadphoneConnection under Robolectric: codes from the gun reaching the listener across
 * stop and restart, a recorder that cannot initialize, route changes from headset broadcasts, and
 * music volume set through the connection and reported from Settings. It also covers command
 * sounds that play only with a headset or debug mode, with repeats, stopping and a missing file.
 * setUp wires a listener that appends to thread-safe lists and gives every MediaPlayer source a
 * 200 ms length.
 */
package com.cyvetro.headphoneconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Parcel;
import android.provider.Settings;

import com.cyvetro.stubs.GunStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneConnectionTest
{
	private static final String SOUND = "command.wav";

	/**
	 * These lists are written from callbacks that can run on the recorder's thread or on the main
	 * looper while the test thread reads them, hence CopyOnWriteArrayList.
	 */
	private final List<Short> codes = new CopyOnWriteArrayList<Short>();
	private final List<Boolean> routes = new CopyOnWriteArrayList<Boolean>();
	private final List<Float> volumes = new CopyOnWriteArrayList<Float>();
	/**
	 * Counts calls to the media info provider, one per source handed to a MediaPlayer, so sounds
	 * that were refused or skipped never raise it.
	 */
	private final AtomicInteger plays = new AtomicInteger();
	private Application context;
	private AudioManager audio;
	private HeadphoneConnection connection;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		connection = new HeadphoneConnection(context, new HeadphoneConnection.HeadphoneListener()
		{
			public void onEventReceived(short eventCode)
			{
				codes.add(eventCode);
			}

			public void onAudioRouteChange(boolean plugged)
			{
				routes.add(plugged);
			}

			public void onVolumeChange(float volume)
			{
				volumes.add(volume);
			}
		});
		// Each sound that reaches MediaPlayer lasts 200 ms
		ShadowMediaPlayer.setMediaInfoProvider(source ->
		{
			plays.incrementAndGet();
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		// With ASSERT, a MediaPlayer call made in a wrong state throws AssertionError, so misuse
		// of a player's state machine fails the test instead of passing silently.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
	}

	private void plug(Integer state)
	{
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		// null sends the broadcast with no "state" extra; headsetPlugBroadcastsReportTheRoute
		// expects that to read as plugged in.
		if (state != null)
			intent.putExtra("state", state);
		context.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the main looper's clock and real time until the condition holds, five seconds at most.
	 */
	private boolean waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// 250 rounds of 20 ms make the five seconds. Each round advances the looper clock so
		// playback completions fire, and sleeps so background threads get real time. The check
		// after the loop counts a condition met in the last round.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void listensForCodesUntilStoppedAndAgainAfterRestart() throws Exception
	{
		GunStandIn gun = GunStandIn.plugIn();
		connection.start();
		// 255 and 0 are the extremes of the eight bits a code carries. The list can be compared at
		// once because play waits until the read that carried each code has been handled.
		gun.play(28, 1, 255, 0);
		assertEquals(Arrays.asList((short) 28, (short) 1, (short) 255, (short) 0), codes);

		connection.stop();
		assertFalse(connection.isRunning());

		connection.start();
		assertTrue(connection.isRunning());
		gun.play(170);
		// The fifth entry, index 4, must be 170, so stop added nothing and the restart lost no
		// code.
		assertEquals((short) 170, (short) codes.get(4));
		connection.shutdown();
	}

	/**
	 * A microphone that another app holds: the recorder fails to initialize
	 */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone
	{
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format)
		{
			return 4096;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int format, int bufferSize, int[] session, Parcel source, long nativeRecord,
				int historyMs, int halFlags)
		{
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void isNotRunningWhenTheRecorderFailsToStart()
	{
		connection.start();
		assertFalse(connection.isRunning());
	}

	@Test
	public void headsetPlugBroadcastsReportTheRoute()
	{
		plug(1);
		assertTrue(connection.isHeadsetPluggedIn());
		plug(0);
		assertFalse(connection.isHeadsetPluggedIn());
		plug(null);
		// A broadcast without the extra counts as plugged in, so the third route reported is true.
		assertTrue(connection.isHeadsetPluggedIn());
		assertEquals(Arrays.asList(true, false, true), routes);
		connection.shutdown();
		plug(0);
		// After shutdown the receiver no longer reports, so the final unplug leaves three routes.
		assertEquals(3, routes.size());
	}

	@Test
	public void setsTheMusicVolumeAndReportsItsChangesInSettings()
	{
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		connection.setVolume(4);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		connection.setVolumeToMax();
		// getVolume returns a float, compared here with no tolerance.
		assertEquals(max, connection.getVolume(), 0);

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		Settings.System.putInt(context.getContentResolver(), "volume_music", 6);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
		// Only one change is reported, 6 as a float. setVolume and setVolumeToMax, which do not
		// write Settings, are not reported, and the brightness write is ignored.
		assertEquals(Arrays.asList(6f), volumes);
		connection.shutdown();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		Settings.System.putInt(context.getContentResolver(), "volume_music", 7);
		// Once the connection is shut down, a new music volume is no longer reported.
		assertEquals(Arrays.asList(6f), volumes);
	}

	@Test
	public void playsCommandsOnlyWithAHeadsetOrInDebug() throws Exception
	{
		connection.playCommand(SOUND);
		connection.playCommandWithRepeat(SOUND, 2);
		assertFalse(connection.isPlaying());
		// With no headset and no debug, neither call hands a source to MediaPlayer.
		assertEquals(0, plays.get());

		connection.setDebugEnabled(true);
		connection.playCommand(SOUND);
		// Debug mode lets a command play without a headset; waiting until it ends keeps it from
		// overlapping the next play.
		assertTrue(waitUntil(() -> !connection.isPlaying()));
		connection.setDebugEnabled(false);

		plug(1);
		connection.playCommand(SOUND);
		assertTrue(connection.isPlaying());
		assertTrue(waitUntil(() -> !connection.isPlaying()));
		// One play in debug mode plus one with the headset.
		assertEquals(2, plays.get());
	}

	@Test
	public void repeatsACommandAsOftenAsAsked() throws Exception
	{
		plug(1);
		connection.playCommandWithRepeat(SOUND, 0);
		// A repeat count of 0 plays nothing.
		assertFalse(connection.isPlaying());

		connection.playCommandWithRepeat(SOUND, 3);
		assertTrue(waitUntil(() -> plays.get() == 3));
		// Each repeat hands a new source to MediaPlayer. While the third plays, the connection
		// still reports playing.
		assertTrue(connection.isPlaying());
		assertTrue(waitUntil(() -> !connection.isPlaying()));
		// The count stays at 3 after playback ends, so a positive count plays exactly that many
		// times.
		assertEquals(3, plays.get());

		// -1 keeps repeating until stopPlaying. The test lets three more plays run, so 6 in all,
		// then checks that none follow the stop.
		connection.playCommandWithRepeat(SOUND, -1);
		assertTrue(waitUntil(() -> plays.get() == 6));
		connection.stopPlaying();
		assertTrue(waitUntil(() -> !connection.isPlaying()));
		assertEquals(6, plays.get());
	}

	@Test
	public void skipsAMissingFileAndRaisesTheVolumeWhenAsked() throws Exception
	{
		plug(1);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		connection.autoSetVolumeToMax(true);
		// Turning the option on leaves the volume at 3; it rises only when a command plays.
		assertEquals(3, connection.getVolume(), 0);

		connection.playCommand(SOUND);
		connection.playCommand("missing.wav");
		connection.playCommand(SOUND);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), connection.getVolume(), 0);
		// The test expects exactly two plays: the missing file neither counts nor keeps the second
		// command from playing.
		assertTrue(waitUntil(() -> plays.get() == 2));
		assertTrue(waitUntil(() -> !connection.isPlaying()));
	}
}
