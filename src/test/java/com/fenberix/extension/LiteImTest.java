/*
 * Robolectric tests that drive the LiteIm extension end to end in three ways: through
 * MainActivity's text-command calls, through the YayaLiteIM API with callback objects, and through
 * the notifier classes directly. One dynamic proxy implements all six callback interfaces and
 * appends each call's method name and arguments to a list, which next() drains in arrival order.
 * Messages meant for the host side are read back from Host by name with awaitUnity. A RoomClient
 * logs in as a second room member to receive what this client sends.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.pelnono.bgame.Host;
import com.pelnono.bgame.MainActivity;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.config.ServerConfig;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.RoomClient;

@RunWith(RobolectricTestRunner.class)
public class LiteImTest {

	/**
	 * Prefix of every message name looked up through Host.message; awaitUnity appends the callback
	 * name to it.
	 */
	private static final String AUDIO = "Launcher.OnCommanded name=AudioIM.";
	/**
	 * A copy-on-write list lets callbacks record from any thread while the test thread reads and
	 * removes entries.
	 */
	private final List<Object[]> calls = new CopyOnWriteArrayList<>();
	/**
	 * Records every call as {method name, argument array}, whichever interface it comes through,
	 * so one list holds all callbacks in the order they arrive.
	 */
	private final Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
			LiteIm.UploadVoiceMessageCallback.class, LiteIm.SpeechDiscernCallback.class,
			LiteIm.SendVoiceMessageCallBack.class, LiteIm.SendRichMessageCallBack.class,
			LiteIm.UploadAndSendVoiceMessageCallBack.class, LiteIm.UploadAndSendRichMessageCallBack.class},
			(proxy, method, args) -> calls.add(new Object[] {method.getName(), args}));

	/** Waits for the next callback the recorder gets and returns its arguments. */
	private Object[] next(String name) throws Exception {
		// Waits through Host.await until a call is recorded, then removes the oldest one, so tests
		// must assert callbacks in the order they arrive.
		Host.await(() -> !calls.isEmpty());
		Object[] call = calls.remove(0);
		// A callback with another name fails the test here instead of being skipped.
		assertEquals(name, call[0]);
		return (Object[]) call[1];
	}

	private static String awaitUnity(String name) throws Exception {
		Host.await(() -> Host.message(AUDIO + name) != null);
		return Host.message(AUDIO + name).substring(AUDIO.length() + name.length() + 3);
	}

	/**
	 * Sends the uid, a fixed nickname and the room joined by "#@#", then waits until YayaRTV
	 * reports a user id.
	 */
	private static MainActivity login(String uid, String room) throws Exception {
		MainActivity activity = Host.start();
		activity.YaYaLoginBinding("uid=" + uid + "#@#nickName=N#@#roomId=" + room);
		Host.await(() -> YayaRTV.getInstance().getUserId() != null);
		return activity;
	}

	@Test
	public void roomMessagesOfEachKindReachTheOtherMember() throws Exception {
		MainActivity activity = Host.start();
		activity.YaYaSendTextMessage("early", "{}");
		assertEquals("early\u007fnot in a room", awaitUnity("OnSendTextFailMessage"));
		activity.YaYaLoginBinding("uid=701#@#nickName=N#@#roomId=71");
		Host.await(() -> YayaRTV.getInstance().getUserId() != null);
		ServerConfig config = ServerConfig.load(activity);
		// A second member on the same voice host and port joins room 71; its first received item
		// is taken and dropped, so the later polls see only the room messages.
		RoomClient other = new RoomClient(config.getHost(), config.getPort());
		other.login("702", "71");
		other.received.take();

		YayaLiteIM im = YayaLiteIM.getInstance();
		// A text, a voice and a rich message are sent in that order; the member's three polls
		// below rely on the server relaying them in the same order.
		activity.YaYaSendTextMessage("hello", "{\"k\":1}");
		im.sendVoiceMessage("702", 1500, "http://v/1", (LiteIm.SendVoiceMessageCallBack) recorder);
		im.sendRichMessage("702", "hi", 900, "http://v/2", (LiteIm.SendRichMessageCallBack) recorder);
		// Result 0 marks success, and the voice callback is expected before the rich one.
		assertEquals(0, ((com.fenberix.extension.model.SendVoiceMessageResp) next("onSendVoiceMessage")[0]).getResult());
		assertEquals(0, ((com.fenberix.extension.model.SendRichMessageResp) next("onSendRichMessage")[0]).getResult());
		TextMessageNotify text = (TextMessageNotify) other.received.poll(5, TimeUnit.SECONDS);
		TextMessageNotify voice = (TextMessageNotify) other.received.poll(5, TimeUnit.SECONDS);
		TextMessageNotify rich = (TextMessageNotify) other.received.poll(5, TimeUnit.SECONDS);
		// Voice and rich messages also arrive as TextMessageNotify; the getters tell the kinds
		// apart and return null for the mismatched kinds checked here.
		assertEquals("hello", im.getTextMessage(text).getText());
		assertEquals("{\"k\":1}", im.getTextMessage(text).getExpand());
		assertNull(im.getVoiceMessage(text));
		VoiceMessage v = im.getVoiceMessage(voice);
		assertEquals(1500, v.getDuration());
		assertEquals("http://v/1", v.getVoiceUrl());
		assertNull(im.getRichMessage(voice));
		assertNull(im.getTextMessage(voice));
		RichMessage r = im.getRichMessage(rich);
		// The rich message carries the sender's id, which is the id this client was given at
		// login.
		assertEquals("hi http://v/2 900 " + YayaRTV.getInstance().getUserId(),
				r.getText() + " " + r.getVoiceUrl() + " " + r.getDuration() + " " + r.getFenberixId());
		assertNull(im.getVoiceMessage(rich));
		// A successful send must not also raise the fail message for the same text.
		assertNull(Host.message(AUDIO + "OnSendTextFailMessage#@#hello"));

		// Bad input: empty rich text gives result -2 and a null voice URL gives -1, reported in
		// the order the calls were sent.
		im.sendRichMessage("702", "", 900, "http://v/2", (LiteIm.SendRichMessageCallBack) recorder);
		im.sendVoiceMessage("702", 1, null, (LiteIm.SendVoiceMessageCallBack) recorder);
		assertEquals(-2, ((com.fenberix.extension.model.SendRichMessageResp) next("onSendRichMessage")[0]).getResult());
		assertEquals(-1, ((com.fenberix.extension.model.SendVoiceMessageResp) next("onSendVoiceMessage")[0]).getResult());
		other.close();
		activity.shutdown();
	}

	@Test
	public void recordUploadDiscernAndPlayByUrl() throws Exception {
		MainActivity activity = login("711", "72");
		File file = new File(activity.getCacheDir(), "rec.amr");
		// A second start while a recording is running is refused.
		assertTrue(activity.YaYaStartVoiceRecord(file.getPath()));
		assertFalse(activity.YaYaStartVoiceRecord(file.getPath()));
		byte[] voice = Files.readAllBytes(Paths.get("src/test/resources/voice.amr"));
		// The recording file is overwritten with a known AMR sample so that upload and recognition
		// see fixed content; the main looper then advances 1.6 s of fake time before the stop.
		Files.write(file.toPath(), voice);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertTrue(activity.YaYaStopVoiceRecord());
		String[] finish = awaitUnity("OnRecordFinishMessage").split("\u007f");
		assertEquals("2", finish[0]);
		try (InputStream in = new URL(finish[1]).openStream()) {
			assertArrayEquals(voice, in.readAllBytes());
		}

		// With language 2 the expected answer repeats the URL twice and then names English speech
		// with the sample's size and CRC.
		activity.YaYaSetSpeechDiscernLanguage(2);
		activity.YaYaSpeechDiscernByUrl(finish[1]);
		assertEquals(finish[1] + "\u007f" + finish[1] + "\u007fEnglish speech, 2086 bytes, crc b5a337c1",
				awaitUnity("OnSpeechDiscernSuccess"));
		// Appending "0" gives a URL the server does not know, which is expected to fail with code
		// 3.
		activity.YaYaSpeechDiscernByUrl(finish[1] + "0");
		assertTrue(awaitUnity("OnSpeechDiscernFail").startsWith("3\u007funknown voice url\u007f"));

		// Playing the uploaded URL for 1.3 s of looper time must end with an empty complete
		// message and playing cleared.
		assertTrue(activity.YaYaStartPlayVoiceByUrl(finish[1]));
		Host.await(() -> YayaLiteIM.getInstance().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals("", awaitUnity("OnPlayCompleteMessage"));
		assertFalse(YayaLiteIM.getInstance().isPlaying());
		// An unknown URL fails with a message that contains 404; stopping a playback by hand
		// returns true and also clears playing.
		activity.YaYaStartPlayVoiceByUrl(finish[1] + "0");
		assertTrue(awaitUnity("OnPlayFailMessage").contains("404"));
		activity.YaYaStartPlayVoiceByUrl(finish[1]);
		Host.await(() -> YayaLiteIM.getInstance().isPlaying());
		assertTrue(activity.YaYaStopPlayVoice());
		assertFalse(YayaLiteIM.getInstance().isPlaying());

		// A recording started and stopped without any content written to the file is expected to
		// fail as empty.
		File empty = new File(activity.getCacheDir(), "empty.amr");
		activity.YaYaStartVoiceRecord(empty.getPath());
		activity.YaYaStopVoiceRecord();
		assertTrue(awaitUnity("OnRecordFailMessage").startsWith("record file is empty"));
		activity.shutdown();
	}

	@Test
	public void uploadDiscernAndUploadAndSendOutcomes() throws Exception {
		MainActivity activity = Host.start();
		YayaLiteIM im = YayaLiteIM.getInstance();
		LiteIm.SpeechDiscernCallback discern = (LiteIm.SpeechDiscernCallback) recorder;
		// With the host started but no login, discern by URL must fail with
		// YUNVAID_NULL_EXCEPTION; a fresh login follows after the shutdown.
		im.speechDiscernByUrl(LiteIm.LANGUAGE.Chinese, LiteIm.TYPE.SimplifiedChinese, "u", LiteIm.DURATION.OneDay, discern);
		assertEquals(LiteIm.SpeechDiscernCallback.YUNVAID_NULL_EXCEPTION, next("onSpeechDiscernFail")[0]);
		activity.shutdown();

		activity = login("721", "73");
		String sample = "src/test/resources/voice.amr";
		LiteIm.UploadVoiceMessageCallback upload = (LiteIm.UploadVoiceMessageCallback) recorder;
		// Upload outcomes in turn: a missing path, then an empty file, then the sample, whose
		// returned URL is kept and checked at the end.
		im.uploadVoiceMessage("no/such.amr", upload);
		assertEquals(LiteIm.UploadVoiceMessageCallback.FILE_NOT_FOUND_EXCEPTION, next("onUploadVoiceMessageFail")[0]);
		File empty = File.createTempFile("empty", ".amr");
		im.uploadVoiceMessage(empty.getPath(), upload);
		assertEquals(LiteIm.UploadVoiceMessageCallback.UPLOAD_FILE_FIALURE, next("onUploadVoiceMessageFail")[0]);
		im.uploadVoiceMessage(sample, upload);
		String url = ((UploadFileRespInfo) next("onUploadVoiceMessageSuccess")[0]).getUrl();

		// Discern from a local file: a missing path fails, and the sample with Cantonese is
		// answered as Cantonese speech of 2086 bytes.
		im.speechDiscern(LiteIm.LANGUAGE.Cantonese, LiteIm.TYPE.SimplifiedChinese, "no/such.amr", LiteIm.DURATION.OneDay, discern);
		assertEquals(LiteIm.SpeechDiscernCallback.FILE_NOT_FOUND_EXCEPTION, next("onSpeechDiscernFail")[0]);
		im.speechDiscern(LiteIm.LANGUAGE.Cantonese, LiteIm.TYPE.SimplifiedChinese, sample, LiteIm.DURATION.OneDay, discern);
		assertTrue(((SpeechDiscernResp) next("onSpeechDiscernSuccess")[0]).getContent().startsWith("Cantonese speech, 2086 bytes"));

		// Upload-and-send passes the duration through to the sent voice message; the rich
		// variant's text is expected to begin with "Chinese speech".
		im.uploadAndSendVoiceMessage(sample, 1200, (LiteIm.UploadAndSendVoiceMessageCallBack) recorder);
		assertEquals(1200, ((VoiceMessage) next("onSendSuccess")[0]).getDuration());
		im.uploadAndSendRichMessage(sample, 1200, (LiteIm.UploadAndSendRichMessageCallBack) recorder);
		assertTrue(((RichMessage) next("onSendSuccess")[0]).getText().startsWith("Chinese speech"));
		// An empty file makes upload-and-send fail with the text "empty file".
		im.uploadAndSendVoiceMessage(empty.getPath(), 1, (LiteIm.UploadAndSendVoiceMessageCallBack) recorder);
		assertEquals("empty file", next("onSendFail")[0]);
		assertTrue(url.startsWith("http://"));
		activity.shutdown();
	}

	@Test
	public void eachNotifierTellsItsCode() throws Exception {
		LiteIm.SpeechDiscernCallback discern = (LiteIm.SpeechDiscernCallback) recorder;
		// A discern request that holds the recorder and the id "9", which each failure notifier
		// passes on as its last argument.
		YayaLiteIM.SpeechDiscernRequest holder = new YayaLiteIM.SpeechDiscernRequest(discern, "9");
		// The notifiers run on the test thread, so their calls are recorded in this order. Bad
		// response maps to -4, null response to -3, and IOException to -2 with its message; a
		// non-zero result passes on its own code and message.
		new BadResponseNotifier(holder).run();
		new NullResponseNotifier(holder).run();
		new IoFailureNotifier(holder, new IOException("down")).run();
		new SpeechDiscernResultNotifier(holder, new SpeechDiscernResp(7, "busy", null, null)).run();
		SpeechDiscernResp ok = new SpeechDiscernResp(0, "ok", "u", "text");
		new SpeechDiscernResultNotifier(holder, ok).run();
		for (Object[] expected : new Object[][] {{-4, "bad response"}, {-3, "null response"}, {-2, "down"}, {7, "busy"}}) {
			Object[] args = next("onSpeechDiscernFail");
			assertArrayEquals(new Object[] {expected[0], expected[1], "9"}, args);
		}
		// A result of 0 reports success with the response object.
		assertEquals(ok, next("onSpeechDiscernSuccess")[0]);
	}
}
