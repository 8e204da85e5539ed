package com.fenberix.extension;

import android.content.Context;

import com.prinodor.sdk.RTV;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.model.SendRichMessageResp;
import com.fenberix.extension.model.SendTextMessageResp;
import com.fenberix.extension.model.SendVoiceMessageResp;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.UploadFileRespInfo;

/**
 * Entry point of the lite IM extension: recording, playback, voice upload, speech recognition and
 * sending text, voice or combined messages to a fenberixId.
 */
public interface LiteIm {

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param env
	 * @param appId
	 */
	void init(Context context, RTV.Env env, String appId);

	/**
	 * Counterpart of init.
	 */
	void destroy();


	/**
	 * LiteIm收到语音消息通知消息
	 *
	 * @param notify
	 * @return
	 */
	VoiceMessage getVoiceMessage(TextMessageNotify notify);

	/**
	 * LiteIm收到文本消息通知消息
	 *
	 * @param notify
	 * @return
	 */
	TextMessage getTextMessage(TextMessageNotify notify);

	/**
	 * LiteIm收到文本语音二合一消息通知消息
	 *
	 * @param notify
	 * @return
	 */
	RichMessage getRichMessage(TextMessageNotify notify);

	/**
	 * @param amrFile         amr文件绝对路径
	 * @param recordListener  录音相关的监听器
	 * @return true 表示开始录音，false 表示未开始录音
	 */
	boolean startVoiceRecord(String amrFile, RecordListener recordListener);

	/**
	 * @param amrFile         amr文件绝对路径
	 * @param recordMode      录音模式 RECORD_MODE_DEFAULT / RECORD_MODE_UPLOAD / RECORD_MODE_UPLOAD_DISCERN
	 * @param recordListener  录音相关的监听器
	 * @return true 表示开始录音，false 表示未开始录音
	 */
	boolean startVoiceRecord(String amrFile, int recordMode, RecordListener recordListener);


	/**
	 * 停止录音
	 */
	boolean stopVoiceRecord();


	/**
	 *
	 * @param amrFileSrc 需要播放语音的文件绝对路径
	 * @param listener 播放相关的监听器
	 * @return
	 */
	boolean startPlayVoice(String amrFileSrc, PlayListener listener);

	boolean stopPlayVoice();

	/**
	 * 语言识别
	 *
	 * @param curr_lang_type 语种类型
	 * @param bussiness_type 业务层分类
	 * @param path           本地录音文件路径
	 * @param expire         语音和识别结果保存的时长
	 * @param callback       语音识别回调接口
	 */
	void speechDiscern(LANGUAGE curr_lang_type,
			TYPE bussiness_type,
			String path, DURATION expire, SpeechDiscernCallback callback);

	/**
	 * 语言识别
	 * @param curr_lang_type 语种类型
	 * @param bussiness_type 业务层分类
	 * @param url            录音文件网络URL
	 * @param expire         语音和识别结果保存的时长
	 * @param callback       语音识别回调接口
	 */
	void speechDiscernByUrl(LANGUAGE curr_lang_type,
					 TYPE bussiness_type,
					 String url,
					 DURATION expire,
					 SpeechDiscernCallback callback);

	/**
	 * 上传语音文件消息
	 *
	 * @param xmlVoicePath      语音文件本地路径
	 * @param uploadVoiceMessageCallback  上传语音文件消息回调
	 */
	void uploadVoiceMessage(String xmlVoicePath, UploadVoiceMessageCallback uploadVoiceMessageCallback);

	/**
	 *
	 * @param text          文本消息
	 * @param expand        扩展内容
	 * @param callback      发送文本消息成功回调
	 */
	void sendTextMessage(String text, String expand, LiteIm.SendTextMessageCallBack callback);

	/**
	 *
	 * @param fenberixId       接收者YUNVAID
	 * @param text          文本消息
	 * @param duration      语音消息时长
	 * @param voiceUrl      语音url
	 * @param callback      发送文本和语音消息成功回调
	 */
	void sendRichMessage(String fenberixId, String text, long duration, String voiceUrl, LiteIm.SendRichMessageCallBack callback);

	/**
	 *
	 * @param fenberixId       接收者YUNVAID
	 * @param duration      语音消息时长
	 * @param voiceUrl      语音url
	 * @param callback      发送语音消息成功回调
	 */
	void sendVoiceMessage(String fenberixId, long duration, String voiceUrl, LiteIm.SendVoiceMessageCallBack callback);

	/**
	 *
	 * @param xmlVoicePath  语音文件本地路径
	 * @param duration      语音消息时长
	 * @param callback      发送语音消息成功回调
	 */
	void uploadAndSendVoiceMessage(String xmlVoicePath, long duration, UploadAndSendVoiceMessageCallBack callback);

	/**
	 *
	 * @param xmlVoicePath  语音文件本地路径
	 * @param duration      语音消息时长
	 * @param callback      发送文本和语音消息成功回调
	 */
	void uploadAndSendRichMessage(String xmlVoicePath, long duration, UploadAndSendRichMessageCallBack callback);

	/**
	 * 从url播放语音
	 *
	 * @param url               语音url
	 * @param voiceFilePath     播放语音的文件路徑, null 时使用缓存文件
	 * @param listener          播放语音的回调接口
	 */
	void startPlayVoiceByUrl(String url, final String voiceFilePath, final PlayListener listener);

	/**
	 * 是否在录音
	 *
	 * @return true 正在录音
	 */
	boolean isRecording();

	
	/**
	 * 是否在播放
	 *
	 * @return true 正在播放
	 */
	boolean isPlaying();

