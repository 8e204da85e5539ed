/*
 * Supplies one lazily created MessageFilter whose text and voice checks return false for every
 * message, whatever the arguments.
 */
package com.prinodor.u3d;

import com.prinodor.sdk.MessageFilter;

public class MsgFilter implements MessageFilter{
	
	static MsgFilter filter;
	
	public static MsgFilter getInstance(){
		
		if(filter == null){
			filter = new MsgFilter();
		}
		return filter;
	}

	@Override
	public boolean filterTextMsg(Long id, String message, String extra) {
		return false;
	}

	@Override
	public boolean filterVoiceMsg(Long id, String message) {
		return false;
	}

}
