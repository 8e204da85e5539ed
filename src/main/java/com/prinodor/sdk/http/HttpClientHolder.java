package com.prinodor.sdk.http;

import okhttp3.OkHttpClient;

/** The one OkHttp client that the SDK's HTTP calls share. */
public class HttpClientHolder {

	private static final HttpClientHolder instance = new HttpClientHolder();

	private final OkHttpClient client = new OkHttpClient();

	public static HttpClientHolder getInstance() {
		return instance;
	}

	public OkHttpClient getOkHttpClient() {
		return client;
	}
}
