/*
 * Paces per-user voice frames at one tick per 100 ms. Each tick walks the pending users under the
 * pendingSessions lock, takes the current frame of every user whose advance() succeeds, and offers
 * those frames as one array to the voice queue; idle users are dropped and reported. Users enter
 * the pending map through the PendingSender from createSender(), whose notifyAll wakes
 * waitForSessions() when the map was empty. The last-send time map is static, so each constructor
 * resets it and all instances share it.
 */
package com.prinodor.sdk.audio.pipeline;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.audio.buffer.AudioFrame;
import com.prinodor.sdk.audio.buffer.AudioUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class PacketProcessTask implements Runnable {

	private final SessionListener sessionListener;

	private final Map<Long, AudioUser> sessions;

	private final Map<Long, Boolean> readyFlags;

	final Map<Long, AudioUser> pendingSessions;

	private final BlockingQueue<AudioFrame[]> voiceQueue;

	private boolean running;

	private static Map<Long, Long> lastSentTimes;

	public PacketProcessTask(SessionListener sessionListener,
			Map<Long, AudioUser> sessions,
			BlockingQueue<AudioFrame[]> voiceQueue) {
		this.sessionListener = sessionListener;
		this.sessions = sessions;
		this.voiceQueue = voiceQueue;

		this.readyFlags = new HashMap<Long, Boolean>();
		lastSentTimes = new HashMap<Long, Long>();
		this.pendingSessions = new HashMap<Long, AudioUser>();
	}

	private void processLoop() throws InterruptedException {
		this.running = true;
		List<AudioUser> readyUsers = new ArrayList<AudioUser>();
		while (this.running && !Thread.currentThread().isInterrupted()) {
			readyUsers.clear();
			synchronized (pendingSessions) {
				Iterator<AudioUser> iterator = pendingSessions.values()
						.iterator();
				while (iterator.hasNext()) {
					AudioUser audioUser = iterator.next();
					long userId = audioUser.getUserId();
					long curTime = System.currentTimeMillis();
					if (audioUser.advance()) {
						readyUsers.add(audioUser);
						lastSentTimes.put(userId, curTime);
						// Fires on every tick the user advances, not only on the first one.
						sessionListener.onSessionActive(userId);
						continue;
					}
					// A user with nothing to send stays pending until 5000 ms have passed since its
					// last frame; then it leaves and the end callback fires. A user that never sent
					// leaves at once.
					if (lastSentTimes.containsKey(userId)) {
						long lastSentTime = lastSentTimes.get(userId);
						long delta = curTime - lastSentTime;
						if (delta >= 5000) {
							iterator.remove();
							sessionListener.onSessionEnd(userId);
							lastSentTimes.remove(userId);
						}
					} else
						iterator.remove();
				}
			}
	        if (!readyUsers.isEmpty()) {
	            int count = readyUsers.size();
	            AudioFrame[] frames = new AudioFrame[count];
	            for (int j = 0; j < count; j++) {
	                // Frame order follows the pending map's iteration order; the array for a tick
	                // holds at most one frame per user.
	                frames[j] = readyUsers.get(j).getCurrentFrame();
	            }
	            this.voiceQueue.offer(frames);
	        }
	        // Sleeping on each tick sets the 100 ms frame rate, also while pending users are idle.
	        Thread.sleep(100L);
			waitForSessions();
		}
		// Reached only when the loop exits through the flag or the interrupt status; an
		// InterruptedException from sleep or wait skips this clear.
		lastSentTimes.clear();
	}

	private void waitForSessions() throws InterruptedException {
		synchronized (pendingSessions) {
			// The loop rechecks after every wake, and the 5000 ms timeout lets a stop() be seen
			// without a submit or an interrupt.
			while (this.running && this.pendingSessions.isEmpty())
				this.pendingSessions.wait(5000L);
		}
	}

	public SessionSink createSender() {
		return new PendingSender(this);
	}

	public void stop() {
		this.running = false;
	}

	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void run() {
		MLog.d("PacketProcessTask", "start tid = "  + Thread.currentThread().getId());
		try {
			processLoop();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MLog.d("PacketProcessTask", "end tid = "  + Thread.currentThread().getId());
	}
}
