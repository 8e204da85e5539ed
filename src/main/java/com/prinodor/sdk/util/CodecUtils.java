package com.prinodor.sdk.util;

public class CodecUtils {

	/** AMR-NB frame bytes, header byte included, for modes 0 (4.75 kbit/s) to 7 (12.2 kbit/s). */
	private static final int[] FRAME_LENGTHS = {13, 14, 16, 18, 20, 21, 27, 32};

	public static int getFrameLength(int mode) {
		return FRAME_LENGTHS[mode];
	}
}
