/*
 * Holds a block of audio samples as a short array.
 */
package com.prinodor.sdk.audio.buffer;

public class PcmFrame {
    public short[] samples;
}
