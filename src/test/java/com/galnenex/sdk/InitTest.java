package com.galnenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnono.bgame.Host;
import com.pelnono.bgame.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

	@Test
	public void initAnswersVoiceCompleteThenInitialized() throws Exception {
		MainActivity activity = Host.start();
		int complete = UnityPlayer.messages.indexOf("Launcher.OnCommanded name=AudioIM.OnInitComplete#@#");
		int initialized = UnityPlayer.messages.indexOf(Host.message("Launcher.OnInitialized"));
		assertTrue(UnityPlayer.messages.toString(), complete >= 0 && complete < initialized);
		Map<String, String> result = FFAdapter.getInstance().ContentToMap(Host.message("Launcher.OnInitialized").split(" ", 2)[1]);
		assertEquals("true", result.get("result"));
		// no channelmap.txt in the assets: the channel name passes through
		assertEquals("wx", result.get("ChannelName"));
		assertEquals("com.pelnono.bgame", result.get("BundleIdentifier"));
		activity.shutdown();
	}

	@Test
	public void contentRoundTripsWithTheDelimiterInitSets() throws Exception {
		MainActivity activity = Host.start();
		FFAdapter adapter = FFAdapter.getInstance();
		activity.shutdown();
		// the game's own delimiter, not a pattern, parses init's arguments and joins what Unity gets
		activity.init("|", "receiver=Game|x=1");
		Host.await(() -> Host.message("Game.OnInitialized result=true|") != null);
		Map<String, String> map = new LinkedHashMap<>();
		map.put("a", "1");
		map.put("b", "two");
		assertEquals("a=1|b=two", adapter.MapToContent(map));
		assertEquals(map, adapter.ContentToMap(adapter.MapToContent(map)));
		// items without "=", with an empty key or with two "=" are dropped; a repeated key keeps its first value
		assertEquals(map, adapter.ContentToMap("a=1|junk|=x|c=d=e|b=two|a=9"));
		activity.shutdown();
	}
}
