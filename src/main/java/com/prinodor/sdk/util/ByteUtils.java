/*
 * Converts between short samples and two-byte pairs stored low byte first.
 */
package com.prinodor.sdk.util;

/** 16-bit samples to bytes and back, little-endian as AudioMixer reads them. */
public class ByteUtils {

	public static byte[] shortsToByteArray(short[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	public static short[] bytesToShorts(byte[] bytes, int offset, int length) {
		// An odd length drops the last byte.
		short[] samples = new short[length / 2];
		for (int i = 0; i < samples.length; i++) {
			// The low byte is masked with 0xff so its sign does not spread, while the high byte
			// keeps it: bytes 0x34, 0xFE give 0xFE34, which is -460.
			samples[i] = (short) ((bytes[offset + 2 * i] & 0xff) | (bytes[offset + 2 * i + 1] << 8));
		}
		return samples;
	}
}
