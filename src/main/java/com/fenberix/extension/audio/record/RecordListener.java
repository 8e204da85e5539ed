package com.fenberix.extension.audio.record;

/** Told of a recording's start, its end and its failures. */
public interface RecordListener {

	void onRecordStart();

	/**
	 * @param filePath   the AMR-NB file
	 * @param clipLength its length in milliseconds
	 * @param url        where it was uploaded, or null
	 * @param text       what speech discern made of it, or null
	 */
	void onRecordFinish(String filePath, long clipLength, String url, String text);

	void onRecordException(int code, String errMsg);
}
