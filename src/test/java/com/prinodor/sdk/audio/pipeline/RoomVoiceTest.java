/*
 * Tests room voice from network to speaker, then the pipeline parts on their own. A RoomClient
 * logs in as a second member of the same room and sends AMR packets, which the plug-in decodes,
 * mixes and writes to an AudioTrack; ShadowAudioTrack's listener captures what was written.
 * Separate tests check AudioMixer's clipping and static gain, AudioUser's frame queue,
 * PacketProcessTask's five-second session end, and CodecTask's separate decoder state for each
 * user.
 */
package com.prinodor.sdk.audio.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.pelnono.bgame.Host;
import com.pelnono.bgame.MainActivity;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.audio.buffer.AudioFrame;
import com.prinodor.sdk.audio.buffer.AudioUser;
import com.prinodor.sdk.audio.buffer.PcmFrame;
import com.prinodor.sdk.config.ServerConfig;
import com.prinodor.sdk.util.CodecUtils;
import com.prinodor.sdk.voice.codec.AmrDecoder;
import com.prinodor.sdk.voice.codec.AudioMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.RoomClient;

@RunWith(RobolectricTestRunner.class)
public class RoomVoiceTest {

	@Test
	public void anotherMembersVoiceIsDecodedMixedAndPlayed() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		// The listener is registered before start, so no written buffer is missed.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		MainActivity activity = Host.start();
		activity.YaYaLoginBinding("uid=501#@#nickName=A#@#roomId=77");
		// A non-null user id shows this device finished logging in before the other member joins
		// the room.
		Host.await(() -> YayaRTV.getInstance().getUserId() != null);

		ServerConfig config = ServerConfig.load(activity);
		RoomClient other = new RoomClient(config.getHost(), config.getPort());
		other.login("502", "77");
		// take() blocks until the server's first signal to the other client, so voice is sent only
		// after it is in the room.
		other.received.take();
		// The file holds 13 full packets of five 12.2 kbit/s frames after its 6-byte header, sent
		// 100 ms apart.
		assertEquals(13, other.sendVoice("src/test/resources/voice.amr"));
		Host.await(() -> played.size() >= 13);

