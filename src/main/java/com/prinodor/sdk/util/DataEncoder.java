package com.prinodor.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encodes a report body for the network-state endpoint: Base64 of its UTF-8 bytes. */
public class DataEncoder {

	public static String encode(String content) throws Exception {
		return Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
	}
}
