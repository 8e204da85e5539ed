/*
 * Keeps one TCP connection to the voice server, read on a thread that decodes TlvSignals and hands
 * each one to SignalDispatcher, where init has registered handlers for login, logout and
 * text-message signals. Requests are written to the same socket from the caller's thread through
 * send, and each answer is timed for NetStateCollector from a stamp taken at send time. The
 * expected order is init, then waiting for initComplete, then loginBinding. A successful login
 * stores userId, which YayaLiteIM reads, and starts room voice playback. destroy undoes all of it,
 * and closing the socket ends the reader.
 */
package com.prinodor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prinodor.sdk.audio.pipeline.PlayManager;
import com.prinodor.sdk.config.ServerConfig;
import com.prinodor.sdk.netstate.NetStateCollector;
import com.prinodor.sdk.signal.SignalListener;
import com.prinodor.sdk.signal.dispatch.SignalDispatcher;
import com.prinodor.sdk.tlv.protocol.message.LoginReq;
import com.prinodor.sdk.tlv.protocol.message.LoginResp;
import com.prinodor.sdk.tlv.protocol.message.LogoutReq;
import com.prinodor.sdk.tlv.protocol.message.LogoutResp;
import com.prinodor.sdk.tlv.protocol.message.Signals;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.TextMessageReq;
import com.prinodor.sdk.tlv.protocol.message.TextMessageResp;
import com.prinodor.sdk.voice.VoiceListener;
import com.prinodor.sdk.voice.VoicePlayManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import yaya.tlv.signal.TlvSignal;

/**
 * The real-time voice SDK: one connection to the voice server, login binding into a room, room
 * text and room voice playback. Every listener callback runs on the main thread.
 */
public class YayaRTV {

	private static final String TAG = "YayaRTV";
	/** AMR-NB mode of the room's voice: 7 is 12.2 kbit/s. */
	public static final int AMR_MODE = 7;

	private static final YayaRTV instance = new YayaRTV();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Answers to text requests are matched first in, first out: after sending A then B, the first
	 * TextMessageResp goes to A's callback, so the server must answer in send order.
	 */
	private final Queue<SignalListener> textCallbacks = new ConcurrentLinkedQueue<SignalListener>();
	private Context context;
	private VideoTroopsRespondListener listener;
	private RTV.Mode mode;
	private MessageFilter filter;
	private NetStateCollector collector;
	/**
	 * Volatile because the reader thread writes socket, out and serverIp while other threads read
	 * them.
	 */
	private volatile Socket socket;
	private volatile OutputStream out;
	private Thread reader;
	/**
	 * Written on the main thread by the login and logout handlers and read from any thread,
	 * including YayaLiteIM's workers.
	 */
	private volatile Long userId;
	private volatile String serverIp;
	private volatile long loginSentAt;
	private volatile long logoutSentAt;
	private VoicePlayManager playManager;

	public static YayaRTV getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	/** The logged-in user's id, null without a login binding. */
	public Long getUserId() {
		return userId;
	}

