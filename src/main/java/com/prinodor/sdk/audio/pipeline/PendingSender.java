package com.prinodor.sdk.audio.pipeline;

import com.prinodor.sdk.audio.buffer.AudioUser;

/**
 * Sink the notification handler uses to wake the packet thread.
 */
class PendingSender implements SessionSink {
	final PacketProcessTask owner;
	
	PendingSender(PacketProcessTask task) {
		this.owner = task;
	}

	@Override
	public void submit(AudioUser user) {
		synchronized (this.owner.pendingSessions) {
			// A user already pending is not added again; its new frames wait in its own queue. A
			// new user object under a pending id (a restart) replaces the old one.
			if (this.owner.pendingSessions.get(user
					.getUserId()) != user) {
				this.owner.pendingSessions.put(user.getUserId(),
						user);
				this.owner.pendingSessions.notifyAll();
			}
		}
	}
}
