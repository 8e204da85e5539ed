package com.galnenex.sdk;

public interface ICallBack {
	/**
	 * SDK Callback
	 * 
	 * @param msg
	 */
	public void CallBack(String msg);
}
