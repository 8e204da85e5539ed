/*
 * Hands an AudioUser to a consumer such as the pacing loop's pending set.
 */
package com.prinodor.sdk.audio.pipeline;

import com.prinodor.sdk.audio.buffer.AudioUser;

public interface SessionSink {

	void submit(AudioUser user);
}
