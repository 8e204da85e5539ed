/*
 * Mutable holder for one network-state report: the app and device identity plus a list of NetInfo
 * samples, filled through setters and read by ReportSerializer. Getters return the stored
 * references as they are, and every field is null until it is set.
 */
package com.prinodor.sdk.netstate.model;

import java.util.List;

/** A batch of network samples with the app and device they come from. */
public class NetStateReport {
	private String appId;
	private String platform;
	private String deviceId;
	private String osVersion;
	private String model;
	/**
	 * ReportSerializer iterates this list, so it must be set before a report is serialized.
	 */
	private List<NetInfo> netInfos;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public List<NetInfo> getNetInfos() {
		return netInfos;
	}

	public void setNetInfos(List<NetInfo> netInfos) {
		this.netInfos = netInfos;
	}
}
