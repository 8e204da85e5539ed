package com.prinodor.sdk.tlv.protocol.message;

import yaya.tlv.signal.TlvSignal;

/** The server's answer to a logout: result, message and the user id that left. */
public class LogoutResp extends TlvSignal {

	public LogoutResp() {
		this(Signals.LOGOUT_RESP);
	}

	LogoutResp(int type) {
		super(type);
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

	public long getUserId() {
		return getLong(Signals.USER_ID);
	}

	public void setUserId(long userId) {
		setLong(Signals.USER_ID, userId);
	}
}
