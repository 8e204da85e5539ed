/*
 * Adds a text, discerned or typed, to a voice message's sender, duration and voice url.
 */
package com.fenberix.extension.bean;

/** A LiteIm text-and-voice message. */
public class RichMessage extends VoiceMessage {
	private final String text;

	public RichMessage(long fenberixId, String text, long duration, String voiceUrl) {
		super(fenberixId, duration, voiceUrl);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
