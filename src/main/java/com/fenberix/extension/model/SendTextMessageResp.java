package com.fenberix.extension.model;

/** The outcome of sending a text message: result (0 on success), message and the text sent. */
public class SendTextMessageResp {
	private final int result;
	private final String msg;
	private final String text;

	public SendTextMessageResp(int result, String msg, String text) {
		this.result = result;
		this.msg = msg;
		this.text = text;
	}

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}

	public String getText() {
		return text;
	}
}