		int loud = 0;
		for (byte[] pcm : played) {
			// 1600 bytes is 800 16-bit samples: five AMR-NB frames of 160 samples each, so each
			// write holds one packet.
			assertEquals(1600, pcm.length);
			for (int i = 0; i < pcm.length; i += 2)
				loud = Math.max(loud, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		// A peak above 1000 rules out buffers of zeros written when nothing was decoded.
		assertTrue("silence: " + loud, loud > 1000);

		// while it plays, a plugged headset turns the speakerphone off, an unplugged one on
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Idling the main looper delivers the broadcast to the receiver before the speakerphone is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(audio.isSpeakerphoneOn());
		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.isSpeakerphoneOn());

		activity.YaYaLogout();
		// Logout alone must stop the three playback threads; the reader thread is not part of this
		// check.
		Host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches(
				"AudioPlayThread|SpeakerThread|CodecThread")));
		other.close();
		activity.shutdown();
	}

	@Test
	public void mixClipsToTheLoudestSampleAndGainRecovers() {
		byte[] loud = {(byte) 0x20, (byte) 0x4e}; // 20000
		// Two samples of 20000 sum to 40000, above the 16-bit range, so the result clips to 32767.
		// The gain then drops to 32767/40000 and moves 1/32 of the way back toward 1.
		byte[] mixed = AudioMixer.mix(new byte[][] {loud, loud}, 2, 1.0, 2);
		assertEquals(Short.MAX_VALUE, (short) ((mixed[0] & 0xff) | (mixed[1] << 8)));
		double amp = 32767 / 40000.0;
		assertEquals(amp + (1 - amp) / 32, AudioMixer.gain, 1e-9);
		// With gain 0.5, 100 mixes to 50, and the gain then recovers 1/32 of its gap: 0.5 +
		// 0.5/32.
		byte[] quiet = AudioMixer.mix(new byte[][] {{100, 0}}, 1, 0.5, 2);
		assertEquals(50, quiet[0]);
		assertEquals(0.5 + 0.5 / 32, AudioMixer.gain, 1e-9);
		// A starting gain above 1 ends at exactly 1.0. AudioMixer.gain is static, so other tests
		// reset it.
		AudioMixer.mix(new byte[][] {{100, 0}}, 1, 2.0, 2);
		assertEquals(1.0, AudioMixer.gain, 0);
	}

	@Test
	public void aUserStaysReadyForOneEmptyTickThenIdles() {
		List<Long> submitted = new CopyOnWriteArrayList<>();
		AudioUser user = new AudioUser(5);
		AudioFrame frame = new AudioFrame();
		user.enqueue(frame, u -> submitted.add(u.getUserId()));
		assertTrue(user.advance());
		assertSame(frame, user.getCurrentFrame());
		assertTrue(user.advance());
		assertSame(frame, user.getCurrentFrame());
		assertFalse(user.advance());
		for (int i = 0; i < 15; i++)
			assertTrue(user.enqueue(new AudioFrame(), u -> submitted.add(u.getUserId())));
		assertFalse(user.enqueue(new AudioFrame(), u -> submitted.add(u.getUserId())));
		assertEquals(17, submitted.size());
		assertTrue(user.advance());
	}

	@Test
	public void aSessionEndsOnlyAfterFiveSecondsWithoutFrames() throws Exception {
		List<String> events = new CopyOnWriteArrayList<>();
		PacketProcessTask task = new PacketProcessTask(new SessionListener() {
			public void onSessionEnd(long userId) {
				events.add("end " + userId);
			}

			public void onSessionActive(long userId) {
				events.add("active " + userId);
			}
		}, new HashMap<>(), new LinkedBlockingQueue<>());
		Thread thread = new Thread(task);
		thread.start();
		new AudioUser(9).enqueue(new AudioFrame(), task.createSender());
		Thread.sleep(4500);
		assertFalse(events.contains("end 9"));
		Host.await(() -> events.contains("end 9"));
		assertTrue(task.pendingSessions.isEmpty());
		assertEquals("active 9", events.get(0));
		// stop() and then interrupt() end the worker thread, in case it is blocked waiting.
		task.stop();
		thread.interrupt();
	}

	@Test
	public void usersSpeakingInTurnKeepTheirOwnDecoderState() throws Exception {
		byte[] amr = Files.readAllBytes(Paths.get("src/test/resources/voice.amr"));
		LinkedBlockingQueue<AudioFrame[]> frames = new LinkedBlockingQueue<>();
		LinkedBlockingQueue<PcmFrame> pcm = new LinkedBlockingQueue<>();
		// openDecoder is called before any AmrDecoder is built.
		AmrDecoder.openDecoder();
		AmrDecoder[] alone = {new AmrDecoder(7), new AmrDecoder(7)};
		List<short[]> expected = new ArrayList<>();
		int packet = 5 * CodecUtils.getFrameLength(7); // as RoomClient sends them, after the 6-byte header
		for (int i = 0; i < 8; i++) { // users 0 and 1 take turns, one packet each
			AudioFrame frame = new AudioFrame();
			frame.userId = i % 2;
			// Packet i covers bytes 6 + packet*i up to 6 + packet*(i+1), so the eight packets run
			// in file order.
			frame.data = Arrays.copyOfRange(amr, 6 + packet * i, 6 + packet * (i + 1));
			expected.add(alone[i % 2].decode(frame.data));
			frames.add(new AudioFrame[] {frame});
		}
		// The static gain may have been left below 1 by the mix test; it must be 1 so CodecTask's
		// output equals the raw decode.
		AudioMixer.gain = 1.0;
		Thread thread = new Thread(new CodecTask(pcm, frames, 7));
		thread.start();
		for (short[] samples : expected)
			assertArrayEquals(samples, pcm.poll(5, TimeUnit.SECONDS).samples);
		thread.interrupt();
	}
}
