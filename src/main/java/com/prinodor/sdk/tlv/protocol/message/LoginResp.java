package com.prinodor.sdk.tlv.protocol.message;

/** The server's answer to a login binding: result, message, the user id it gives and the mode. */
public class LoginResp extends LogoutResp {

	public LoginResp() {
		super(Signals.LOGIN_RESP);
	}

	public byte getMode() {
		return (byte) getLong(Signals.MODE);
	}

	public void setMode(byte mode) {
		setLong(Signals.MODE, mode);
	}
}
