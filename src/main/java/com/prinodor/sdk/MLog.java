/*
 * Forwards debug and warning lines to android.util.Log unchanged.
 */
package com.prinodor.sdk;

import android.util.Log;

/** The SDK's log. */
public class MLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
