// Stand-in for the voice server (a game's server, not here): a plain, small replacement.
// TCP, in TLV signals: login binding (gives each uid a user id and joins its room), room text
// relayed to the room's other members, room voice relayed the same way, logout.
// HTTP: POST /upload stores a voice file and answers its url, GET /voice/<n> serves it back,
// GET /discern?url=&lang= answers a text, POST /netstate takes a network-sample report.
// It cannot recognise speech: the discern text is computed from the stored file and the language.
// Ports come from src/main/assets/voice.properties. Run alone: java standin.VoiceServer
package standin;

import com.prinodor.sdk.tlv.protocol.message.LoginReq;
import com.prinodor.sdk.tlv.protocol.message.LoginResp;
import com.prinodor.sdk.tlv.protocol.message.LogoutReq;
import com.prinodor.sdk.tlv.protocol.message.LogoutResp;
import com.prinodor.sdk.tlv.protocol.message.Signals;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.TextMessageReq;
import com.prinodor.sdk.tlv.protocol.message.TextMessageResp;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import yaya.tlv.signal.TlvSignal;

public class VoiceServer {

	private static final Map<String, Long> userIds = new ConcurrentHashMap<>();
	private static final Map<Member, String> rooms = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private static boolean started;

	public static void main(String[] args) throws IOException {
		start();
	}

	/** Starts the server once in this JVM; a second call, or a server already on the ports, is left alone. */
	public static synchronized void start() throws IOException {
		if (started)
			return;
		Properties settings = settings();
		String host = settings.getProperty("voice.host");
		String http = "http://" + host + ":" + settings.getProperty("http.port");
		try {
			ServerSocket tcp = new ServerSocket(Integer.parseInt(settings.getProperty("voice.port")), 50, InetAddress.getByName(host));
			HttpServer web = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("http.port"))), 0);
			web.createContext("/", exchange -> serve(exchange, http));
			web.start();
			thread(() -> {
				while (true) {
					Socket socket = tcp.accept();
					thread(() -> new Member(socket).run());
				}
			});
		} catch (BindException e) {
			System.out.println("voice server: already running (" + e.getMessage() + ")");
		}
		started = true;
	}

	/** The app's own voice server settings (its assets). */
	public static Properties settings() throws IOException {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/assets/voice.properties")) {
			settings.load(in);
		}
		return settings;
	}

	interface Job {
		void run() throws Exception;
	}

	static void thread(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the connection or the server ended
			}
		}, "VoiceServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** One connected client. */
	static class Member {
		final Socket socket;
		final OutputStream out;
		long userId;

		Member(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void run() throws IOException {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			try {
				while (true)
					handle(TlvSignal.read(in, Signals.KINDS));
			} finally {
				rooms.remove(this);
				socket.close();
			}
		}

		void handle(TlvSignal signal) throws IOException {
			String room = rooms.get(this);
			if (signal instanceof LoginReq) {
				LoginReq req = (LoginReq) signal;
				LoginResp resp = new LoginResp();
				String uid = null;
				try {
					uid = new JSONObject(req.getInfo()).optString("uid");
				} catch (Exception e) {
					resp.setResult(2);
					resp.setMsg("bad login json");
				}
				if (uid != null && uid.isEmpty()) {
					resp.setResult(1);
					resp.setMsg("missing uid");
				} else if (uid != null) {
					userId = userIds.computeIfAbsent(uid, k -> 1000L + userIds.size());
					rooms.put(this, req.getTroopsId() == null ? "" : req.getTroopsId());
					resp.setMsg("login ok");
					resp.setUserId(userId);
					resp.setMode(req.getMode());
				}
				resp.write(out);
			} else if (signal.getClass() == TextMessageReq.class) {
				TextMessageReq req = (TextMessageReq) signal;
				TextMessageResp resp = new TextMessageResp();
				resp.setText(req.getText());
				resp.setExpand(req.getExpand());
				if (room == null) {
					resp.setResult(1);
					resp.setMsg("not in a room");
				} else if (req.getText() == null || req.getText().isEmpty()) {
					resp.setResult(1);
					resp.setMsg("empty text");
				} else {
					TextMessageNotify notify = new TextMessageNotify();
					notify.setFenberixId(userId);
					notify.setTroopsId(room);
					notify.setText(req.getText());
					notify.setExpand(req.getExpand());
					relay(room, notify);
					resp.setMsg("ok");
				}
				resp.write(out);
			} else if (signal instanceof VoiceMessageNotify && room != null) {
				VoiceMessageNotify notify = (VoiceMessageNotify) signal;
				notify.setFenberixId(userId);
				notify.setTroopsId(room);
				relay(room, notify);
			} else if (signal instanceof LogoutReq) {
				rooms.remove(this);
				LogoutResp resp = new LogoutResp();
				resp.setMsg("logout ok");
				resp.setUserId(userId);
				resp.write(out);
			}
		}

		void relay(String room, TlvSignal signal) {
			rooms.forEach((member, memberRoom) -> {
				if (member != this && room.equals(memberRoom)) {
					try {
						signal.write(member.out);
					} catch (IOException e) {
						rooms.remove(member);
					}
				}
			});
		}
	}

	private static void serve(HttpExchange exchange, String http) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer;
		int status = 200;
		if (path.equals("/upload")) {
			if (body.length == 0) {
				answer = json(1, "empty file", null, null);
			} else {
				String url = http + "/voice/" + (files.size() + 1);
				files.put(url, body);
				answer = json(0, "ok", url, null);
			}
		} else if (path.startsWith("/voice/")) {
			answer = files.get(http + path);
			if (answer == null) {
				status = 404;
				answer = "no such voice".getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.equals("/discern")) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String url = query.get("url");
			byte[] voice = url == null ? null : files.get(url);
			if (voice == null) {
				answer = json(3, "unknown voice url", url, null);
			} else {
				CRC32 crc = new CRC32();
				crc.update(voice);
				answer = json(0, "ok", url, query.get("lang") + " speech, " + voice.length + " bytes, crc "
						+ Long.toHexString(crc.getValue()));
			}
		} else if (path.equals("/netstate")) {
			answer = (acceptReport(body) ? "0" : "1").getBytes(StandardCharsets.UTF_8);
		} else {
			status = 404;
			answer = "not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** A report is well formed when it decodes to JSON with an app id and at least one sample. */
	static boolean acceptReport(byte[] body) {
		try {
			JSONObject report = new JSONObject(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8));
			boolean ok = !report.getString("appId").isEmpty() && report.getJSONArray("netInfos").length() > 0;
			System.out.println("voice server: report of " + report.getJSONArray("netInfos").length() + " samples");
			return ok;
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] json(int result, String msg, String url, String content) {
		try {
			return new JSONObject().put("result", result).put("msg", msg).put("url", url).put("content", content)
					.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new ConcurrentHashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return query;
	}
}
