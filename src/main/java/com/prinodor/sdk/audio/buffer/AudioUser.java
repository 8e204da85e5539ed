/*
 * Buffers one user's incoming audio frames in a bounded queue and exposes the latest frame to a
 * consumer that steps through users with advance. enqueue offers a frame and then notifies the
 * SessionSink with this user. advance keeps the previous frame when the queue is empty, and
 * reports the user as still active until maxIdleCount consecutive empty polls.
 */
package com.prinodor.sdk.audio.buffer;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.audio.pipeline.SessionSink;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioUser {
    private final long userId;
    private final BlockingQueue<AudioFrame> frameQueue;

    private AudioFrame currentFrame;
    private int idleCount = 0;
    private volatile int status = 0;
    /**
     * Static, so one limit applies to every AudioUser at once.
     */
    public static int maxIdleCount = 2;

    public AudioUser(long userId) {
        this.userId = userId;
        // Capacity 15: offer in enqueue returns false instead of blocking once 15 frames wait.
        this.frameQueue = new LinkedBlockingQueue<>(15);
    }

    public boolean advance() {
        AudioFrame f = frameQueue.poll();
        if (f == null) {
            idleCount ++;
            // With maxIdleCount 2, the first empty poll makes idleCount 1 and returns true; the
            // second makes it 2 and returns false.
            return idleCount < maxIdleCount;
        } else {
            this.currentFrame = f;
            idleCount = 0;
            return true;
        }
    }

    public AudioFrame getCurrentFrame() {
        return currentFrame;
    }

    public boolean enqueue(AudioFrame frame, SessionSink sink) {
        boolean offerSuccess = frameQueue.offer(frame);
        if (!offerSuccess) {
            MLog.d("AudioUser", "data from " + frame.userId + " may blocked");
        }
        // The sink is notified even when the frame was dropped.
        sink.submit(this);
        return offerSuccess;
    }

    public long getUserId() {
        return userId;
    }
}
