package com.prinodor.sdk.signal;

import yaya.tlv.signal.TlvSignal;

/** Receives the incoming signals of the kind it is registered for, on the connection's reader. */
public interface SignalListener {

	void onSignal(TlvSignal signal);
}
