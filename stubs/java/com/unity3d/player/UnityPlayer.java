// Stand-in for the Unity engine's UnityPlayer (the engine is not here): keeps the current activity
// and prints each message the plug-in sends to the game, one line each, character 127 shown as "|".
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String receiver, String method, String param) {
		System.out.println("UNITY " + receiver + "." + method + " " + param.replace('\u007f', '|'));
	}
}
