package com.cyvetro.headphoneconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class that encapsulates communication through headphones
 */
public class HeadphoneConnection
{
    /**
     * Field initializers run in textual order, so minBufByteSize must stay after sampleFreq,
     * audioCh and audioFmt.
     */
    private AudioRecord audioRecord;
    private int audioSrc            = MediaRecorder.AudioSource.DEFAULT;
    private int sampleFreq          = 44100; 
    private int audioCh             = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFmt            = AudioFormat.ENCODING_PCM_16BIT;
    private int minBufByteSize      = AudioRecord.getMinBufferSize(sampleFreq, audioCh, audioFmt);
    /**
     * For example, a 4096-byte minimum gives a 2048-sample read buffer.
     */
    private int bufSizeInShort      = minBufByteSize / 2; // two bytes per 16-bit sample
    /**
     * Allocated once in start() and reused across restarts. The decoder scans all of it, so its
     * length bounds the decoder's pulse table.
     */
    private short[] audioData       = null;
    private RecordThread recordThread   = null;
    private boolean running         = false;
    private AudioManager audioManager;
    private CommandPlayer player;
    private boolean headsetPluggedIn;
    private boolean debugEnabled;
    /**
     * Starts at 0, so the first settings change seen while the volume is nonzero is reported as a
     * volume change.
     */
    private float lastVolume;
    public boolean isConnected;
    public HeadphoneListener headphoneListener  = null;
    private boolean autoMaxVolume               = false;
    private Context context;
    private BroadcastReceiver myReceiver;
    private ContentObserver volumeObserver;
    public String debugLibName                  = "HeadphoneConnectionLib";
    public static final String version          = "1.8.1";
    
    /**
     * HeadphoneListener class handles events about the headphones 
     */
    public interface HeadphoneListener
    {
        /**
         * Called when an event code is received from the headphones
         * @param eventCode The code received from the headphones.
         */
        public void onEventReceived(short eventCode);
        
        /**
         * Called when the headphones are plugged-in or unplugged
         * @param plugged The boolean is set to true when the headphones are plugged-in, false otherwise
         */
        public void onAudioRouteChange(boolean plugged);

