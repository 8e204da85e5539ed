package com.prinodor.sdk.signal.dispatch;

import com.prinodor.sdk.signal.SignalListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yaya.tlv.signal.TlvSignal;

/** Hands each incoming signal to the one listener registered for its class. */
public class SignalDispatcher {

	private static final SignalDispatcher instance = new SignalDispatcher();

	private final Map<Class<? extends TlvSignal>, SignalListener> listeners = new ConcurrentHashMap<Class<? extends TlvSignal>, SignalListener>();

	public static SignalDispatcher getInstance() {
		return instance;
	}

	public void register(Class<? extends TlvSignal> kind, SignalListener listener) {
		listeners.put(kind, listener);
	}

	public void unregister(Class<? extends TlvSignal> kind) {
		listeners.remove(kind);
	}

	/** Returns false when no listener takes the signal. */
	public boolean dispatch(TlvSignal signal) {
		SignalListener listener = listeners.get(signal.getClass());
		if (listener == null) {
			return false;
		}
		listener.onSignal(signal);
		return true;
	}
}
