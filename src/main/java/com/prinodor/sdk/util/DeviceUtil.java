package com.prinodor.sdk.util;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceUtil {

	/** A stable id for this device, derived from its build fingerprint. */
	public static String getDeviceId() {
		return UUID.nameUUIDFromBytes(Build.FINGERPRINT.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