	/**
	 * listener must be non-null; it receives every callback.
	 */
	public void init(Activity activity, String appId, VideoTroopsRespondListener listener, RTV.Env env, RTV.Mode mode) {
		this.context = activity;
		this.listener = listener;
		this.mode = mode;
		final ServerConfig config;
		try {
			// Without settings, init returns before registering handlers or starting the reader,
			// so initComplete never arrives.
			config = ServerConfig.load(activity);
		} catch (IOException e) {
			MLog.w(TAG, "no server settings: " + e);
			return;
		}
		collector = new NetStateCollector(activity, appId, config);
		SignalDispatcher dispatcher = SignalDispatcher.getInstance();
		// Handlers are registered before the reader starts, so every signal read finds its
		// handler.
		dispatcher.register(LoginResp.class, new SignalListener() {
			@Override
			public void onSignal(TlvSignal signal) {
				onLoginResp(signal);
			}
		});
		dispatcher.register(LogoutResp.class, new SignalListener() {
			@Override
			public void onSignal(TlvSignal signal) {
				onLogoutResp(signal);
			}
		});
		dispatcher.register(TextMessageResp.class, new SignalListener() {
			@Override
			public void onSignal(TlvSignal signal) {
				// Each answer removes the oldest waiting callback; an answer with none waiting is
				// dropped.
				SignalListener callback = textCallbacks.poll();
				if (callback != null)
					callback.onSignal(signal);
			}
		});
		dispatcher.register(TextMessageNotify.class, new SignalListener() {
			@Override
			public void onSignal(TlvSignal signal) {
				final TextMessageNotify notify = (TextMessageNotify) signal;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The filter is consulted on the main thread; a true result drops the
						// message.
						if (filter == null || !filter.filterTextMsg(notify.getFenberixId(), notify.getText(), notify.getExpand()))
							YayaRTV.this.listener.onTextMessageNotify(notify);
					}
				});
			}
		});
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead(config);
			}
		}, "YayaRTVReader");
		reader.start();
	}

	private void connectAndRead(ServerConfig config) {
		try {
			long start = System.nanoTime();
			// The connect blocks the reader thread, and its duration becomes the first network
			// sample.
			Socket connection = new Socket(config.getHost(), config.getPort());
			serverIp = connection.getInetAddress().getHostAddress();
			recordSample(start);
			// socket and out are set only after connecting; until then send fails with "not
			// connected".
			socket = connection;
			out = connection.getOutputStream();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.initComplete();
				}
			});
			DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			// The loop exits only through an IOException, such as the one closing the socket in
			// destroy raises.
			while (true) {
				SignalDispatcher.getInstance().dispatch(TlvSignal.read(in, Signals.KINDS));
			}
		} catch (IOException e) {
			MLog.d(TAG, "connection ended: " + e);
		}
	}

	/**
	 * Returns false when there is no connection yet or the write fails; the failure is only
	 * logged.
	 */
	private boolean send(TlvSignal signal) {
		try {
			if (out == null)
				throw new IOException("not connected");
			signal.write(out);
			return true;
		} catch (IOException e) {
			MLog.w(TAG, "send failed: " + e);
			return false;
		}
	}

	/** Samples the time from since (System.nanoTime), when a connection or request was sent, to now. */
	private void recordSample(long since) {
		// Converts nanoseconds to whole milliseconds, truncating: 2 700 000 ns is recorded as 2
		// ms.
		collector.recordSample(serverIp, (System.nanoTime() - since) / 1000000);
	}

	public void loginBinding(String json, String roomId) {
		LoginReq req = new LoginReq();
		req.setInfo(json);
		req.setTroopsId(roomId);
		// The mode travels as its ordinal byte, so Leader is sent as 0.
		req.setMode((byte) mode.ordinal());
		// Stamped before sending so the sample covers the full round trip; a second login before
		// the first answer overwrites the stamp.
		loginSentAt = System.nanoTime();
		send(req);
	}

	private void onLoginResp(TlvSignal signal) {
		final LoginResp resp = (LoginResp) signal;
		recordSample(loginSentAt);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only result 0 stores the user id and starts playback, but the listener hears of
				// every answer, refusals included.
				if (resp.getResult() == 0) {
					userId = resp.getUserId();
					startPlay();
				} else
					MLog.w(TAG, "login refused: " + resp.getResult() + " " + resp.getMsg());
				listener.onLoginResp(resp.getResult(), resp.getMsg(), resp.getUserId(), resp.getMode());
			}
		});
	}

	private void startPlay() {
		// Stopping first means a repeated login never leaves two play managers running.
		stopPlay();
		playManager = PlayManager.create(AMR_MODE);
		playManager.startListenAndPlay(new VoiceListener() {
			@Override
			public void onVoiceMessage(final long fenberixId, final String targetId, final String voiceBody) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (filter == null || !filter.filterVoiceMsg(fenberixId, voiceBody))
							listener.onRealTimeVoiceMessageNotify(voiceBody, fenberixId, targetId);
					}
				});
			}
		});
	}

	private void stopPlay() {
		if (playManager != null) {
			playManager.stopListenAndPlay();
			playManager.release();
			playManager = null;
		}
	}

	public void logout() {
		stopPlay();
		logoutSentAt = System.nanoTime();
		send(new LogoutReq());
	}

	private void onLogoutResp(TlvSignal signal) {
		final LogoutResp resp = (LogoutResp) signal;
		recordSample(logoutSentAt);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Any LogoutResp clears the login, whatever its content.
				userId = null;
				listener.onLogoutResp(resp.getUserId(), resp.getMsg());
			}
		});
	}

	public void setMessageFilter(MessageFilter filter) {
		this.filter = filter;
	}

	/**
	 * Sends a room text message; the server's TextMessageResp goes to callback, on the reader
	 * thread. Returns false when it could not be sent.
	 */
	public boolean sendTextMessage(String text, String expand, final SignalListener callback) {
		TextMessageReq req = new TextMessageReq();
		req.setText(text);
		req.setExpand(expand);
		final long sentAt = System.nanoTime();
		SignalListener answer = new SignalListener() {
			@Override
			public void onSignal(TlvSignal signal) {
				recordSample(sentAt);
				callback.onSignal(signal);
			}
		};
		// Adding the callback and writing the request under one lock keeps the queue in the same
		// order as the socket writes, which the first-in, first-out matching relies on.
		synchronized (textCallbacks) {
			textCallbacks.add(answer);
			if (send(req))
				return true;
			// On a failed send the callback is removed, so the next answer does not go to a
			// request that never left.
			textCallbacks.remove(answer);
			return false;
		}
	}

	public void destroy() {
		// A logout is sent only while logged in.
		if (userId != null)
			logout();
		stopPlay();
		userId = null;
		SignalDispatcher dispatcher = SignalDispatcher.getInstance();
		dispatcher.unregister(LoginResp.class);
		dispatcher.unregister(LogoutResp.class);
		dispatcher.unregister(TextMessageResp.class);
		dispatcher.unregister(TextMessageNotify.class);
		try {
			// Closing the socket makes the reader's blocking read throw, which ends its loop; join
			// waits up to one second for it.
			if (socket != null)
				socket.close();
			if (reader != null)
				reader.join(1000);
		} catch (Exception e) {
			MLog.w(TAG, "close: " + e);
		}
		socket = null;
		out = null;
		// Callbacks of sends that were never answered are discarded.
		textCallbacks.clear();
		if (collector != null)
			collector.persistPendingReports();
	}
}
