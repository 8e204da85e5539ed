package com.prinodor.sdk;

/** Decides which incoming room messages are dropped: true drops the message. */
public interface MessageFilter {

	boolean filterTextMsg(Long id, String message, String extra);

	boolean filterVoiceMsg(Long id, String message);
}
