package com.prinodor.sdk.tlv.protocol.message;

/** A room text message from another member: sender id, room, text and expand. */
public class TextMessageNotify extends TextMessageReq {

	public TextMessageNotify() {
		super(Signals.TEXT_NOTIFY);
	}

	public long getFenberixId() {
		return getLong(Signals.USER_ID);
	}

	public void setFenberixId(long fenberixId) {
		setLong(Signals.USER_ID, fenberixId);
	}

	public String getTroopsId() {
		return getString(Signals.TROOPS_ID);
	}

	public void setTroopsId(String troopsId) {
		setString(Signals.TROOPS_ID, troopsId);
	}
}
