package com.cyvetro.ecar;

import android.content.Context;
import android.util.Log;

import com.cyvetro.headphoneconnection.HeadphoneConnection;

/**
 * Turns raw headphone event codes into GunEvent callbacks and tracks whether the gun is connected.
 * Gun events arrive on the recording thread, while headset changes arrive from the broadcast
 * receiver.
 */
public class GunConnection implements HeadphoneConnection.HeadphoneListener
{
	private static final String version =	"1.0"; // Library version
	
	/**
	 * Gun Events
	 *
	 */
	public enum GunEvent
	{
		GunEvent_TriggerPressed(1),
		GunEvent_TriggerReleased(2),
		GunEvent_Disconnect(4),
		GunEvent_Button1Pressed(5),
		GunEvent_Button1Released(6),
		GunEvent_Button2Pressed(7),
		GunEvent_Button2Released(8),
		GunEvent_Button3Pressed(9),
		GunEvent_Button3Released(10),
		GunEvent_Button4Pressed(11),
		GunEvent_Button4Released(12),
		GunEvent_KeepAlive(25),
		GunEvent_Connect(28),
		GunEvent_Undefined(29);
		
		private int event;
		private static GunEvent[] _allValues = null;
		
		GunEvent(int event)
		{
			this.event = event;
		}
		
		public int getCommand()
		{
			return event;
		}

		/**
		 * Maps a numeric code to its GunEvent. Any code not listed, such as 3 or 13, yields
		 * GunEvent_Undefined rather than null.
		 */
		public static GunEvent makeEvent(int e)
		{
			// values() returns a new array on every call, so the result is cached on first use.
			if (_allValues == null)
				_allValues = GunEvent.values();

			for (int i = 0; i < _allValues.length; i++)
			{
				if (_allValues[i].event == e)
					return _allValues[i];
			}
			return GunEvent_Undefined;
		}

	}
	   
	/**
	 * GunConnectionListener class handles events about the gun 
	 */
	public interface GunConnectionListener
	{
		/**
		 * Called when the gun is connected. 
		 */
	    public void gunConnected();

	    /**
	     * Called when the gun is disconnected. 
	     */
	    public void gunDisconnected();

	    /**
	     * Called when the headset is plugged in. 
	     */
	    public void headsetPluggedIn();
	    
	    /**
	     * Called when the headset is unplugged.  
	     */
	    public void headsetUnplugged();

	    /**
	     * Called when an event is received from the gun. 
	     * Check the GunEvent object to see what the event was. 
	     * @param event Event the event received from the gun. See GunEvent class for possible events
	     */
	    public void eventReceived(GunEvent event);
	}
	
	private HeadphoneConnection _connection = null;
	/**
	 * Starts true, so isGunConnected() reports connected before any Connect event or unplug has
	 * been seen.
	 */
	private boolean _gunConnected			= true; // assume gun is connected 
	private GunConnectionListener _listener	= null;
	
	/**
	 * GunConnection gets and controls information about the gun
	 * @param context Context
	 * @param listener GunConnectionListener that receives gun-related callbacks
	 */
	public GunConnection(Context context, GunConnectionListener listener)
	{
		// The listener must be non-null; every callback below uses it without a check.
		_connection			= new HeadphoneConnection(context, this);
		_listener 			= listener;
		// With debug on, commands play even when no headset is reported plugged in.
		_connection.setDebugEnabled(true);
		_connection.debugLibName = "ECARGun";
	}
	
	/**
	 * Starts listening for events from the gun
	 */
	public void startListening()
	{
		if (!_connection.isRunning())
		{
			Log.d(_connection.debugLibName, "Starting " + _connection.debugLibName + " lib v" + version); 	
			_connection.start();
		}
		else 
		{
			Log.d(_connection.debugLibName, _connection.debugLibName + " lib v" + version + " already started");  
		}
	}
	
	/**
	 * Stops listening for events from the gun
	 */
	public void stopListening()
	{
		_connection.stop();
	}
	
	/**
	 * Returns true if listening for events from the gun
	 */
	public boolean isListening()
	{
		return _connection.isRunning();
	}
	
	/**
	 * Returns version of library being used
	 */
	public String getLibVersion()
	{
		return version;
	}
	
	/**
	 * Returns true if gun is connected
	 */
	public boolean isGunConnected()
	{
		return _gunConnected;
	}
	  
	/**
	 * Returns true if headset is plugged in
	 */
	public boolean isHeadsetPluggedIn()
	{
    	return _connection.isHeadsetPluggedIn();
	}
    
	/**
	 * Called when an event is received from the gun
	 */
	public void onEventReceived(short eventCode)
	{
		GunEvent event = GunEvent.makeEvent(eventCode);
		Log.d("ECARGun", "Received " + eventCode + " converted to " + event.toString());
		// Only Connect is handled apart. Disconnect, KeepAlive and Undefined all go through
		// eventReceived and leave _gunConnected unchanged.
		if (event != GunEvent.GunEvent_Connect)
		{
			_listener.eventReceived(event);	
		}
		else
		{
			_gunConnected = true;
			_listener.gunConnected();
		}	
	}
	
	/**
	 * Called when audio route changes.  
	 * If headset is plugged in, isPlugged is true, and vice versa.  Also indicates that gun is disconnected
	 */
	public void onAudioRouteChange(boolean isPlugged)
	{
		// Unplugging the headset is the only thing that marks the gun disconnected.
		if (isPlugged)
			_listener.headsetPluggedIn();	
		else {
			_listener.headsetUnplugged();
			_listener.gunDisconnected();
			_gunConnected = false;
		}
	}

	/**
	 * Volume changes are ignored.
	 */
	public void onVolumeChange(float volume) {}
}
