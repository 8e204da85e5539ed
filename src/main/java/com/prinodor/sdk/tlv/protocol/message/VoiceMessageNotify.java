package com.prinodor.sdk.tlv.protocol.message;

import yaya.tlv.signal.TlvSignal;

/**
 * A packet of room voice (five AMR-NB frames) from a member; the server fills in the sender's id
 * and room when it relays it.
 */
public class VoiceMessageNotify extends TlvSignal {

	public VoiceMessageNotify() {
		super(Signals.VOICE_NOTIFY);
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

	public byte[] getMsg() {
		return getBytes(Signals.DATA);
	}

	public void setMsg(byte[] msg) {
		setBytes(Signals.DATA, msg);
	}

	public String getExpand() {
		return getString(Signals.EXPAND);
	}

	public void setExpand(String expand) {
		setString(Signals.EXPAND, expand);
	}
}
