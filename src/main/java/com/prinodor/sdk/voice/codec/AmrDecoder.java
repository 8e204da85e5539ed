/*
 * Wraps the native AMR decoder. The static openDecoder and closeDecoder manage the shared native
 * side. Each instance keeps its own frame buffers and decodeState, which it passes to every native
 * call and keeps across decode() calls.
 */
package com.prinodor.sdk.voice.codec;

import com.prinodor.sdk.util.CodecUtils;
import com.fenberix.jni.Native;

/**
 * Android Native AMR解码器
 */
public class AmrDecoder {


    private final int bitrateIndex;
    private final int frameBytes;
    private byte[] frameBuffer;
    // 单帧解码后的PCM采样
    private short[] pcmBuffer = new short[160];
    int[] decodeState = new int[2];

    public AmrDecoder(int bitrateIndex) {
        this.bitrateIndex = bitrateIndex;
        this.frameBytes = CodecUtils.getFrameLength(bitrateIndex);
        this.frameBuffer = new byte[frameBytes];
    }

    public static void openDecoder() {
        Native.codec_AmrDecoder_open();
    }

    public static void closeDecoder() {
        Native.codec_AmrDecoder_close();
    }

    // 输入按5帧等分，逐帧解码后拼接为800个采样
    public short[] decode(byte[] amrData) {
        // Each part is capped at one frame: a 65-byte input with a 32-byte frame length gives
        // parts of 13 bytes, and its last byte is ignored.
        int frameLength = Math.min(amrData.length / 5, frameBuffer.length);
        short[] pcm = new short[800];
        for (int i = 0; i < 5; i++) {
            System.arraycopy(amrData, i * frameLength, frameBuffer, 0, frameLength);
            Native.codec_AmrDecoder_amr2pcm(frameBuffer, frameLength, pcmBuffer,
                    320, decodeState);
            System.arraycopy(pcmBuffer, 0, pcm, i * pcmBuffer.length, pcmBuffer.length);
        }
        return pcm;
    }

}
