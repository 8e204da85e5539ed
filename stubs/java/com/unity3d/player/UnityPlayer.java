// Stand-in for the Unity engine's UnityPlayer (the engine is not here): keeps the current activity
// and prints each message the plug-in sends to the game, one line each, character 127 shown as "|";
// it also keeps them, "receiver.method param", for the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	public static Activity currentActivity;
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String receiver, String method, String param) {
		messages.add(receiver + "." + method + " " + param);
		System.out.println("UNITY " + receiver + "." + method + " " + param.replace('\u007f', '|'));
	}
}
