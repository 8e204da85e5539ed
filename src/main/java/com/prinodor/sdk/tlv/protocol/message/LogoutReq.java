package com.prinodor.sdk.tlv.protocol.message;

import yaya.tlv.signal.TlvSignal;

/** Leaves the room and ends the login binding; the connection stays. */
public class LogoutReq extends TlvSignal {

	public LogoutReq() {
		super(Signals.LOGOUT_REQ);
	}
}
