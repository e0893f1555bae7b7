package com.cyvetro.headphoneconnection;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The command player plays back commands through the headphones
 */
public class CommandPlayer
{
	/**
	 * At most one MediaPlayer exists at a time. It is released before the next command starts.
	 */
	MediaPlayer mp = null;
	
	private Context appContext;
	ArrayList<String> queue;
	boolean playing = false;
	/**
	 * While true, the last remaining queue entry is replayed instead of removed. It loops until
	 * stopPlaying() or a playback failure.
	 */
	boolean repeatLastCommand = false;
	
	private int interval_ms = 100;
	public CommandPlayer(Context app)
	{
		appContext = app;
		queue 	   = new ArrayList<String>();
	}
	
	synchronized void playCommand(String soundFile)
	{
		repeatLastCommand = false;
		addToQueue(soundFile);
	}
	
	synchronized void playCommand(String soundFile, int numberOfTimes)
	{
		Log.d("HeadphoneConnectionLib", "PlayCommand called with " + soundFile + " repeat " + numberOfTimes);  
		// A count of zero queues nothing; a negative count plays the file endlessly.
		if (numberOfTimes >= 0)
		{
			repeatLastCommand = false;
			for(int i = 0; i < numberOfTimes; i++)
			{
				addToQueue(soundFile);
			}
		}
		else 
		{
			repeatLastCommand = true;
			addToQueue(soundFile);
		}
	}
	
	private void addToQueue(String soundFile)
	{
		queue.add(soundFile);
		if (!playing)
			playNext();
	}
	
	/**
	 * Runs on the caller's thread for the first command and on a Timer thread afterwards, holding
	 * the player's lock. playing stays true until the queue is found empty after the last completion
	 * plus the interval.
	 */
	private synchronized void playNext()
	{
		playing = true;
		if (mp != null)
		{
			mp.stop();
			mp.release();
			mp = null;
		}
		
		if (queue.size() > 0)
		{
			// Remove command from queue
			String soundFile = queue.get(0);
			if (repeatLastCommand && queue.size() == 1)
			{ // Don't remove
			}
			else
				queue.remove(0);
		
			Log.d("HeadphoneConnectionLib", "Playing " + soundFile);  
			try
			{
				mp = new MediaPlayer();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
					    // Wait for a small delay
					    Timer waitTimer = new Timer();
					    // interval_ms is read when each completion fires, so setCommandInterval
					    // changes the next gap. Each completion creates its own Timer.
					    waitTimer.schedule(new TimerTask()
					    {	
					        @Override
					        public void run()
					        {
					        	// Play next in queue
					        	playNext();
					        }
					    }, 
					    interval_ms);
					}
					
				});
			    AssetFileDescriptor afd = appContext.getAssets().openFd(soundFile);
			    try
			    {
			    	mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    }
			    finally
			    {
			    	afd.close();
			    }
				
				mp.prepare(); 
				mp.setVolume(1.0f, 1.0f);
				mp.setLooping(false);
				mp.start();
			} 
			catch (Exception e)
			{
		    	// Without clearing, a repeating file that fails to load would recurse into
		    	// playNext without end.
		    	Log.e("HeadphoneConnectionLib", "Failed to pay " + appContext.getAssets() + "/" + soundFile + "\n" + e.toString());
		    	// Stop repeating a command that cannot be played
		    	if (repeatLastCommand && queue.size() == 1)
		    		queue.clear();
		    	// The failed player may be unprepared, where stop() is not allowed
		    	mp.release();
		    	mp = null;
		    	// Play next one in queue
		    	playNext();
			}
		}
		else
			playing = false;
	}
	
	/**
	 * Stops playing and clears pending commands
	 */
	public synchronized void stopPlaying()
	{
		// The current sound plays to its end; only later commands are dropped.
		queue.clear();
		repeatLastCommand = false;
	}
	
	/**
	 * Returns if the player is currently playing a command
	 */
	public synchronized boolean isPlaying()
	{
		return playing;
	}
	
	/**
	 * Sets the interval between commands
	 * @param milliseconds Number of milliseconds between commands
	 */
	public void setCommandInterval(int milliseconds)
	{
		interval_ms = milliseconds;
	}
}
