/*
 * Splits the LiteIm calls between the caller's thread, a cached worker pool and the main looper.
 * Recorder and player setup and argument checks run on the caller's thread. Every HTTP upload,
 * download and discern call runs on the pool, and each outcome is posted back through mainHandler.
 * The one shared instance holds at most one MediaRecorder and one MediaPlayer at a time, so a
 * second startVoiceRecord fails until stopVoiceRecord runs. Outgoing messages go through
 * sendRoomText to YayaRTV; incoming ones are sorted by kindOf so that exactly one of the three
 * get*Message methods returns non-null.
 */
package com.fenberix.extension;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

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
import com.prinodor.sdk.MLog;
import com.prinodor.sdk.RTV;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.config.ServerConfig;
import com.prinodor.sdk.http.HttpClientHolder;
import com.prinodor.sdk.signal.SignalListener;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.TextMessageResp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import yaya.tlv.signal.TlvSignal;

/**
 * LiteIm over the voice server: voice files are uploaded to and fetched from its HTTP side, and
 * messages travel as room text messages through YayaRTV, their kind and voice fields in the
 * expand. Callbacks run on the main thread.
 */
public class YayaLiteIM implements LiteIm {

	private static final String TAG = "YayaLiteIM";
	/**
	 * Code given to onRecordException for recorder setup failures, empty files and worker failures
	 * other than UploadFailure, which carries its own code.
	 */
	private static final int RECORD_FAILURE = -1;
	private static final int PLAY_FAILURE = -1;
	/**
	 * Values of the expand's kind field; any other value, or an expand that does not parse, counts
	 * as a plain text message.
	 */
	private static final String KIND_VOICE = "voice", KIND_RICH = "rich";

	/**
	 * Eager singleton whose recorder, player and pool state is shared by every caller of
	 * getInstance.
	 */
	private static final YayaLiteIM instance = new YayaLiteIM();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Not final: init replaces it when destroy has shut it down, so the instance can be used again
	 * after a later init.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private Context context;
	private ServerConfig config;
	/**
	 * Non-null exactly while a recording runs; isRecording reports this, and startVoiceRecord
	 * refuses a second recording while it is set.
	 */
	private MediaRecorder recorder;
	/**
	 * Set together with recorder, and only after MediaRecorder.start succeeds; stopVoiceRecord
	 * reads them to build the result.
	 */
	private String recordFile;
	private int recordMode;
	private RecordListener recordListener;
	/**
	 * SystemClock.elapsedRealtime at start; it is monotonic, so the clip length is unaffected by
	 * wall-clock changes.
	 */
	private long recordStart;
	/**
	 * Non-null while a voice plays; replaced by each startPlayVoice and cleared on completion or
	 * by stopPlayVoice.
	 */
	private MediaPlayer player;

	/** A speech discern request: whom to tell, and the logged-in user that asked. */
	static class SpeechDiscernRequest {
		final SpeechDiscernCallback callback;
		/**
		 * The user id as text, taken when the request is made; fail callbacks pass it back.
		 */
		final String fenberixId;

		SpeechDiscernRequest(SpeechDiscernCallback callback, String fenberixId) {
			this.callback = callback;
			this.fenberixId = fenberixId;
		}
	}

	/** An upload that failed, with UploadVoiceMessageCallback's code. */
	static class UploadFailure extends IOException {
		final int code;

		UploadFailure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static YayaLiteIM getInstance() {
		return instance;
	}

	@Override
	public void init(Context context, RTV.Env env, String appId) {
		this.context = context;
		// destroy shuts the pool down for good, so a fresh pool is made for work after a later
		// init.
		if (executor.isShutdown())
			executor = Executors.newCachedThreadPool();
		try {
			// Upload and discern read this config; when loading fails, config keeps its earlier
			// value (null on the first call) and only a warning is logged.
			config = ServerConfig.load(context);
		} catch (IOException e) {
			MLog.w(TAG, "no server settings: " + e);
		}
	}

	@Override
	public void destroy() {
		// The recorder is released without stop, so the clip in progress is dropped and its
		// RecordListener hears nothing more.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		stopPlayVoice();
		// shutdownNow drops queued tasks and interrupts running ones.
		executor.shutdownNow();
	}

