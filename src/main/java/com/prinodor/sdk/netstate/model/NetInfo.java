/*
 * Holds one network sample: server ip, local ip, operator, network type, elapsed time and the time
 * it was taken. NetStateCollector.recordSample fills it through the setters.
 */
package com.prinodor.sdk.netstate.model;

public class NetInfo {
    private String serverIp;
    private String ip;
    private String operator;
    /**
     * Stored as int; recordSample narrows the caller's long value.
     */
    private int elapsedTime;
    private String network;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis by recordSample.
     */
    private long dataTime;

    public String getServerIp() {
        return serverIp;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setDataTime(long dataTime) {
        this.dataTime = dataTime;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetwork() {
        return network;
    }

    public long getDataTime() {
        return dataTime;
    }

    /**
     * Lists every field, quoting the string ones, which makes samples easy to read in logs.
     */
    @Override
    public String toString() {
        return "NetInfo{" +
                "serverIp='" + serverIp + '\'' +
                ", ip='" + ip + '\'' +
                ", operator='" + operator + '\'' +
                ", elapsedTime=" + elapsedTime +
                ", network='" + network + '\'' +
                ", dataTime=" + dataTime +
                '}';
    }
}
