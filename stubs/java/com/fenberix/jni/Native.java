// Stand-in for the voice SDK maker's native AMR codec (it can't be had): the same three calls,
// handed on to Debian's libopencore-amrnb through stubs/jni/amrcodec.c (libamrcodec.so).
package com.fenberix.jni;

public class Native {

	static {
		System.loadLibrary("amrcodec");
	}

	/** Lets decoding start. */
	public static native void codec_AmrDecoder_open();

	/** Frees every decoder; a later open starts new ones. */
	public static native void codec_AmrDecoder_close();

	/**
	 * Decodes one AMR-NB frame (header byte first) into 160 samples with the decoder that state
	 * names, made on its first use; returns the samples written.
	 */
	public static native int codec_AmrDecoder_amr2pcm(byte[] amr, int length, short[] pcm, int pcmBytes, int[] state);
}
