package com.fenberix.extension.bean;

/** A LiteIm voice message: its sender, length in milliseconds and the voice file's url. */
public class VoiceMessage {
	private final long fenberixId;
	private final long duration;
	private final String voiceUrl;

	public VoiceMessage(long fenberixId, long duration, String voiceUrl) {
		this.fenberixId = fenberixId;
		this.duration = duration;
		this.voiceUrl = voiceUrl;
	}

	public long getFenberixId() {
		return fenberixId;
	}

	public long getDuration() {
		return duration;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}
}