	private static JSONObject expandOf(TextMessageNotify notify) {
		try {
			// Catching every exception means a null, empty or malformed expand yields null instead
			// of throwing.
			return new JSONObject(notify.getExpand());
		} catch (Exception e) {
			return null;
		}
	}

	private static String kindOf(TextMessageNotify notify) {
		JSONObject expand = expandOf(notify);
		String kind = expand == null ? null : expand.optString("kind");
		// For example, an expand with kind "voice" gives "voice", while kind "image", no kind
		// (optString gives "") or an expand like "hello" all give "text".
		return KIND_VOICE.equals(kind) || KIND_RICH.equals(kind) ? kind : "text";
	}

	@Override
	public VoiceMessage getVoiceMessage(TextMessageNotify notify) {
		if (!KIND_VOICE.equals(kindOf(notify)))
			return null;
		// kindOf returns voice only after the expand parsed, so expand is non-null here. A missing
		// duration reads as 0 and a missing url as "".
		JSONObject expand = expandOf(notify);
		return new VoiceMessage(notify.getFenberixId(), expand.optLong("duration"), expand.optString("url"));
	}

	@Override
	public TextMessage getTextMessage(TextMessageNotify notify) {
		if (!"text".equals(kindOf(notify)))
			return null;
		// The raw expand string is kept as received, whether or not it is JSON.
		return new TextMessage(notify.getFenberixId(), notify.getText(), notify.getExpand());
	}

	@Override
	public RichMessage getRichMessage(TextMessageNotify notify) {
		if (!KIND_RICH.equals(kindOf(notify)))
			return null;
		JSONObject expand = expandOf(notify);
		// The text field carries the discerned or typed text, while the voice's duration and url
		// come from the expand.
		return new RichMessage(notify.getFenberixId(), notify.getText(), expand.optLong("duration"), expand.optString("url"));
	}

	@Override
	public boolean startVoiceRecord(String amrFile, RecordListener recordListener) {
		// The default mode finishes without uploading.
		return startVoiceRecord(amrFile, RECORD_MODE_DEFAULT, recordListener);
	}

	@Override
	public boolean startVoiceRecord(String amrFile, int recordMode, RecordListener recordListener) {
		// Only one recording at a time; the caller gets false and no listener callback.
		if (recorder != null)
			return false;
		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(amrFile);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			// A setup failure releases the half-built recorder and reports synchronously on the
			// caller's thread; no field has been set, so isRecording stays false.
			mediaRecorder.release();
			recordListener.onRecordException(RECORD_FAILURE, "record failed: " + e.getMessage());
			return false;
		}
		recorder = mediaRecorder;
		recordFile = amrFile;
		this.recordMode = recordMode;
		this.recordListener = recordListener;
		// The listener hears of the start only after all state is in place.
		recordStart = SystemClock.elapsedRealtime();
		recordListener.onRecordStart();
		return true;
	}

