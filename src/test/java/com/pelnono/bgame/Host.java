package com.pelnono.bgame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import standin.UnityHost;

/** Starts the plug-in as the Unity host stand-in does, and waits for its answers. */
public class Host {

	public static MainActivity start() throws Exception {
		UnityHost.startDevice();
		UnityPlayer.messages.clear();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.init("#@#", "receiver=Launcher");
		await(() -> message("Launcher.OnInitialized") != null);
		return activity;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				fail("timed out; Unity got " + UnityPlayer.messages);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The last message Unity got that starts with prefix, or null. */
	public static String message(String prefix) {
		String last = null;
		for (String message : UnityPlayer.messages)
			if (message.startsWith(prefix))
				last = message;
		return last;
	}
}
