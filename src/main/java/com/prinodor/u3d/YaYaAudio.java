/*
 * Exposes voice chat, instant messaging, recording, playback and speech recognition to Unity
 * through a lazily created singleton that forwards each call to YayaRTV or YayaLiteIM. One
 * YaYaIMCallBack instance is passed to the SDK calls, so most results come back through it rather
 * than as return values. InitializeYaYaSDK registers that callback's init handler and starts both
 * SDKs against the current Unity activity. The language field set by SetSpeechDiscernLanguage is
 * read by each later SpeechDiscernByUrl call.
 */
package com.prinodor.u3d;

import android.util.Log;

import com.galnenex.sdk.FFAdapter;
import com.galnenex.sdk.ICallBack;
import com.unity3d.player.UnityPlayer;
import com.prinodor.sdk.RTV;
import com.prinodor.sdk.YayaRTV;
import com.fenberix.extension.LiteIm;
import com.fenberix.extension.YayaLiteIM;

import org.json.JSONObject;

import java.util.Map;

public class YaYaAudio {
	
	private static YaYaAudio instance;
	private StringBuilder strBuilder = new StringBuilder();
	private YaYaIMCallBack yayaIMCallBack = new YaYaIMCallBack();
	private LiteIm.LANGUAGE language = LiteIm.LANGUAGE.Chinese;
	public static YaYaAudio getInstance() {
		if(instance == null){
			instance = new YaYaAudio();
		}
		return instance;
	}
	
	/**
	 * 初始化雅雅SDK
	 * @param appId
	 * @param callBack 初始化完成回调
	 */
	public void InitializeYaYaSDK(String appId,ICallBack callBack){
		// The callback is set before init so that initComplete, which invokes it without a null
		// check, already has it when the SDK reports readiness.
		yayaIMCallBack.SetInitCallBack(callBack);
		YayaRTV.getInstance().init(UnityPlayer.currentActivity, appId, yayaIMCallBack, RTV.Env.Product, RTV.Mode.Leader);
		YayaLiteIM.getInstance().init(UnityPlayer.currentActivity, RTV.Env.Product, appId);
	}
	
	/**
	 * 销毁雅雅SDK
	 */
	public void DestoryYaYaSDK(){
		YayaLiteIM.getInstance().destroy();
		YayaRTV.getInstance().destroy();
	}
	
	
	/**
	 * 登录绑定雅雅SDK
	 * @param content 包含 uid、nickName、roomId 的内容
	 */
	public void LoginBinding(String content){
		Map<String, String> argMap = FFAdapter.getInstance().ContentToMap(content);
		String yayaID = argMap.get("uid");
		String nickname = argMap.get("nickName");
		String roomID = argMap.get("roomId");
		
		// strBuilder is reused across calls, so it is emptied first. JSONObject.quote escapes each
		// value and wraps it in quotes; uid "42" and nickName "Ann" produce
		// {"uid":"42","nickname":"Ann"}.
		strBuilder.setLength(0);
		strBuilder.append("{\"uid\":");
		strBuilder.append(JSONObject.quote(yayaID));
		strBuilder.append(",\"nickname\":");
		strBuilder.append(JSONObject.quote(nickname));
		strBuilder.append("}");
		String str = strBuilder.toString();
		Log.i("Unity_dddddddddd", "LoginBinding "+str);
		// roomId is passed as a separate argument rather than inside the JSON.
		YayaRTV.getInstance().loginBinding(str, roomID);
	}

	/**
	 * 退出雅雅SDK
	 */
	public void Logout(){
		YayaRTV.getInstance().logout();
	}
	
	/**
	 * 设置消息过虑 目前没什么作用
	 */
	public void SetMessageFilter(){
		YayaRTV.getInstance().setMessageFilter(MsgFilter.getInstance());
	}
	
	/**
	 * 发送文字信息
	 * @param text 发送信息内容
	 * @param expand 扩展内容
	 */
	public void SendTextMessage(String text,String expand){
		YayaLiteIM.getInstance().sendTextMessage(text, expand,yayaIMCallBack);
	}
	
	/**
	 * 开始录音
	 * @param path 音频文件目录
	 * @return true表示成功 false表示失败
	 */
	public boolean StartVoiceRecord(String path){
		// Returns false without starting if a recording is already under way; otherwise returns
		// whatever the SDK reports.
		if(YayaLiteIM.getInstance().isRecording()){
			Log.i("Unity_dddddddddd", "Voice is Recording ");
			return false;
		}else{
			Log.i("Unity_dddddddddd", "Start Voice Record");
			return YayaLiteIM.getInstance().startVoiceRecord(path, LiteIm.RECORD_MODE_UPLOAD,yayaIMCallBack);
		}
	}
	
	/**
	 * 结束录音
	 * @return true表示成功 false表示失败
	 */
	public boolean StopVoiceRecord(){
		if(!YayaLiteIM.getInstance().isRecording()){
			Log.i("Unity_dddddddddd", "StopVoiceRecord no Recording");
			return false;
		}else{
			Log.i("Unity_dddddddddd", "StopVoiceRecord True ");
			return YayaLiteIM.getInstance().stopVoiceRecord();
		}
	}
	
	/**
	 * 语音识别
	 * @param url 播音文件访问地址
	 */
	public void SpeechDiscernByUrl(String url){
		Log.i("Unity_dddddddddd", "SpeechDiscernByUrl : "+url);
		// Uses the current language. The recognised text type and the duration argument are fixed.
		YayaLiteIM.getInstance().speechDiscernByUrl(language, LiteIm.TYPE.SimplifiedChinese, url, LiteIm.DURATION.OneMonth,yayaIMCallBack);
	}
	
	/**
	 * 开始播放语音信息
	 * @param url 语音信息地址
	 * @return 
	 */
	public boolean StartPlayVoiceByUrl(String url){
		if(YayaLiteIM.getInstance().isPlaying()){
			Log.i("Unity_dddddddddd", "StartPlayVoiceByUrl \ufffd\ufffd\ufffd\u06b2\ufffd\ufffd\ufffd: ");
			return false;
		}else{
			Log.i("Unity_dddddddddd", "StartPlayVoiceByUrl \ufffd\ufffd\ufffd\u06b2\ufffd\ufffd\ufffd: "+url);
			// Returns true once playback is requested; completion or failure arrives later through
			// onPlayComplete or onPlayException.
			YayaLiteIM.getInstance().startPlayVoiceByUrl(url, null, yayaIMCallBack);
			return true;
		}
	}
	
	/**
	 * 停止语音播放
	 */
	public boolean StopPlayVoice(){
		if(!YayaLiteIM.getInstance().isPlaying()){
			return false;
		}else{
			return YayaLiteIM.getInstance().stopPlayVoice();
		}
	}
	
	/**
	 * 设置语言
	 * @param index 0：国语 1：粤语 2：英语,默认值为国语0
	 */
	public void SetSpeechDiscernLanguage(int index){
		// Any index other than 1 or 2, including negatives, selects Chinese.
		if(index == 1){
			language = LiteIm.LANGUAGE.Cantonese;
		}else if(index == 2){
			language = LiteIm.LANGUAGE.English;
		}else {
			language = LiteIm.LANGUAGE.Chinese;
		}
	}
	

}
