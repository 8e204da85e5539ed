package com.fenberix.extension.model;

/** An uploaded voice file: the url it is served from. */
public class UploadFileRespInfo {
	private final String url;

	public UploadFileRespInfo(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
