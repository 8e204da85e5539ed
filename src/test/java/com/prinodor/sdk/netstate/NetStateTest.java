/*
 * Tests NetStateCollector, which samples connection details (server IP, network, operator, time)
 * and batches them into Base64-encoded JSON reports that it posts over HTTP. The tests reach its
 * fields pendingInfos, pendingReports, nextUploadTime and config by reflection. They cover saving
 * unsent samples at shutdown, building a report from ten samples, and re-posting a refused report.
 * A last test checks VolumeHelper's mapping of levels to a share of the maximum volume.
 */
package com.prinodor.sdk.netstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;

import com.pelnono.bgame.Host;
import com.pelnono.bgame.MainActivity;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.config.ServerConfig;
import com.prinodor.sdk.util.VolumeHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetStateTest {

	@Test
	public void aConnectionIsSampledAndShutdownKeepsTheSampleForTheNextRun() throws Exception {
		MainActivity activity = Host.start();
		NetStateCollector collector = ReflectionHelpers.getField(YayaRTV.getInstance(), "collector");
		// Connecting at start produces exactly one sample, which is still pending when shutdown
		// runs.
		Host.await(() -> ReflectionHelpers.<List<?>>getField(collector, "pendingInfos").size() == 1);
		activity.shutdown();
		SharedPreferences prefs = activity.getSharedPreferences("net_state", Context.MODE_PRIVATE);
		// Shutdown saves the unsent report under "not_upload" in the "net_state" preferences as
		// Base64 of UTF-8 JSON.
		JSONObject report = new JSONObject(new String(Base64.getDecoder().decode(prefs.getString("not_upload", "")), StandardCharsets.UTF_8));
		JSONObject sample = report.getJSONArray("netInfos").getJSONObject(0);
		assertEquals("127.0.0.1", sample.getString("serverIp"));
		assertEquals("android", report.getString("platform"));
		assertTrue(sample.getString("network") + sample.getString("ip"), sample.has("operator") && sample.getLong("dataTime") > 0);

		// A new collector takes the saved report and leaves the key set to "" rather than removing
		// it.
		new NetStateCollector(activity, "app", ServerConfig.load(activity));
		assertEquals("", prefs.getString("not_upload", null));
	}

	@Test
	public void tenSamplesMakeAReportAndARefusedOneIsPostedAgainOnTheNextAnswer() throws Exception {
		List<String> posted = new CopyOnWriteArrayList<>();
		// Port 0 makes the system pick a free port, which the config below is pointed at.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/netstate", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			try {
				Thread.sleep(200); // a slow server
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The first post gets "1", which the collector treats as refused and keeps queued;
			// every later post gets "0".
			byte[] answer = (posted.size() == 1 ? "1" : "0").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		MainActivity activity = Host.start();
		NetStateCollector collector = ReflectionHelpers.getField(YayaRTV.getInstance(), "collector");
		Host.await(() -> ReflectionHelpers.<List<?>>getField(collector, "pendingInfos").size() == 1);
		// Clearing the connection sample leaves the report with exactly the ten samples recorded
		// below.
		ReflectionHelpers.<List<?>>getField(collector, "pendingInfos").clear();
		String settings = "voice.host=127.0.0.1\nvoice.port=1\nhttp.port=" + server.getAddress().getPort();
		// The replaced config sends reports to this server's port on 127.0.0.1.
		ReflectionHelpers.setField(collector, "config", new ServerConfig(new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8))));
		for (int i = 0; i < 10; i++) {
			ReflectionHelpers.setField(collector, "nextUploadTime", 0L); // three minutes have passed
			collector.recordSample("10.0.0.1", i);
			// Each pass records one sample with elapsed time i; the tenth makes a report, and its
			// refusal leaves it in pendingReports.
			collector.recordSample("10.0.0.2", 99); // within three minutes: no sample
		}
		Host.await(() -> ReflectionHelpers.<List<?>>getField(collector, "pendingReports").size() == 1);
		activity.YaYaLoginBinding("uid=71#@#nickName=Ny#@#roomId=71"); // its answer retries the queued report
		Host.await(() -> posted.size() == 2);
		// The retried body matches the first post byte for byte, so the refused report is re-sent
		// unchanged.
		assertEquals(posted.get(0), posted.get(1));
		JSONObject report = new JSONObject(new String(Base64.getDecoder().decode(posted.get(0)), StandardCharsets.UTF_8));
		assertEquals(10, report.getJSONArray("netInfos").length());
		assertEquals(9, report.getJSONArray("netInfos").getJSONObject(9).getInt("elapsedTime"));
		assertEquals("10.0.0.1", report.getJSONArray("netInfos").getJSONObject(9).getString("serverIp"));
		// deviceId is the device's ANDROID_ID setting.
		assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), report.getString("deviceId"));

		// answers that come quickly start retries that take turns: each queued body is posted once
		List<String> queued = ReflectionHelpers.getField(collector, "pendingReports");
		queued.addAll(Arrays.asList("r1", "r2"));
		// These calls come while the server's 200 ms delay keeps posts in flight. The result must
		// show r1 then r2, each posted exactly once.
		for (int i = 0; i < 3; i++)
			collector.recordSample("10.0.0.3", 1);
		Host.await(queued::isEmpty);
		assertEquals(Arrays.asList("r1", "r2"), posted.subList(2, posted.size()));
		activity.shutdown();
		server.stop(0);
	}

	@Test
	public void volumeLevelsMapToAShareOfTheMaximum() {
		Context context = RuntimeEnvironment.getApplication();
		int max = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		VolumeHelper.setVolume(context, 5);
		assertEquals((int) (max * 0.68f), VolumeHelper.getVolume(context));
		VolumeHelper.setVolume(context, 11);
		assertEquals(max, VolumeHelper.getVolume(context));
		VolumeHelper.setVolume(context, -1);
		assertEquals(0, VolumeHelper.getVolume(context));
	}
}
