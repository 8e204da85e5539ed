/*
 * Bridges Unity calls into FFAdapter and the YaYaAudio library. init records the delimiter, reads
 * the Unity receiver name from the argument string, passes it to FFAdapter.onInitialize, then
 * starts YaYaAudio initialization. The YaYaAudio callback sets yayaInitComplete and calls
 * OnInitComplete, which reports to Unity only once sdkInitComplete is also true. sdkInitComplete
 * is never set in this class, so a subclass must set it before that callback runs. The YaYa*
 * methods pass straight through to YaYaAudio.
 */
package com.galnenex.sdk;

import com.unity3d.player.UnityPlayerActivity;
import com.prinodor.u3d.YaYaAudio;

import java.util.HashMap;
import java.util.Map;

public class FFActivity extends UnityPlayerActivity {
	
	/**
	 * These values go into the OnInitialized payload; a subclass may overwrite them in its init
	 * before calling this one.
	 */
	protected String channelName = "ff";
	protected String bundleIdentifier = "com.galnenex.zlcq";
	protected boolean yayaInitComplete = false;
	protected boolean sdkInitComplete = false;
	
	public boolean init(String delimit, String argContents) {
		
		FFAdapter.getInstance().delimiter = delimit;
		// Parsed before onInitialize, so format warnings use whatever receiver and debug handler
		// FFAdapter held beforehand.
		Map<String, String> argMap = FFAdapter.getInstance().ContentToMap(argContents);
		
		String receiver = argMap.get("receiver");
		
		// The empty handler means later FFAdapter debug messages are dropped rather than sent to
		// Unity.
		FFAdapter.getInstance().onInitialize(this, receiver, delimit, channelName, new IDebugMessager() {
			
			@Override
			public void debugMessage(String msg) {
			}
		});

		YaYaAudio.getInstance().InitializeYaYaSDK("YOUR_YAYA_APP_ID", new ICallBack() {

			@Override
			public void CallBack(String msg) {
				yayaInitComplete = true;
				OnInitComplete();
			}
		});

		return true;
	}
	
	/**
	 * 调用initializeyaya和onInitialized完成后最后调用OnInitComplete通知unity
	 */
	protected void OnInitComplete() {
		// With the default delimiter the payload reads like
		// result=true#@#ChannelName=ff#@#BundleIdentifier=..., with pair order following HashMap
		// iteration.
		if (yayaInitComplete && sdkInitComplete) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("result", "true");
			map.put("ChannelName", channelName);
			map.put("BundleIdentifier", bundleIdentifier);
			
			String contents = FFAdapter.getInstance().MapToContent(map);
			System.out.println("OnInitComplete  " + contents);
			FFAdapter.getInstance().onInitialized(contents);
		}
	}
	
	public void shutdown(){
		YaYaAudio.getInstance().DestoryYaYaSDK();
	}
	
	public boolean YaYaLoginBinding(String argContents) {
		YaYaAudio.getInstance().LoginBinding(argContents);
		return true;
	}
	
	public boolean YaYaLogout() {
		YaYaAudio.getInstance().Logout();
		return true;
	}
	
	public boolean YaYaSendTextMessage(String text, String expand){
		YaYaAudio.getInstance().SendTextMessage(text, expand);
		return true;
	}
	public boolean YaYaStartVoiceRecord(String filePath){
		// Unlike the wrappers that return a constant true, these return YaYaAudio's own result.
		return  YaYaAudio.getInstance().StartVoiceRecord(filePath);
	}
	public boolean YaYaStopVoiceRecord(){
		return  YaYaAudio.getInstance().StopVoiceRecord();
	}
	public boolean YaYaSpeechDiscernByUrl(String fileUrl){
		YaYaAudio.getInstance().SpeechDiscernByUrl(fileUrl);
		return true;
	}
	public boolean YaYaStartPlayVoiceByUrl(String url){
		return  YaYaAudio.getInstance().StartPlayVoiceByUrl(url);
	}
	public boolean YaYaStopPlayVoice(){
		YaYaAudio.getInstance().StopPlayVoice();
		return true;
	}
	public boolean YaYaSetSpeechDiscernLanguage(int language){
		YaYaAudio.getInstance().SetSpeechDiscernLanguage(language);
		return true;
	}
	
	protected void debugMessage(String msg) {
	}
}
