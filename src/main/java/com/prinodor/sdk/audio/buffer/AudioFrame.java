package com.prinodor.sdk.audio.buffer;

/**
 * One buffered chunk of audio bytes, tagged with the id of the user who sent it.
 */
public class AudioFrame {
    public long userId;
    public byte[] data;
}
