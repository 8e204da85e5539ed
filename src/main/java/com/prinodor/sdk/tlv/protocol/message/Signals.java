/*
 * Holds the numeric ids that the message classes share: the signal type ids, and the field tags
 * used as keys inside a signal. Type ids and tags are separate number spaces, so 1 is both
 * LOGIN_REQ and RESULT. KINDS maps each type id to its message class.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.util.HashMap;
import java.util.Map;

import yaya.tlv.signal.TlvSignal;

/**
 * Type ids and field tags of the voice server's signals, and the kinds that a reader can decode.
 */
public final class Signals {

	static final int LOGIN_REQ = 1, LOGIN_RESP = 2, LOGOUT_REQ = 3, LOGOUT_RESP = 4;
	static final int TEXT_REQ = 5, TEXT_RESP = 6, TEXT_NOTIFY = 7, VOICE_NOTIFY = 8;

	static final int RESULT = 1, MSG = 2, USER_ID = 3, MODE = 4, TEXT = 5, EXPAND = 6, TROOPS_ID = 7, DATA = 8;

	/**
	 * Filled once by the static block below with all eight type ids; a type id missing from this
	 * map has no class.
	 */
	public static final Map<Integer, Class<? extends TlvSignal>> KINDS = new HashMap<Integer, Class<? extends TlvSignal>>();

	static {
		KINDS.put(LOGIN_REQ, LoginReq.class);
		KINDS.put(LOGIN_RESP, LoginResp.class);
		KINDS.put(LOGOUT_REQ, LogoutReq.class);
		KINDS.put(LOGOUT_RESP, LogoutResp.class);
		KINDS.put(TEXT_REQ, TextMessageReq.class);
		KINDS.put(TEXT_RESP, TextMessageResp.class);
		KINDS.put(TEXT_NOTIFY, TextMessageNotify.class);
		KINDS.put(VOICE_NOTIFY, VoiceMessageNotify.class);
	}

	private Signals() {
	}
}
