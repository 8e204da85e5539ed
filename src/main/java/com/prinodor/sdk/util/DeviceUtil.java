package com.prinodor.sdk.util;

import android.provider.Settings;

import com.prinodor.sdk.YayaRTV;

public class DeviceUtil {

	/** This device's own id (Settings.Secure.ANDROID_ID), read through the voice SDK's context. */
	public static String getDeviceId() {
		return Settings.Secure.getString(YayaRTV.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