        /**
         * Called when the player volume changes
         * @param volume The media stream volume
         */
        public void onVolumeChange(float volume);
    }

    
    /**
     * HeadphoneConnection class manages communication through headphones
     * @param context Context
     * @param listener HeadphoneListener that receives headphone-related callbacks
     */
    public HeadphoneConnection(Context context, HeadphoneListener listener)
    {
        // Headset plug broadcasts drive headsetPluggedIn. It stays false until the first one
        // arrives.
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headphoneListener = listener;
        player = new CommandPlayer(context);
        this.context = context;
        
            myReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Log.d(debugLibName, "Headset plugged in: " + intent.getIntExtra("state", 1));
                    // A missing "state" extra counts as plugged. The listener is told before
                    // headsetPluggedIn is updated, so isHeadsetPluggedIn() inside the callback
                    // still returns the previous value.
                    headphoneListener.onAudioRouteChange(intent.getIntExtra("state", 1) == 1);
                    headsetPluggedIn = intent.getIntExtra("state", 1) == 1;
                }
            };
        
            context.registerReceiver(myReceiver, receiverFilter);
            
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            
            // Watches every system setting, not just volume, so onChange also fires for unrelated
            // changes; comparing with lastVolume filters those out. With a null Handler, onChange
            // is not posted to the main thread.
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver = new ContentObserver(null)
            {
                public void onChange(boolean selfChange)
                {
                    if (lastVolume != getVolume())
                    {
                        Log.d(debugLibName, "Volume changed: " + getVolume());
                        headphoneListener.onVolumeChange(getVolume());
                    }
                    lastVolume = getVolume();
                }
            });

            if (autoMaxVolume)
                setVolumeToMax(); // Set volume to max at FG and connect
    }
    
    /**
     * Set volume to max media volume
     */
    public void setVolumeToMax()
    {
        setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Sets the media volume for the device
     * @param volume Value between 0 to max
     */
    public void setVolume(int volume)
    {
        // Skips the call when already at that level. getVolume() returns an integer index as a
        // float, so the equality test is exact.
        if (getVolume() != volume)
        {
            Log.d(debugLibName, "Setting media volume to " + volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
        }
    }
    
    /**
     * If set to true, this will automatically set the volume to max if a command is queued to play
     * @param isOn True to make automatic, false to manually control
     */
    public void autoSetVolumeToMax(boolean isOn)
    {
        // Takes effect on the next playCommand or playCommandWithRepeat; it does not change the
        // volume now.
        autoMaxVolume = isOn;
    }
    
    /**
     * Returns version of library being used
     * @return The version of this library
     */
    public String getVersion()
    {
        return version;
    }
    
    /**
     * Starts listening for events from the headset
     */
    public void start()
    {
        if (!running)
        { // create audio data buffer
            if (audioData == null)
                audioData = new short[bufSizeInShort];

            // The size is in bytes: bufSizeInShort*2 equals minBufByteSize rounded down to an even
            // number.
            audioRecord = new AudioRecord(audioSrc, sampleFreq, audioCh, audioFmt, bufSizeInShort*2);
            if(audioRecord != null)
            {
                if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                {
                    audioRecord.startRecording();
                    
                    // start record thread
                    recordThread = new RecordThread();
                    recordThread.start();
                    running = true;
                }
                else
                { // release audio resource 
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        }
    }
    
    public boolean isRunning()
    {
        return running;
    }
    
    /**
     * Stops listening for events from the headset
     */
    public void stop()
    {
        if (running)
        {
            Log.d(debugLibName, "Stopping Headphone Connection lib");
            // The thread must finish before the recorder is stopped and released, since run()
            // reads from audioRecord. join() waits for the read in progress to return.
            if (recordThread != null)
            {
                recordThread.requestStop();
                try
                {
                    recordThread.join();
                    recordThread = null;
                } 
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if (audioRecord != null)
            {
                audioRecord.stop();
                audioRecord.release();
            }
            running = false;
        }
        else Log.d(debugLibName, "Headphone Connection already stopped");
    }
    
    /**
     * Handles recording from the input device. 
    */
    private class RecordThread extends Thread
    {
        /**
         * Checked once per loop, so a stop request takes effect only after the current read
         * returns.
         */
        private volatile boolean isStopRequested = false;
        /**
         * Decoded codes wait here across reads. Only one is dispatched per read, so a burst of
         * codes is delivered over several reads.
         */
        private ArrayList<Short> codeBuf;
        /**
         * Decoder state persists across reads, so a code split between two buffers still decodes.
         */
        private WWAudioDecode decoder   = new WWAudioDecode();

        public RecordThread()
        {
            codeBuf           = new ArrayList<Short>();
        }

        public void run()
        {
            while(!isStopRequested)
            {
                // sample is the count read or a negative error code; errors and empty reads are
                // skipped.
                int sample = audioRecord.read(audioData, 0, bufSizeInShort);
                // process audio data if required
                if (sample > 0)
                {
                    decoder.decodeAudio(audioData, codeBuf);
                    
                    if (codeBuf.size() > 0)
                    {
                        // Dispatch event
                        short data = codeBuf.remove(0);

                        // Listener callbacks run on this recording thread, not the main thread.
                        if (headphoneListener != null)
                            headphoneListener.onEventReceived(data);
                    }
                }
            }
        }
        
        public void requestStop()
        {
            isStopRequested = true;
        }
    }

    /**
     * Returns the media volume for the device
     * @return Value between 0 to max
     */
    public float getVolume()
    {
        // The integer volume index, from 0 to getStreamMaxVolume, widened to float.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the headphone connection state
     * @return Returns true when the headphones are plugged in, false otherwise
     */
    public boolean isHeadsetPluggedIn()
    {
        return headsetPluggedIn;
    }
    
    /**
     * Sends a command to be played through the connected headset
     * @param commandFilename Filename of command to play.  Note that this file must be in the assets directory of your Android app.
     */
    public void playCommand(String commandFilename)
    {
        // When no headset is reported and debug is off, the command is dropped, not queued.
        if (isHeadsetPluggedIn() || debugEnabled)
        {
            if (autoMaxVolume)
                setVolumeToMax(); // Set volume to max when a command is played

            player.playCommand(commandFilename);
        }
        else Log.d(debugLibName, "Not playing " + commandFilename + " as headset is not plugged in");
    }
    
    /**
     * Sends a command to be played through the connected headset multiple times in a row
     * @param commandFilename Filename of command to play.  Note that this file must be in the assets directory of your Android app.
     * @param repeats Number of times to play the command.  Set to -1 to repeat endlessly.
     */
    public void playCommandWithRepeat(String commandFilename, int repeats)
    {
        // A repeats value of 0 queues nothing; a negative value repeats until stopPlaying().
        if (isHeadsetPluggedIn() || debugEnabled)
        {
            if (autoMaxVolume)
                setVolumeToMax(); // Set volume to max when a command is played

            player.playCommand(commandFilename, repeats);
        }
        else Log.d(debugLibName, "Not playing " + commandFilename + " as headset is not plugged in");
    }
    
    /**
     * Returns a command player that can be used to play or cancel commands
     * @see CommandPlayer
     * @see #playCommand
     * @return CommandPlayer Returns a CommandPlayer.
     */
    public CommandPlayer getCommandPlayer()
    {
        return player;
    }
    
    /**
     * Sets the interval between commands
     * @param milliseconds Specify the number of milliseconds between commands here.
     */
    public void setCommandInterval(int milliseconds)
    {
        player.setCommandInterval(milliseconds);
    }
    
    /**
     * Stops playing commands and clears command queue
     */
    public void stopPlaying()
    {
        Log.d(debugLibName, "Stopping playing");
        player.stopPlaying();
    }
    
    /**
     * Returns if the connection is currently playing a command
     * @return Returns true if playing a command.
     */
    public boolean isPlaying()
    {
        return player.isPlaying();
    }
    
    /**
     * Enable debug mode to send commands even if the headset isn't plugged in
     * @param enabled True to enable
     */
    public void setDebugEnabled(boolean enabled)
    {
        debugEnabled = enabled;
    }
    
    /**
     * Stops recording first, then clears queued commands and stops the headset and volume
     * callbacks; a command already playing runs to its end.
     */
    public void shutdown()
    {
        Log.d(debugLibName, "Shutting down headphone connection");
        stop();
        stopPlaying();
        if (myReceiver != null)
        {
            context.unregisterReceiver(myReceiver);
            context.getContentResolver().unregisterContentObserver(volumeObserver);
            myReceiver = null;
        }
    }
}
