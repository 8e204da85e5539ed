/*
 * Turns a NetStateReport into a JSON string holding the report's identity fields and a netInfos
 * array with one object per sample, in list order.
 */
package com.prinodor.sdk.util;

import com.prinodor.sdk.netstate.model.NetInfo;
import com.prinodor.sdk.netstate.model.NetStateReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A network-state report as JSON. */
public class ReportSerializer {

	public static String serialize(NetStateReport report) {
		try {
			JSONArray infos = new JSONArray();
			for (NetInfo info : report.getNetInfos()) {
				// Each sample becomes an object with six keys; org.json leaves out a key whose
				// value is null.
				infos.put(new JSONObject()
						.put("serverIp", info.getServerIp())
						.put("ip", info.getIp())
						.put("operator", info.getOperator())
						.put("network", info.getNetwork())
						.put("elapsedTime", info.getElapsedTime())
						.put("dataTime", info.getDataTime()));
			}
			return new JSONObject()
					.put("appId", report.getAppId())
					.put("platform", report.getPlatform())
					.put("deviceId", report.getDeviceId())
					.put("osVersion", report.getOsVersion())
					.put("model", report.getModel())
					.put("netInfos", infos)
					.toString();
		} catch (JSONException e) {
			// JSONException is rethrown unchecked, so callers need no checked handling; org.json
			// raises it, for example, for a NaN or infinite number.
			throw new IllegalArgumentException(e);
		}
	}
}
