package com.fenberix.extension.model;

/** The outcome of sending a text-and-voice message. */
public class SendRichMessageResp extends SendVoiceMessageResp {
	private final String text;

	public SendRichMessageResp(int result, String msg, String text, String voiceUrl) {
		super(result, msg, voiceUrl);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
