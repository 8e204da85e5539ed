package com.fenberix.extension.model;

/** The outcome of sending a voice message: result (0 on success), message and the voice url. */
public class SendVoiceMessageResp {
	private final int result;
	private final String msg;
	private final String voiceUrl;

	public SendVoiceMessageResp(int result, String msg, String voiceUrl) {
		this.result = result;
		this.msg = msg;
		this.voiceUrl = voiceUrl;
	}

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}
}
