/*
 * Tests the voice SDK core: login, logout and shutdown through MainActivity's commands, the
 * message filter on incoming text notifications, and the TLV signal encoding. The filter test
 * records listener callbacks through a dynamic proxy and injects notifications straight into
 * SignalDispatcher. The round-trip test fills every signal kind in Signals.KINDS through its
 * setters with sample values, encodes it, reads it back and compares every getter.
 */
package com.prinodor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.pelnono.bgame.Host;
import com.pelnono.bgame.MainActivity;
import com.prinodor.sdk.signal.dispatch.SignalDispatcher;
import com.prinodor.sdk.tlv.protocol.message.Signals;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.u3d.YaYaAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.UnityHost;
import yaya.tlv.signal.TlvSignal;

@RunWith(RobolectricTestRunner.class)
public class VoiceCoreTest {

	@Test
	public void loginBindingLogoutAndShutdown() throws Exception {
		MainActivity activity = Host.start();
		// a login without uid is refused: the game gets the server's message, and no room playback starts
		activity.YaYaLoginBinding("nickName=Cy#@#roomId=61");
		Host.await(() -> Host.message("Launcher.OnCommanded name=AudioIM.OnLoginSuccess") != null);
		assertTrue(Host.message("Launcher.OnCommanded name=AudioIM.OnLoginSuccess").endsWith("\u007fmissing uid"));
		assertNull(ReflectionHelpers.getField(YayaRTV.getInstance(), "playManager"));

		activity.YaYaLoginBinding("uid=601#@#nickName=Bo#@#roomId=61");
		Host.await(() -> Host.message("Launcher.OnCommanded name=AudioIM.OnLoginSuccess").endsWith("login ok"));
		String first = Host.message("Launcher.OnCommanded name=AudioIM.OnLoginSuccess");
		assertEquals("0\u007flogin ok", first.substring(first.indexOf('\u007f') + 1));
		activity.YaYaLoginBinding("uid=602#@#nickName=Al#@#roomId=61");
		// Host.message returns the newest matching answer, so a value that differs from first
		// proves the second binding, with uid 602, was answered.
		Host.await(() -> !first.equals(Host.message("Launcher.OnCommanded name=AudioIM.OnLoginSuccess")));
		activity.YaYaLogout();
		Host.await(() -> Host.message("Launcher.OnCommanded name=AudioIM.OnLogout") != null);

		activity.shutdown();
		// Shutdown must end all four named worker threads; the wait fails after ten seconds if any
		// of them is still alive.
		Host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
				t -> t.getName().matches("YayaRTVReader|AudioPlayThread|SpeakerThread|CodecThread")));
	}

	@Test
	public void theFilterDropsWhatItReturnsTrueFor() throws Exception {
		UnityHost.startDevice();
		List<String> texts = new CopyOnWriteArrayList<>();
		VideoTroopsRespondListener listener = (VideoTroopsRespondListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {VideoTroopsRespondListener.class}, (proxy, method, args) -> {
					texts.add(method.getName().equals("onTextMessageNotify") ? ((TextMessageNotify) args[0]).getText() : method.getName());
					return null;
				});
		YayaRTV rtv = YayaRTV.getInstance();
		rtv.init(Robolectric.setupActivity(Activity.class), "app", listener, RTV.Env.Product, RTV.Mode.Leader);
		// The filter is set only after initComplete, so the size checks below count only
		// initComplete plus the notifications that got through.
		Host.await(() -> texts.contains("initComplete"));
		rtv.setMessageFilter(new MessageFilter() {
			public boolean filterTextMsg(Long id, String message, String extra) {
				return message.equals("drop");
			}

			public boolean filterVoiceMsg(Long id, String message) {
				return true;
			}
		});
		// The filter returns true for "drop", so the first "drop" never reaches the listener and
		// only "keep" does: size 2.
		notify("drop");
		notify("keep");
		Host.await(() -> texts.size() == 2);
		// SetMessageFilter replaces the custom filter, after which the same "drop" text is
		// delivered and the list reaches 3 entries.
		YaYaAudio.getInstance().SetMessageFilter();
		notify("drop");
		Host.await(() -> texts.size() == 3);
		assertEquals(Arrays.asList("initComplete", "keep", "drop"), texts);
		rtv.destroy();
	}

	private static void notify(String text) {
		TextMessageNotify notify = new TextMessageNotify();
		notify.setText(text);
		// Dispatching directly stands in for a notification read from the server, so no socket is
		// involved.
		SignalDispatcher.getInstance().dispatch(notify);
	}

	@Test
	public void everySignalKindRoundTrips() throws Exception {
		for (int type : Signals.KINDS.keySet()) {
			// Every kind needs a public no-argument constructor.
			TlvSignal signal = Signals.KINDS.get(type).getConstructor().newInstance();
			for (Method setter : signal.getClass().getMethods())
				if (setter.getName().startsWith("set"))
					setter.invoke(signal, sample(setter.getParameterTypes()[0]));
			// TlvSignal.read uses the KINDS map to pick the class from the type it reads.
			TlvSignal back = TlvSignal.read(new DataInputStream(new ByteArrayInputStream(signal.encode())), Signals.KINDS);
			assertSame(signal.getClass(), back.getClass());
			for (Method getter : signal.getClass().getMethods())
				if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && getter.getName() != "getClass") {
					Object value = getter.invoke(back);
					// Byte arrays are compared by content, because equals on arrays only tests
					// identity.
					if (value instanceof byte[])
						assertArrayEquals((byte[]) getter.invoke(signal), (byte[]) value);
					else
						assertEquals(getter.toString(), getter.invoke(signal), value);
				}
		}
		assertNull(new TextMessageNotify().getText());
		assertEquals(0, new TextMessageNotify().getFenberixId());
		try {
			// The first four bytes give type 99, which is not in KINDS, so reading must throw
			// IOException.
			TlvSignal.read(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 99, 0, 0, 0, 0})), Signals.KINDS);
			fail("unknown type read");
		} catch (IOException expected) {
		}
		// An encoded signal cut to 6 bytes must also throw, not yield a partial signal.
		byte[] cut = Arrays.copyOf(new TextMessageNotify().encode(), 6);
		try {
			TlvSignal.read(new DataInputStream(new ByteArrayInputStream(cut)), Signals.KINDS);
			fail("cut frame read");
		} catch (IOException expected) {
		}
	}

	/**
	 * Each value tests one part of the encoding: a non-ASCII character for string encoding, 1L <<
	 * 40 for the upper bits of a long, -3 for sign, and 0 and -1 bytes inside an array. Any other
	 * parameter type gets the byte array.
	 */
	private static Object sample(Class<?> type) {
		if (type == String.class)
			return "v\u00e9";
		if (type == long.class)
			return 1L << 40;
		if (type == int.class)
			return -3;
		if (type == byte.class)
			return (byte) 2;
		return new byte[] {1, 0, -1};
	}
}
