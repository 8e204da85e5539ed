package com.prinodor.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Encodes a report body for the network-state endpoint: Base64 of its UTF-8 bytes. */
public class DataEncoder {

	public static String encode(String content) throws Exception {
		return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
