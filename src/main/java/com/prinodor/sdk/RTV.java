package com.prinodor.sdk;

/** Settings of the real-time voice SDK. */
public class RTV {

	/** Server environment. */
	public enum Env {
		Product
	}

	/** Room voice mode; the login binding reports it back as its ordinal. */
	public enum Mode {
		Leader
	}
}
