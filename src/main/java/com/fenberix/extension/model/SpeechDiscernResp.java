package com.fenberix.extension.model;

/** The server's speech discern answer: result (0 on success), message, the voice url and its text. */
public class SpeechDiscernResp {
	private final Integer result;
	private final String msg;
	private final String url;
	private final String content;

	public SpeechDiscernResp(Integer result, String msg, String url, String content) {
		this.result = result;
		this.msg = msg;
		this.url = url;
		this.content = content;
	}

	public Integer getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}

	public String getUrl() {
		return url;
	}

	public String getContent() {
		return content;
	}
}
