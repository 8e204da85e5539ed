/*
 * Callback pair for an HTTP request: the response body on success, or the failure.
 */
package com.galnenex.sdk;

public interface HttpCallbackListener {
	void onFinish(String response);
	void onError(Exception e);
}
