/*
 * Takes PcmFrame samples from a shared blocking queue on its own thread, turns each into bytes and
 * streams them to an AudioTrack until stop() clears the running flag or the thread is interrupted.
 * The track is created, played, stopped and released inside run(), so each run owns exactly one
 * track. Of the session callbacks, only the end of a session does anything, and that is a log
 * line.
 */
package com.prinodor.sdk.audio.pipeline;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.audio.buffer.PcmFrame;
import com.prinodor.sdk.util.ByteUtils;

import java.util.concurrent.BlockingQueue;

/**
 * Play thread: writes each decoded, mixed PcmFrame to an 8 kHz mono 16-bit AudioTrack.
 */
public class AudioPlayTask implements Runnable, SessionListener {
	private final BlockingQueue<PcmFrame> frameQueue;
	private boolean running;

	public AudioPlayTask(BlockingQueue<PcmFrame> frameQueue) {
		this.frameQueue = frameQueue;
	}

	@Override
	public void run() {
		MLog.d("AudioPlayTask", "start tid = " + Thread.currentThread().getId());
		this.running = true;
		// The buffer is at least 1600 bytes, which at 8000 two-byte mono samples per second holds
		// 100 ms, even when the device minimum is smaller.
		int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1600), AudioTrack.MODE_STREAM);
		track.play();
		try {
			// take() blocks while the queue is empty, so stop() alone takes effect only after the
			// next frame arrives; an interrupt ends a blocked wait at once.
			while (this.running && !Thread.currentThread().isInterrupted()) {
				byte[] pcm = ByteUtils.shortsToByteArray(this.frameQueue.take().samples);
				// In stream mode this write blocks until the bytes are queued, which paces the
				// loop to playback speed.
				track.write(pcm, 0, pcm.length);
			}
		} catch (InterruptedException e) {
			MLog.w("AudioPlayTask", "interrupt");
		} finally {
			track.stop();
			track.release();
		}
		MLog.d("AudioPlayTask", "end tid = " + Thread.currentThread().getId());
	}

	public synchronized void stop() {
		this.running = false;
	}

	public synchronized boolean isRunning() {
		return this.running;
	}

	@Override
	public void onSessionActive(long userId) {
	}

	@Override
	public void onSessionEnd(long userId) {
		MLog.d("AudioPlayTask", "session end " + userId);
	}
}
