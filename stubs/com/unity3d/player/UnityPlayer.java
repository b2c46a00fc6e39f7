package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which can't run here: a message sent to a game object
 * is logged, so that a run shows it.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
