/*
 * Reads the voice server's settings once from a properties stream and derives the host, ports and
 * HTTP endpoint URLs from them. load() opens the asset named by FILE and closes it after reading.
 * Ports are parsed on each call, so a missing key or a non-numeric value throws
 * NumberFormatException then, not at load time.
 */
package com.prinodor.sdk.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The voice server's addresses, read from the settings file shipped in the app's assets. */
public class ServerConfig {

	public static final String FILE = "voice.properties";

	private final Properties settings = new Properties();

	public ServerConfig(InputStream in) throws IOException {
		settings.load(in);
	}

	public static ServerConfig load(Context context) throws IOException {
		try (InputStream in = context.getAssets().open(FILE)) {
			return new ServerConfig(in);
		}
	}

	public String getHost() {
		return settings.getProperty("voice.host");
	}

	public int getPort() {
		return Integer.parseInt(settings.getProperty("voice.port"));
	}

	public int getHttpPort() {
		return Integer.parseInt(settings.getProperty("http.port"));
	}

	private String http(String path) {
		return "http://" + getHost() + ":" + getHttpPort() + path;
	}

	public String getUploadUrl() {
		return http("/upload");
	}

	public String getDiscernUrl() {
		return http("/discern");
	}

	public String getNetStateUrl() {
		return http("/netstate");
	}
}
