/*
 * An immutable received text message; the expand is the notify's raw string, unparsed, and need
 * not be valid JSON.
 */
package com.fenberix.extension.bean;

/** A LiteIm text message: its sender, text and expand. */
public class TextMessage {
	private final long fenberixId;
	private final String text;
	private final String expand;

	public TextMessage(long fenberixId, String text, String expand) {
		this.fenberixId = fenberixId;
		this.text = text;
		this.expand = expand;
	}

	public long getFenberixId() {
		return fenberixId;
	}

	public String getText() {
		return text;
	}

	public String getExpand() {
		return expand;
	}
}
