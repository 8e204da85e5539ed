/*
 * Reads this device's network facts for reporting: a local IPv4 address, the type of the active
 * connection and the mobile operator name. Each method queries the system when called and keeps no
 * state.
 */
package com.prinodor.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkInfoUtil {

	/** The first non-loopback IPv4 address of this device, else the loopback address. */
	public static String getLocalIp() {
		try {
			// Interfaces and addresses are walked in the order the system lists them, so with
			// several interfaces the result depends on that order. Any exception ends the search,
			// and the loopback address is returned.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** "wifi", "mobile", "other", or "none" without a connection. */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A missing active network and a network that exists but is not connected both report
		// "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		case ConnectivityManager.TYPE_MOBILE:
			return "mobile";
		default:
			return "other";
		}
	}

	/**
	 * No connectivity check is made here; the name comes straight from the telephony service.
	 */
	public static String getOperator(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}
}
