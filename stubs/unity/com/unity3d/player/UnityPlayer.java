/*
 * Here currentActivity is null until some code assigns it, whereas Unity's own UnityPlayer sets it
 * from the activity it is created with.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which a Unity game supplies at run time. It holds
 * only the two members the plug-in calls and is left out of the plug-in's jar.
 */
public class UnityPlayer
{
	/**
	 * The game's activity; the game sets it before any plug-in is created.
	 */
	public static Activity currentActivity;

	/**
	 * Stands for delivery of a message to a method of a game object: prints one line naming all
	 * three.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
