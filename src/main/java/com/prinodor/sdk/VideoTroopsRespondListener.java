/*
 * Callbacks driven by YayaRTV: initComplete once its socket connects, onLoginResp and onLogoutResp
 * for each server answer, and the two notify methods for messages that its MessageFilter lets
 * through.
 */
package com.prinodor.sdk;

import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;

/** What the voice SDK reports to its user, on the main thread. */
public interface VideoTroopsRespondListener {

	void initComplete();

	void onLoginResp(int result, String msg, long userID, byte mode);

	void onLogoutResp(long userID, String msg);

	void onAuthResp(long result, String msg, long id);

	void onGetRoomResp(long result, String msg);

	void audioRecordUnavailableNotify(int code, String msg);

	void onMicResp(long result, String msg, String extra);

	void onModeSettingResp(long result, String msg, RTV.Mode mode);

	/**
	 * YayaRTV passes the voice body as message, the sender's id as id and the target id as extra.
	 */
	void onRealTimeVoiceMessageNotify(String message, long id, String extra);

	void onReconnectFail(int code, String msg);

	void onReconnectStart();

	void onReconnectSuccess();

	void onSendRealTimeVoiceMessageResp(long result, String msg);

	void onSendTextMessageResp(long result, String msg, String extra);

	void onTextMessageNotify(TextMessageNotify notify);

	void onTroopsModeChangeNotify(RTV.Mode mode, boolean enabled);
}
