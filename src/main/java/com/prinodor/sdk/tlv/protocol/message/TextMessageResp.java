package com.prinodor.sdk.tlv.protocol.message;

/** The server's answer to the sender of a room text message: result and message, with the text. */
public class TextMessageResp extends TextMessageReq {

	public TextMessageResp() {
		super(Signals.TEXT_RESP);
	}

	public int getResult() {
		return (int) getLong(Signals.RESULT);
	}

	public void setResult(int result) {
		setLong(Signals.RESULT, result);
	}

	public String getMsg() {
		return getString(Signals.MSG);
	}

	public void setMsg(String msg) {
		setString(Signals.MSG, msg);
	}
}
