/*
 * A GET helper that starts a new thread named HttpUtil for each call, so the listener's methods
 * run on that thread, not the main one.
 */
package com.galnenex.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

	/**
	 * GETs url on a background thread; the UTF-8 body goes to onFinish, any failure to onError.
	 */
	public static void sendHttpRequest(final String url, final HttpCallbackListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					// Eight-second limits on connecting and on each read; a timeout goes to
					// onError.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					// For an HTTP error status, getInputStream throws, so the failure reaches
					// onError with no body.
					try (InputStream in = connection.getInputStream()) {
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0;) {
							body.write(buffer, 0, n);
						}
					}
					listener.onFinish(new String(body.toByteArray(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					listener.onError(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}, "HttpUtil").start();
	}
}