	@Override
	public boolean stopVoiceRecord() {
		if (recorder == null)
			return false;
		try {
			// MediaRecorder.stop throws a RuntimeException when no audio data was captured; this
			// is only logged, so the recorder is still released below.
			recorder.stop();
		} catch (RuntimeException e) {
			MLog.w(TAG, "stop: " + e);
		}
		recorder.release();
		recorder = null;
		// For example, a recording started at 10 000 ms and stopped at 13 500 ms on this clock
		// gives a length of 3 500 ms.
		final long length = SystemClock.elapsedRealtime() - recordStart;
		// Copied into finals before the worker runs, so a new recording that replaces the fields
		// cannot change what this one reports.
		final String path = recordFile;
		final RecordListener listener = recordListener;
		// File.length gives 0 for both a missing and an empty file, so either fails at once on the
		// caller's thread.
		if (new File(path).length() == 0) {
			listener.onRecordException(RECORD_FAILURE, "record file is empty: " + path);
		} else if (recordMode == RECORD_MODE_DEFAULT) {
			listener.onRecordFinish(path, length, null, null);
		} else {
			// Every non-default mode uploads; only RECORD_MODE_UPLOAD_DISCERN also discerns, so
			// other modes report text as null.
			final boolean discern = recordMode == RECORD_MODE_UPLOAD_DISCERN;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final String url = upload(path).getUrl();
						final String text = discern ? discernText(url) : null;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRecordFinish(path, length, url, text);
							}
						});
					} catch (final UploadFailure e) {
						// This branch comes before the IOException one because UploadFailure is
						// its subclass; the upload's own code is kept here, while discern failures
						// fall through to RECORD_FAILURE.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRecordException(e.code, e.getMessage());
							}
						});
					} catch (final IOException | JSONException e) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRecordException(RECORD_FAILURE, e.toString());
							}
						});
					}
				}
			});
		}
		// true means the recording stopped, not that a later upload succeeded.
		return true;
	}

	@Override
	public boolean startPlayVoice(String amrFileSrc, final PlayListener listener) {
		// Any voice already playing is stopped and released first; its listener is not told.
		stopPlayVoice();
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(amrFileSrc);
			// prepare is synchronous; startPlayVoiceByUrl hands this method a local file rather
			// than a url.
			mediaPlayer.prepare();
		} catch (Exception e) {
			mediaPlayer.release();
			listener.onPlayException(PLAY_FAILURE, "play failed: " + e);
			return false;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The player is released before onPlayComplete, so isPlaying is already false
				// inside the callback and the listener can start another voice from there.
				stopPlayVoice();
				listener.onPlayComplete();
			}
		});
		mediaPlayer.start();
		// The player is stored only after start, so a failed prepare leaves player null.
		player = mediaPlayer;
		listener.onPlayStart();
		return true;
	}

	@Override
	public boolean stopPlayVoice() {
		if (player == null)
			return false;
		player.stop();
		player.release();
		player = null;
		return true;
	}

	@Override
	public void startPlayVoiceByUrl(final String url, final String voiceFilePath, final PlayListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The name comes from the url's hash in hex. For example, hash 255 gives
					// voice-ff.amr and hash -1 gives voice-ffffffff.amr, and the same url
					// overwrites the same file.
					final File file = voiceFilePath != null ? new File(voiceFilePath)
							: new File(context.getCacheDir(), "voice-" + Integer.toHexString(url.hashCode()) + ".amr");
					// The voice is downloaded on every call; an existing file is never checked.
					byte[] data = fetch(new Request.Builder().url(url).build());
					if (data == null)
						throw new IOException("no voice at " + url);
					try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
						sink.write(data);
					}
					// Playback starts on the main thread, where player is managed and the
					// listener's other callbacks run.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							startPlayVoice(file.getPath(), listener);
						}
					});
				} catch (final Exception e) {
					// Every failure, including an answer with no body, reaches the listener on the
					// main thread as PLAY_FAILURE.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onPlayException(PLAY_FAILURE, "download failed: " + e.getMessage());
						}
					});
				}
			}
		});
	}

	@Override
	public boolean isRecording() {
		return recorder != null;
	}

	@Override
	public boolean isPlaying() {
		return player != null;
	}

	/** The body of a successful answer, null when it has none. */
	private static byte[] fetch(Request request) throws IOException {
		// This call blocks, so it is only used from pool tasks. A non-2xx status throws with its
		// code and url, and try-with-resources closes the response after bytes() has read it.
		try (Response response = HttpClientHolder.getInstance().getOkHttpClient().newCall(request).execute()) {
			if (!response.isSuccessful())
				throw new IOException("HTTP " + response.code() + " " + request.url());
			ResponseBody body = response.body();
			return body == null ? null : body.bytes();
		}
	}

	private static String fetchText(Request request) throws IOException {
		byte[] body = fetch(request);
		// The body is decoded as UTF-8 whatever charset the response declares.
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/** Uploads a voice file and returns where it is served; runs on a worker thread. */
	private UploadFileRespInfo upload(String path) throws UploadFailure {
		File file = new File(path);
		// Each stage has its own UploadVoiceMessageCallback code, so callers can tell a missing
		// file from a read, network or parse failure.
		if (!file.isFile())
			throw new UploadFailure(UploadVoiceMessageCallback.FILE_NOT_FOUND_EXCEPTION, "file not found: " + path);
		byte[] data;
		try (BufferedSource source = Okio.buffer(Okio.source(file))) {
			// The whole file is read into memory before it is posted.
			data = source.readByteArray();
		} catch (IOException e) {
			throw new UploadFailure(UploadVoiceMessageCallback.READ_DATA_EXCEPTION, "read failed: " + e.getMessage());
		}
		String body;
		try {
			// Posts the raw bytes as audio/amr; an HTTP error status and a network failure both
			// become UPLOAD_FILE_FIALURE.
			body = fetchText(new Request.Builder().url(config.getUploadUrl())
					.post(RequestBody.create(MediaType.parse("audio/amr"), data)).build());
		} catch (IOException e) {
			throw new UploadFailure(UploadVoiceMessageCallback.UPLOAD_FILE_FIALURE, "upload failed: " + e.getMessage());
		}
		// A successful answer with no body gets its own code.
		if (body == null)
			throw new UploadFailure(UploadVoiceMessageCallback.UPLOAD_FILE_FIALURE_NULL_CALL, "upload answered nothing");
		try {
			JSONObject json = new JSONObject(body);
			// This UploadFailure is not a JSONException, so it passes the catch below. For
			// example, result 2 with msg "full" gives UPLOAD_FILE_FIALURE and "full", while a
			// missing result or url, or a body that does not parse, gives
			// RESOLVED_JSON_ERROR_EXCEPTION.
			if (json.getInt("result") != 0)
				throw new UploadFailure(UploadVoiceMessageCallback.UPLOAD_FILE_FIALURE, json.optString("msg"));
			return new UploadFileRespInfo(json.getString("url"));
		} catch (JSONException e) {
			throw new UploadFailure(UploadVoiceMessageCallback.RESOLVED_JSON_ERROR_EXCEPTION, "bad upload answer: " + body);
		}
	}

	@Override
	public void uploadVoiceMessage(final String xmlVoicePath, final UploadVoiceMessageCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// upload declares only UploadFailure, so the one catch below covers every
					// failure it reports.
					final UploadFileRespInfo info = upload(xmlVoicePath);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onUploadVoiceMessageSuccess(info);
						}
					});
				} catch (final UploadFailure e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onUploadVoiceMessageFail(e.code, e.getMessage());
						}
					});
				}
			}
		});
	}

	/** Asks the server to discern the voice at url; null when it answers nothing. */
	private SpeechDiscernResp discern(LANGUAGE language, TYPE type, String url, DURATION expire)
			throws IOException, JSONException {
		// Enum names go out as they are: Chinese, SimplifiedChinese and Permanent become
		// lang=Chinese, type=SimplifiedChinese and expire=Permanent, beside the url-encoded voice
		// url.
		HttpUrl request = HttpUrl.parse(config.getDiscernUrl()).newBuilder()
				.addQueryParameter("url", url)
				.addQueryParameter("lang", language.name())
				.addQueryParameter("type", type.name())
				.addQueryParameter("expire", expire.name()).build();
		String body = fetchText(new Request.Builder().url(request).build());
		if (body == null)
			return null;
		// result is required (getInt throws JSONException when it is absent); msg defaults to "",
		// and url and content default to null.
		JSONObject json = new JSONObject(body);
		return new SpeechDiscernResp(json.getInt("result"), json.optString("msg"),
				json.optString("url", null), json.optString("content", null));
	}

	/** The text of the voice at url, in the default language; throws when the server gives none. */
	private String discernText(String url) throws IOException, JSONException {
		SpeechDiscernResp resp = discern(LANGUAGE.Chinese, TYPE.SimplifiedChinese, url, DURATION.Permanent);
		// A missing answer or a non-zero result becomes an IOException carrying the server's msg,
		// so callers handle a single failure path.
		if (resp == null || resp.getResult() != 0)
			throw new IOException(resp == null ? "discern answered nothing" : resp.getMsg());
		// This may be null when the server's answer has no content.
		return resp.getContent();
	}

	/** The notifier that tells the request's callback what the server made of url. */
	private Runnable discernNotifier(SpeechDiscernRequest holder, LANGUAGE language, TYPE type, String url, DURATION expire) {
		// Runs on a worker; IOException and JSONException are turned into notifiers instead of
		// leaving this method, and callers post the returned Runnable to the main thread.
		try {
			SpeechDiscernResp resp = discern(language, type, url, expire);
			return resp == null ? new NullResponseNotifier(holder) : new SpeechDiscernResultNotifier(holder, resp);
		} catch (IOException e) {
			return new IoFailureNotifier(holder, e);
		} catch (JSONException e) {
			return new BadResponseNotifier(holder);
		}
	}

	/** A request for the logged-in user, or null after telling the callback there is none. */
	private SpeechDiscernRequest discernRequest(SpeechDiscernCallback callback) {
		// Checked on the caller's thread, before any work is queued.
		Long userId = YayaRTV.getInstance().getUserId();
		if (userId == null) {
			// This failure reaches the callback synchronously, with a null id.
			callback.onSpeechDiscernFail(SpeechDiscernCallback.YUNVAID_NULL_EXCEPTION, "no login binding", null);
			return null;
		}
		return new SpeechDiscernRequest(callback, String.valueOf(userId));
	}

	@Override
	public void speechDiscern(final LANGUAGE curr_lang_type, final TYPE bussiness_type, final String path,
			final DURATION expire, SpeechDiscernCallback callback) {
		final SpeechDiscernRequest holder = discernRequest(callback);
		if (holder == null)
			return;
		// The file is checked on the caller's thread, so a missing file fails synchronously and
		// reports the user id.
		if (!new File(path).isFile()) {
			callback.onSpeechDiscernFail(SpeechDiscernCallback.FILE_NOT_FOUND_EXCEPTION, "file not found: " + path, holder.fenberixId);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Runnable notifier;
				try {
					// An upload error becomes an IoFailureNotifier because UploadFailure is an
					// IOException; discernNotifier handles its own errors.
					notifier = discernNotifier(holder, curr_lang_type, bussiness_type, upload(path).getUrl(), expire);
				} catch (UploadFailure e) {
					notifier = new IoFailureNotifier(holder, e);
				}
				mainHandler.post(notifier);
			}
		});
	}

	@Override
	public void speechDiscernByUrl(final LANGUAGE curr_lang_type, final TYPE bussiness_type, final String url,
			final DURATION expire, SpeechDiscernCallback callback) {
		final SpeechDiscernRequest holder = discernRequest(callback);
		if (holder != null)
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Without a local file, the work goes straight to discern.
					mainHandler.post(discernNotifier(holder, curr_lang_type, bussiness_type, url, expire));
				}
			});
	}

	/** Sends a room text message; the server's TextMessageResp comes to onResp on the main thread. */
	private void sendRoomText(String text, String expand, final SignalListener onResp) {
		// YayaRTV delivers the server's answer on its reader thread, and it is reposted so onResp
		// runs on the main thread. When the message is not sent, only a warning is logged and
		// onResp is not called.
		if (!YayaRTV.getInstance().sendTextMessage(text, expand, new SignalListener() {
			@Override
			public void onSignal(final TlvSignal signal) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onResp.onSignal(signal);
					}
				});
			}
		}))
			MLog.w(TAG, "not connected: message not sent");
	}

	/**
	 * Builds the expand that kindOf and the get*Message methods read back, e.g. kind "voice",
	 * duration 3500 and the url; org.json's put drops a key whose value is null, so a null
	 * fenberixId leaves out "to".
	 */
	private static String voiceExpand(String kind, String fenberixId, long duration, String voiceUrl) {
		try {
			return new JSONObject().put("kind", kind).put("to", fenberixId).put("duration", duration)
					.put("url", voiceUrl).toString();
		} catch (JSONException e) {
			// Rethrown unchecked so the method needs no throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void sendTextMessage(final String text, String expand, final SendTextMessageCallBack callback) {
		// Only a null text is refused; an empty text is sent. expand goes out untouched, so a
		// caller-supplied kind of voice or rich makes receivers read the message as that kind.
		if (text == null) {
			callback.onSendTextMessage(new SendTextMessageResp(SendTextMessageCallBack.RESULT_TEXT_NULL, "text is null", null));
			return;
		}
		sendRoomText(text, expand, new SignalListener() {
			@Override
			public void onSignal(TlvSignal signal) {
				TextMessageResp resp = (TextMessageResp) signal;
				callback.onSendTextMessage(new SendTextMessageResp(resp.getResult(), resp.getMsg(), text));
			}
		});
	}

	@Override
	public void sendRichMessage(String fenberixId, final String text, long duration, final String voiceUrl,
			final SendRichMessageCallBack callback) {
		// The url is checked first, so when both are empty the answer is RESULT_URL_NULL. Either
		// refusal is answered synchronously on the caller's thread.
		if (voiceUrl == null || voiceUrl.isEmpty()) {
			callback.onSendRichMessage(new SendRichMessageResp(SendRichMessageCallBack.RESULT_URL_NULL, "voice url is empty", text, voiceUrl));
		} else if (text == null || text.isEmpty()) {
			callback.onSendRichMessage(new SendRichMessageResp(SendRichMessageCallBack.RESULT_TEXT_NULL, "text is empty", text, voiceUrl));
		} else {
			sendRoomText(text, voiceExpand(KIND_RICH, fenberixId, duration, voiceUrl), new SignalListener() {
				@Override
				public void onSignal(TlvSignal signal) {
					TextMessageResp resp = (TextMessageResp) signal;
					callback.onSendRichMessage(new SendRichMessageResp(resp.getResult(), resp.getMsg(), text, voiceUrl));
				}
			});
		}
	}

	@Override
	public void sendVoiceMessage(String fenberixId, long duration, final String voiceUrl,
			final SendVoiceMessageCallBack callback) {
		if (voiceUrl == null || voiceUrl.isEmpty()) {
			callback.onSendVoiceMessage(new SendVoiceMessageResp(SendVoiceMessageCallBack.RESULT_URL_NULL, "voice url is empty", voiceUrl));
		} else {
			// A voice message carries its url both as the text and in the expand.
			sendRoomText(voiceUrl, voiceExpand(KIND_VOICE, fenberixId, duration, voiceUrl), new SignalListener() {
				@Override
				public void onSignal(TlvSignal signal) {
					TextMessageResp resp = (TextMessageResp) signal;
					callback.onSendVoiceMessage(new SendVoiceMessageResp(resp.getResult(), resp.getMsg(), voiceUrl));
				}
			});
		}
	}

	private static long myId() {
		Long userId = YayaRTV.getInstance().getUserId();
		// 0 stands for no login because the message types take a primitive id.
		return userId == null ? 0 : userId;
	}

	@Override
	public void uploadAndSendVoiceMessage(final String xmlVoicePath, final long duration,
			final UploadAndSendVoiceMessageCallBack callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String url = upload(xmlVoicePath).getUrl();
					// sent from this worker, not the main thread; the outcome reaches callback on the main thread
					sendVoiceMessage(null, duration, url, new SendVoiceMessageCallBack() {
						@Override
						public void onSendVoiceMessage(final SendVoiceMessageResp resp) {
							// This post covers both paths. An empty uploaded url gets
							// RESULT_URL_NULL synchronously on this worker, while a sent message's
							// answer already arrives on the main thread and is posted once more.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (resp.getResult() == SendVoiceMessageCallBack.RESULT_SUCCESS)
										callback.onSendSuccess(new VoiceMessage(myId(), duration, url));
									else
										callback.onSendFail(resp.getMsg());
								}
							});
						}
					});
				} catch (final UploadFailure e) {
					// Only the message reaches the callback; the upload's code is not passed on.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSendFail(e.getMessage());
						}
					});
				}
			}
		});
	}

	/** Uploads the voice, discerns its text and sends both as one message. */
	@Override
	public void uploadAndSendRichMessage(final String xmlVoicePath, final long duration,
			final UploadAndSendRichMessageCallBack callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String url = upload(xmlVoicePath).getUrl();
					// A non-zero discern result fails here with the server's msg. A null or empty
					// discerned text passes here, is then refused by sendRichMessage with
					// RESULT_TEXT_NULL, and ends in onSendFail.
					final String text = discernText(url);
					// sent from this worker, not the main thread; the outcome reaches callback on the main thread
					sendRichMessage(null, text, duration, url, new SendRichMessageCallBack() {
						@Override
						public void onSendRichMessage(final SendRichMessageResp resp) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (resp.getResult() == SendRichMessageCallBack.RESULT_SUCCESS)
										callback.onSendSuccess(new RichMessage(myId(), text, duration, url));
									else
										callback.onSendFail(resp.getMsg());
								}
							});
						}
					});
				} catch (final IOException | JSONException e) {
					// IOException covers UploadFailure as well as discern failures.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSendFail(e.getMessage());
						}
					});
				}
			}
		});
	}
}
