/*
 * A text message signal with TEXT and EXPAND fields; the package-private constructor lets
 * TextMessageResp and TextMessageNotify reuse these fields under their own type ids.
 */
package com.prinodor.sdk.tlv.protocol.message;

import yaya.tlv.signal.TlvSignal;

/** A room text message to send, with its expand. */
public class TextMessageReq extends TlvSignal {

	public TextMessageReq() {
		this(Signals.TEXT_REQ);
	}

	TextMessageReq(int type) {
		super(type);
	}

	public String getText() {
		return getString(Signals.TEXT);
	}

	public void setText(String text) {
		setString(Signals.TEXT, text);
	}

	public String getExpand() {
		return getString(Signals.EXPAND);
	}

	public void setExpand(String expand) {
		setString(Signals.EXPAND, expand);
	}
}
