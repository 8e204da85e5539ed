// Stand-in for WeChat's sign-in server (api.weixin.qq.com, not here): HTTPS on this machine's
// port 443, reached through a hosts file (-Djdk.net.hosts.file=stubs/hosts) and a trust store
// (-Djavax.net.ssl.trustStore=target/wx.p12, a self-signed certificate the build makes).
// /sns/oauth2/access_token takes a code the WeChat app stand-in issued (once) and
// /sns/oauth2/refresh_token a refresh token it issued; tokens are computed from the code.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {

	private static final Set<String> codes = ConcurrentHashMap.newKeySet();
	/** refresh token to the code it was issued for */
	private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private static final AtomicInteger counter = new AtomicInteger();
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException e) {
			System.out.println("sign-in server: already running (" + e.getMessage() + ")");
			return;
		}
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/sns/oauth2/", exchange -> {
			Map<String, String> query = VoiceServer.query(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			byte[] answer = answer(path.endsWith("/access_token") ? query.get("code") : null,
					path.endsWith("/refresh_token") ? query.get("refresh_token") : null).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		started = true;
	}

	/** A new one-time authorization code, as WeChat gives an app the user let in. */
	public static String issueCode() {
		String code = "code" + counter.incrementAndGet() + "-" + System.nanoTime() % 100000;
		codes.add(code);
		return code;
	}

	static String answer(String code, String refreshToken) {
		try {
			if (code != null && !codes.remove(code))
				return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code").toString();
			if (code == null) {
				code = refreshToken == null ? null : refreshTokens.get(refreshToken);
				if (code == null)
					return new JSONObject().put("errcode", 40030).put("errmsg", "invalid refresh_token").toString();
			}
			String refresh = "rt-" + hash("refresh " + code);
			refreshTokens.put(refresh, code);
			return new JSONObject().put("access_token", "at-" + hash("access " + code + " " + counter.incrementAndGet()))
					.put("expires_in", 7200).put("refresh_token", refresh)
					.put("openid", "o" + hash("openid " + code).substring(0, 16)).put("scope", "snsapi_userinfo").toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hash(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
	}
}
