/*
 * Receives FFAdapter's debug text in place of sending it to Unity.
 */
package com.galnenex.sdk;

public interface IDebugMessager {
	
	public void debugMessage(String msg);
}
