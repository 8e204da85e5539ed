package com.fenberix.extension.audio.play;

/** Told of a voice's playback start, its end and its failures. */
public interface PlayListener {

	void onPlayStart();

	void onPlayComplete();

	void onPlayException(int code, String msg);
}
