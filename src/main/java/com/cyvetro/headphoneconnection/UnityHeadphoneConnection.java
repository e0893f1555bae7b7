/*
 * Bridges headphone events to Unity. The constructor binds the connection to the current Unity
 * activity and forwards each received code, plug change and volume change as a string message to a
 * Unity object named HeadphoneConnection.
 */
package com.cyvetro.headphoneconnection;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Interface to HeadphoneConnection for use within Unity3D
 */
public class UnityHeadphoneConnection extends HeadphoneConnection
{
    public UnityHeadphoneConnection()
    {
        super(UnityPlayer.currentActivity, new HeadphoneListener()
        {  
            public void onEventReceived(short command)
            {
                Log.d("HeadphoneConnectionLib", "Received event" + command);  
                // The short code is sent as its decimal text, so 25 becomes "25".
                UnityPlayer.UnitySendMessage("HeadphoneConnection", "EventReceived", "" + command);
            }
            
            public void onAudioRouteChange(boolean headsetPresent)
            {
                UnityPlayer.UnitySendMessage("HeadphoneConnection", "AudioRouteChanged", "" + headsetPresent);
            }

            public void onVolumeChange(float volume)
            {
                UnityPlayer.UnitySendMessage("HeadphoneConnection", "VolumeChanged", "" + volume);
            }
        });
    }
}
