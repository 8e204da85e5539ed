package com.prinodor.sdk.audio.buffer;

/**
 * One buffered chunk of audio bytes, tagged with its timestamp.
 */
public class AudioFrame {
    public long timestamp;
    public byte[] data;
}
