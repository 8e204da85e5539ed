/*
 * Callback told of each voice notification with its user id and two string fields.
 */
package com.prinodor.sdk.voice;

public interface VoiceListener {
	void onVoiceMessage(long fenberixId, String targetId, String voiceBody);
}
