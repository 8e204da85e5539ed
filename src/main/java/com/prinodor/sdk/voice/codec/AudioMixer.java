/*
 * Mixes 16-bit PCM inputs by summing them and scaling the sum by a gain. The gain drops at once to
 * avoid clipping and recovers toward 1.0 across calls through the static gain field, which
 * CodecTask passes back as ampRate.
 */
package com.prinodor.sdk.voice.codec;

public class AudioMixer {
    public static double gain = 1.0;
    private static double maxGain = 0.8;

    /**
     * Sums the first inputCount inputs as little-endian 16-bit samples; each must hold at least
     * length bytes. length 1600 gives 800 samples.
     */
    public static byte[] mix(byte[][] in, int inputCount, double ampRate, int length) {
        int maxValue = 0;
        int bufferSize = length / 2;
        int[] sampleArray = new int[bufferSize];
        byte[] outBuf = new byte[length];

        for (int i = 0; i < bufferSize; i++) {
            int newVal = 0;
            for (int j = 0; j < inputCount; j++) {
                short s = 0;
                s |= in[j][2 * i] & 0xFF;
                s |= (in[j][2 * i + 1] & 0xFF) << 8;
                newVal += s;
            }
            sampleArray[i] = newVal;
            if (maxValue < Math.abs(newVal)) {
                maxValue = Math.abs(newVal);
            }

        }

        double amp = ampRate;
        // If the peak would clip, the gain is cut to fit it: a peak of 65534 gives amp 0.5.
        if (maxValue * amp > Short.MAX_VALUE) {
            amp = 1.0 * Short.MAX_VALUE / maxValue;
        }
        for (int i = 0; i < bufferSize; i++) {
            short s = (short) (sampleArray[i] * amp);
            outBuf[2 * i] = (byte) (s & 0xff);
            outBuf[2 * i + 1] = (byte) ((s >> 8) & 0xff);
        }
        // Then amp recovers by 1/32 of its gap to 1.0, so 0.5 becomes 0.515625 for the next call.
        if (amp < 1.0) {
            amp += (1.0 - amp) / 32.0;
        } else if (amp > 1.0) {
            amp = 1.0;
        }
        gain = amp;
        return outBuf;
    }
}
