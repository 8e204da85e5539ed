/*
 * Runs a decode-and-mix stage. run() blocks on its input queue for arrays of encoded frames. It
 * decodes each frame with the AmrDecoder kept for that frame's userId, mixes the decoded blocks
 * with AudioMixer, and offers the result as a PcmFrame to its output queue. The constructor takes
 * the output queue first and the input queue second. stop() only clears the flag, so a thread
 * blocked in take() leaves only when it is interrupted or another array arrives.
 */
package com.prinodor.sdk.audio.pipeline;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.audio.buffer.AudioFrame;
import com.prinodor.sdk.audio.buffer.PcmFrame;
import com.prinodor.sdk.util.ByteUtils;
import com.prinodor.sdk.voice.codec.AmrDecoder;
import com.prinodor.sdk.voice.codec.AudioMixer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class CodecTask implements Runnable {
	/** One decoder per user id, so that each user's stream carries its own decoder state. */
	private final Map<Long, AmrDecoder> decoders = new HashMap<Long, AmrDecoder>();
	/**
	 * Bitrate index handed to every AmrDecoder this task creates.
	 */
	private final int mode;

	private final BlockingQueue<AudioFrame[]> frameQueue;
	private final BlockingQueue<PcmFrame> packetQueue;
	private boolean running;

	public CodecTask(BlockingQueue<PcmFrame> packetQueue,
			BlockingQueue<AudioFrame[]> frameQueue, int mode) {
		this.mode = mode;
		this.packetQueue = packetQueue;
		this.frameQueue = frameQueue;
		this.running = false;
	}

	private void decodeAndQueue(AudioFrame[] audioFrames) {
		if ((audioFrames == null) || (audioFrames.length == 0))
			return;
		int count = audioFrames.length;
		byte[][] pcmBytes = new byte[count][];
		for (int j = 0; j < count; j++) {
			byte[] data = audioFrames[j].data;
			AmrDecoder decoder = this.decoders.get(audioFrames[j].userId);
			if (decoder == null) {
				decoder = new AmrDecoder(this.mode);
				this.decoders.put(audioFrames[j].userId, decoder);
			}
			pcmBytes[j] = ByteUtils
					.shortsToByteArray(decoder.decode(data));
		}
		// 1600 bytes is 800 16-bit samples, the count each decode returns, so every input fills
		// the whole mix length.
		byte[] mixed = AudioMixer.mix(pcmBytes, count, AudioMixer.gain,
				1600);
		PcmFrame pcmFrame = new PcmFrame();
		pcmFrame.samples = ByteUtils.bytesToShorts(mixed, 0,
				mixed.length);
		this.packetQueue.offer(pcmFrame);
	}

	public synchronized void stop() {
		this.running = false;
	}

	public synchronized boolean isRunning() {
		return this.running;
	}

	@Override
	public void run() {
		MLog.d("CodecTask", "start tid = "  + Thread.currentThread().getId());
		this.running = true;
		while (this.running && !Thread.currentThread().isInterrupted()) {
			AudioFrame[] audioFrames = null;
			try {
				audioFrames = this.frameQueue.take();
			} catch (InterruptedException e) {
				MLog.w("CodecTask", "interrupt");
				break;
			}
			decodeAndQueue(audioFrames);
		}
		MLog.d("CodecTask", "end tid = "  + Thread.currentThread().getId());
	}
}
