/*
 * Wires and drives the receive-and-play pipeline. Voice signals pass through VoiceNotifyHandler
 * into per-user AudioUser objects, and PacketProcessTask paces them into voiceQueue every 100 ms.
 * CodecTask then decodes and mixes them into frameQueue, which AudioPlayTask consumes while also
 * serving as the session listener. The tasks and queues are built once and reused, while each
 * startListenAndPlay() creates three new threads. stopListenAndPlay() sets the stop flags,
 * interrupts the threads and empties the queues and the session map; release() only closes the
 * native decoder.
 */
package com.prinodor.sdk.audio.pipeline;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.audio.buffer.AudioFrame;
import com.prinodor.sdk.audio.buffer.AudioUser;
import com.prinodor.sdk.audio.buffer.PcmFrame;
import com.prinodor.sdk.signal.dispatch.SignalDispatcher;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;
import com.prinodor.sdk.voice.VoiceListener;
import com.prinodor.sdk.voice.VoicePlayManager;
import com.prinodor.sdk.voice.codec.AmrDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PlayManager extends VoicePlayManager {

	/**
	 * Shared with the current VoiceNotifyHandler and emptied on each stop.
	 */
	private final Map<Long, AudioUser> sessions;

	private final BlockingQueue<AudioFrame[]> voiceQueue;

	private final BlockingQueue<PcmFrame> frameQueue;

	private Thread playThread;
	private Thread packetThread;
	private Thread codecThread;

	private AudioPlayTask playTask;
	private PacketProcessTask packetTask;
	private CodecTask codecTask;

	private VoiceNotifyHandler notifyHandler;

	private int mode;

	/**
	 * Keeps openDecoder and closeDecoder paired, so repeated opens or closes reach the native side
	 * only once.
	 */
	private boolean codecOpened;
	PlayManager(int mode) {
		this.mode = mode;

		sessions = new HashMap<Long, AudioUser>();
		voiceQueue = new LinkedBlockingQueue<AudioFrame[]>();
		frameQueue = new LinkedBlockingQueue<PcmFrame>();

		playTask = new AudioPlayTask(frameQueue);

		packetTask = new PacketProcessTask(playTask, sessions, voiceQueue);
		// The first queue is CodecTask's output and the second its input, so decoded frames flow
		// from voiceQueue into frameQueue.
		codecTask = new CodecTask(frameQueue, voiceQueue, mode);
	}
	

	public static VoicePlayManager create(int mode) {
		return new PlayManager(mode);
	}
	
	private boolean isCodecRunning() {
		return codecThread != null && codecTask.isRunning()
				&& codecThread.isAlive() && !codecThread.isInterrupted();
	}
	
	private boolean isPacketRunning() {
		return packetTask != null && packetTask.isRunning() && packetThread.isAlive()
				&& !packetThread.isInterrupted();
	}

	@Override
	public void openCodec() {
		if (!codecOpened) {
			AmrDecoder.openDecoder();
			codecOpened = true;
		}
	}

	@Override
	public void startListenAndPlay(VoiceListener listener) {
		MLog.d("YayaPlayManager", "startListenAndPlay");
		// If any of the three stages still looks alive, the call returns, so a repeated start does
		// not spawn a second set of threads.
		if (isPlaying()) {
			MLog.w("YayaPlayManager", "current is playing, return 0");
			return;
		}
		if(isPacketRunning()) {
			MLog.w("YayaPlayManager", "current is playing, return 1");
			return;
		}
		
		if (isCodecRunning()) {
			MLog.w("YayaPlayManager", "current is playing, return 2");
			return;
		}
		
		openCodec();
		notifyHandler = new VoiceNotifyHandler(sessions, packetTask.createSender(),  listener);

		playThread = new Thread(playTask, "AudioPlayThread");
		packetThread = new Thread(packetTask, "SpeakerThread");
		codecThread = new Thread(codecTask, "CodecThread");

		// The threads start before the handler is registered, so no notification arrives before
		// its consumers run.
		codecThread.start();
		
		packetThread.start();
		playThread.start();
		SignalDispatcher.getInstance().register(VoiceMessageNotify.class, notifyHandler);
		onStartPlay();
	}

	@Override
	public void release() {
		releaseCodec();
	}

	@Override
	public void stopListenAndPlay() {
		MLog.d("YayaPlayManager", "stopListenAndPlay");
		// Unregistering first stops new frames from entering while the stages shut down.
		SignalDispatcher.getInstance().unregister(VoiceMessageNotify.class);
		try {
			onStopPlay();
		} catch (Exception e) {
			MLog.w("YayaPlayManager", e.getMessage() + "");
		}
		if (isPlaying())
			playTask.stop();
		if (isPacketRunning())
			packetTask.stop();
		if (isCodecRunning())
			codecTask.stop();

		// The flags alone don't wake threads blocked in take, wait or sleep; the interrupts make
		// them leave their loops.
		if (playThread != null)
			playThread.interrupt();
		if (packetThread != null)
			packetThread.interrupt();
		if (codecThread != null)
			codecThread.interrupt();
		voiceQueue.clear();
		frameQueue.clear();
		sessions.clear();
	}

	@Override
	public boolean isPlaying() {
		return playThread != null && playTask.isRunning()
				&& playThread.isAlive() && !playThread.isInterrupted();
	}

	@Override
	public void pause() {
		if (notifyHandler != null)
			notifyHandler.pause();
	}

	@Override
	public void resume() {
		if (notifyHandler != null)
			notifyHandler.resume();
	}

	public void releaseCodec() {
		if (codecOpened) {
			AmrDecoder.closeDecoder();
			codecOpened = false;
		}
	}
}
