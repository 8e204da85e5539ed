package com.prinodor.sdk.audio.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnono.bgame.Host;
import com.pelnono.bgame.MainActivity;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.config.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RoomClient;

@RunWith(RobolectricTestRunner.class)
public class RoomVoiceTest {

	@Test
	public void anotherMembersVoiceIsDecodedMixedAndPlayed() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		MainActivity activity = Host.start();
		activity.YaYaLoginBinding("uid=501#@#nickName=A#@#roomId=77");
		Host.await(() -> YayaRTV.getInstance().getUserId() != null);

		ServerConfig config = ServerConfig.load(activity);
		RoomClient other = new RoomClient(config.getHost(), config.getPort());
		other.login("502", "77");
		other.received.take();
		assertEquals(13, other.sendVoice("src/test/resources/voice.amr"));
		Host.await(() -> played.size() >= 13);

		int loud = 0;
		for (byte[] pcm : played) {
			assertEquals(1600, pcm.length);
			for (int i = 0; i < pcm.length; i += 2)
				loud = Math.max(loud, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		assertTrue("silence: " + loud, loud > 1000);

		activity.YaYaLogout();
		Host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches(
				"AudioPlayThread|SpeakerThread|CodecThread")));
		other.close();
		activity.shutdown();
	}
}
