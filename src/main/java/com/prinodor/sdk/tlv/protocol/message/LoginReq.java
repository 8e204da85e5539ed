package com.prinodor.sdk.tlv.protocol.message;

import yaya.tlv.signal.TlvSignal;

/** Login binding: the uid/nickname JSON, the room to join and the client's mode. */
public class LoginReq extends TlvSignal {

	public LoginReq() {
		super(Signals.LOGIN_REQ);
	}

	public String getInfo() {
		return getString(Signals.TEXT);
	}

	public void setInfo(String json) {
		setString(Signals.TEXT, json);
	}

	public String getTroopsId() {
		return getString(Signals.TROOPS_ID);
	}

	public void setTroopsId(String roomId) {
		setString(Signals.TROOPS_ID, roomId);
	}

	public byte getMode() {
		return (byte) getLong(Signals.MODE);
	}

	public void setMode(byte mode) {
		setLong(Signals.MODE, mode);
	}
}
