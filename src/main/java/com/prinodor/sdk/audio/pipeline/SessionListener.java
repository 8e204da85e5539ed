/*
 * Receives per-user activity and end events from the packet pacing loop.
 */
package com.prinodor.sdk.audio.pipeline;

public interface SessionListener {
	void onSessionEnd(long userId);
	void onSessionActive(long userId);
}