	/**
	 * Supplied as the bussiness_type argument of the speech discern calls.
	 */
	public static enum TYPE {
		SimplifiedChinese, TraditionalChinese
	}

	/**
	 * Supplied as the curr_lang_type argument of the speech discern calls.
	 */
	public static enum LANGUAGE {
		Chinese, Cantonese, English
	}

	/**
	 * 语音有效期
	 */
	public static enum DURATION {
		/**
		 * Ordered from longest to shortest retention; passed as expire.
		 */
		Permanent, OneYear, SixMonth, ThreeMonth, OneMonth, TwoWeek, OneWeek, ThreeDay, OneDay, SixHour
	}

	/**
	 * 语音识别结果的回调接口
	 */
	interface SpeechDiscernCallback {

		/**
		 * Negative codes raised on the client side. They share the code argument of
		 * onSpeechDiscernFail with non-zero server result codes, which SpeechDiscernResultNotifier
		 * passes on unchanged.
		 */
		int YUNVAID_NULL_EXCEPTION = -1;

		/**
		 * Raised by IoFailureNotifier, which passes the IOException message as the text.
		 */
		int SPEECH_DISCERN_FAILURE_EXCEPTION = -2;

		/**
		 * return response null
		 */
		int SPEECH_DISCERN_NULL_RESPONSE_EXCEPTION = -3;

		/**
		 *  语音识别返回结果错误
		 */
		int SPEECH_DISCERN_ERROR_RESPONSE_EXCEPTION = -4;

		/**
		 * 语音文件不存在
		 */
		int FILE_NOT_FOUND_EXCEPTION = -5;


		/**
		 *
		 * @param code 语音识别错误
		 * @param message 错误信息
		 */
		void onSpeechDiscernFail(int code, String message, String fenberixId);

		/**
		 * 语音识别成功
		 *
		 * @param response 语音识别成功返回信息
		 */
		void onSpeechDiscernSuccess(SpeechDiscernResp response);
	}

	/**
	 * These codes overlap SpeechDiscernCallback's in value but not in meaning. For example, file
	 * not found is -4 here and -5 there, so compare only against this interface's constants.
	 */
	interface UploadVoiceMessageCallback {

		/**
		 * 上传语音过程中，可能由于Json解析出错，导致字段获取失败。
		 */
		int RESOLVED_JSON_ERROR_EXCEPTION = -1;

		/**
		 * 上传失败。
		 */
		int UPLOAD_FILE_FIALURE = -2;

		/**
		 * 上传内容返回 null。
		 */
		int UPLOAD_FILE_FIALURE_NULL_CALL = -3;

		/**
		 * 上传语音数据失败--语音文件不存在
		 */
		int FILE_NOT_FOUND_EXCEPTION = -4;


		/**
		 * 上传语音数据失败--语音读取异常
		 */
		int READ_DATA_EXCEPTION = -5;


		/**
		 * 分片上传失败。
		 */
		int PIECE_UPLOAD_EXCEPTION = -6;



		/**
		 * 上传语音成功
		 * */
		void onUploadVoiceMessageSuccess(UploadFileRespInfo uploadFileRespInfo);

		/**
		 * 上传语音失败
		 *
		 * @param code
		 * @param message
		 */
		void onUploadVoiceMessageFail(int code, String message);
	}

	/**
	 * Each value keeps one meaning across the three send callbacks: -1 missing url, -2 missing
	 * text, -3 upload failure.
	 */
	interface SendTextMessageCallBack {

		/**
		 * 0 is the only success value here; every failure code is negative.
		 */
		int RESULT_SUCCESS = 0;

		int RESULT_TEXT_NULL = -2;

		/**
		 * 信息发送
		 * @param sendTextMessageResp
		 */
		void onSendTextMessage(SendTextMessageResp sendTextMessageResp);

	}

	interface SendRichMessageCallBack {

		int RESULT_SUCCESS = 0;

		int RESULT_URL_NULL = -1;

		int RESULT_TEXT_NULL = -2;

		/**
		 * Same value as SendVoiceMessageCallBack.RESULT_UPLOAD_FAIL.
		 */
		int RESULT_UPLOAD_FAIL = -3;

		/**
		 * 信息发送
		 * @param sendRichMessageResp
		 */
		void onSendRichMessage(SendRichMessageResp sendRichMessageResp);

	}

	/**
	 * There is no -2 here, since a voice message carries no text.
	 */
	interface SendVoiceMessageCallBack {

		int RESULT_SUCCESS = 0;

		int RESULT_URL_NULL = -1;

		int RESULT_UPLOAD_FAIL = -3;

		/**
		 * 信息发送
		 * @param sendVoiceMessageResp
		 */
		void onSendVoiceMessage(SendVoiceMessageResp sendVoiceMessageResp);

	}

	/**
	 * Failures arrive only as a message string, with no code to branch on.
	 */
	interface UploadAndSendVoiceMessageCallBack {

		void onSendSuccess(VoiceMessage voiceMessage);

		void onSendFail(String errorMessage);

	}

	interface UploadAndSendRichMessageCallBack {

		void onSendSuccess(RichMessage richMessage);

		void onSendFail(String errorMessage);

	}

	/**
	 * Values for the recordMode argument of startVoiceRecord.
	 */
	int RECORD_MODE_DEFAULT = 1;//默认录音模式
	int RECORD_MODE_UPLOAD = 2;//上传使用录音模式
	int RECORD_MODE_UPLOAD_DISCERN = 3;//上传并识别录音模式
}
