/*
 * Receives result events from the voice and messaging SDKs and forwards selected ones to Unity
 * through FFAdapter.onCommanded, each under an "AudioIM." command name. Multi-field payloads are
 * built in one reused strBuilder, which is cleared at the start of each use, and their fields are
 * joined by the separator character. initComplete also reports readiness through the ICallBack
 * registered by SetInitCallBack, so that callback has to be set before the SDK finishes
 * initialising.
 */
package com.prinodor.u3d;

import android.util.Log;

import com.galnenex.sdk.FFAdapter;
import com.galnenex.sdk.ICallBack;
import com.prinodor.sdk.RTV;
import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.fenberix.extension.LiteIm;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.model.SendTextMessageResp;
import com.fenberix.extension.model.SpeechDiscernResp;

public class YaYaIMCallBack implements LiteIm.SendTextMessageCallBack,
		RecordListener, PlayListener, LiteIm.SpeechDiscernCallback,
		VideoTroopsRespondListener {
	
	private ICallBack initCallBack;
	private StringBuilder strBuilder = new StringBuilder();
	/**
	 * Joins the fields of every multi-field payload sent to Unity.
	 */
	private final char separator = 127;
	/**
	 * Compared against the last character of a recognition result in onSpeechDiscernSuccess.
	 */
	private final char comma = 65292;
	
	public void SetInitCallBack(ICallBack callBack){
		this.initCallBack = callBack;
	}
	
	@Override
	public void initComplete() {
		Log.i("Unity_dddddddddd", "Init Complete");
		// Unity is notified with an empty payload before the registered callback receives the tag
		// "YaYa".
		FFAdapter.getInstance().onCommanded("AudioIM.OnInitComplete", "");
		initCallBack.CallBack("YaYa");
	}

	@Override
	public void onLoginResp(int result, String msg, long userID, byte mode) {//返回结果,消息,用户ID,用户模式
		// The payload is userID, mode and msg. For example, 1001, mode 1 and "ok" become 1001,
		// separator, 1, separator, ok.
		strBuilder.setLength(0);
		strBuilder.append(userID);
		strBuilder.append(separator);
		strBuilder.append(mode);
		strBuilder.append(separator);
		strBuilder.append(msg);
		Log.i("Unity_dddddddddd", "Login Complete");
		FFAdapter.getInstance().onCommanded("AudioIM.OnLoginSuccess", strBuilder.toString());
	}

	@Override
	public void onLogoutResp(long userID, String msg) {//用户ID,返回消息
		Log.i("Unity_dddddddddd", "Logout sucess");
		FFAdapter.getInstance().onCommanded("AudioIM.OnLogout", "");
	}

	@Override
	public void onAuthResp(long result, String msg, long id) {
		
	}

	@Override
	public void onGetRoomResp(long result, String msg) {
		
	}

	@Override
	public void audioRecordUnavailableNotify(int code, String msg) {
		
	}

	@Override
	public void onMicResp(long result, String msg, String extra) {
		
	}

	@Override
	public void onModeSettingResp(long result, String msg, RTV.Mode mode) {
		
	}

	@Override
	public void onRealTimeVoiceMessageNotify(String message, long id, String extra) {
		
	}

	@Override
	public void onReconnectFail(int code, String msg) {
		
	}

	@Override
	public void onReconnectStart() {
		
	}

	@Override
	public void onReconnectSuccess() {
		
	}

	@Override
	public void onSendRealTimeVoiceMessageResp(long result, String msg) {
		
	}

	@Override
	public void onSendTextMessageResp(long result, String msg, String extra) {
		
	}

	@Override
	public void onTextMessageNotify(TextMessageNotify notify) {
		
	}

	@Override
	public void onTroopsModeChangeNotify(RTV.Mode mode, boolean enabled) {
		
	}

	@Override
	public void onSendTextMessage(SendTextMessageResp resp) {
		strBuilder.setLength(0);
		strBuilder.append(resp.getText());
		strBuilder.append(separator);
		strBuilder.append(resp.getMsg());
		// Only a result of 1 reaches Unity, carrying the text and the message joined together; any
		// other result sends nothing.
		if(resp.getResult() == 1){//result为1时通知发送失败
			FFAdapter.getInstance().onCommanded("AudioIM.OnSendTextFailMessage", strBuilder.toString());
		}
		
	}

	@Override
	public void onRecordException(int code, String errMsg) {//错误码,错误消息
		Log.i("Unity_dddddddddd", "onRecordException  "+errMsg);
		// Unity receives errMsg alone; code is not part of the payload.
		FFAdapter.getInstance().onCommanded("AudioIM.OnRecordFailMessage", errMsg);
	}

	@Override
	public void onRecordFinish(String filePath, long clipLength, String url, String text) {//录音文件路径,录音时长(毫秒),语音文件的访问路径,语音转换成文字的结果
		strBuilder.setLength(0);
		// Rounds milliseconds to the nearest second: 1499 becomes 1999 / 1000 = 1, and 1500
		// becomes 2. The payload is seconds and then url; filePath is only logged.
		clipLength = (clipLength + 500)/1000;
		strBuilder.append(clipLength);
		strBuilder.append(separator);
		strBuilder.append(url);
		Log.i("Unity_dddddddddd", "onRecordFinish \ufffd\ufffd\u00bc\ufffd\ufffd\ufffd\ufffd "+strBuilder.toString()+"  "+filePath);
		FFAdapter.getInstance().onCommanded("AudioIM.OnRecordFinishMessage", strBuilder.toString());
	}

	@Override
	public void onRecordStart() {
		
	}

	@Override
	public void onPlayComplete() {
		Log.i("Unity_dddddddddd", "on Play Complete ");
		FFAdapter.getInstance().onCommanded("AudioIM.OnPlayCompleteMessage", "");
	}

	@Override
	public void onPlayException(int code, String msg) {//code 错误码,msg 播放语音消息时出现的异常信息
		Log.i("Unity_dddddddddd", "on Play Exception"+msg);
		FFAdapter.getInstance().onCommanded("AudioIM.OnPlayFailMessage", msg);
	}

	@Override
	public void onPlayStart() {
		
	}

	@Override
	public void onSpeechDiscernFail(int code, String msg, String text) {//code 结果编码,msg 结果描述,text 语音转换成文字的结果
		// The payload carries code, msg and text in that order, with a separator between each.
		strBuilder.setLength(0);
		strBuilder.append(code);
		strBuilder.append(separator);
		strBuilder.append(msg);
		strBuilder.append(separator);
		strBuilder.append(text);
		Log.i("Unity_dddddddddd", "onSpeechDiscernFail "+strBuilder.toString());
		FFAdapter.getInstance().onCommanded("AudioIM.OnSpeechDiscernFail", strBuilder.toString());
	}

	@Override
	public void onSpeechDiscernSuccess(SpeechDiscernResp resp) {//语音识别返回的数据
		String url = resp.getUrl();//语音访问的路径
		String content = resp.getContent();//语音识别的文字
		strBuilder.setLength(0);
		// The url is appended twice, giving three fields: url, url, content.
		strBuilder.append(url);
		strBuilder.append(separator);
		strBuilder.append(url);
		strBuilder.append(separator);
		strBuilder.append(content);
		// The builder always holds at least the two separators, so charAt stays in range even with
		// empty content. Empty content leaves a separator as the last character, so no replacement
		// happens.
		if(strBuilder.charAt(strBuilder.length() - 1) == comma){//结尾为全角逗号时替换结尾字符
			strBuilder.deleteCharAt(strBuilder.length() - 1);
			strBuilder.append("\ufffd\ufffd");
		}
		Log.i("Unity_dddddddddd", "onSpeechDiscernSuccess "+strBuilder.toString());
		FFAdapter.getInstance().onCommanded("AudioIM.OnSpeechDiscernSuccess", strBuilder.toString());
	}
	
}
