/*
 * Exercises the plug-in's WeChat login and share commands end to end under Robolectric. Each test
 * starts MainActivity through Host, issues a command, makes WeChatApp answer the request it
 * queued, and reads the plug-in's reply from the messages UnityPlayer recorded. Replies are parsed
 * with FFAdapter.ContentToMap, so keys such as retCode, retMsg, account and token are checked just
 * as the plug-in sent them.
 */
package com.pelnono.bgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.galnenex.sdk.FFAdapter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

	/** Clears what Unity got, then waits for the answer to the named command. */
	private static Map<String, String> answerTo(String name, Runnable action) throws Exception {
		// Clearing first matters because Host.message returns the latest match: a reply left over
		// from an earlier command with the same name would otherwise satisfy the wait at once.
		UnityPlayer.messages.clear();
		action.run();
		// The receiver "Launcher" and the "#@#" delimiter are the ones Host.start passed to init,
		// so this prefix must change if those do.
		String prefix = "Launcher.OnCommanded name=" + name + "#@#";
		Host.await(() -> Host.message(prefix) != null);
		// Only the content after the prefix is parsed, for example "retCode=0#@#account=o...",
		// split on the delimiter set at init.
		return FFAdapter.getInstance().ContentToMap(Host.message(prefix).substring(prefix.length()));
	}

	@Test
	public void loginAutoLoginAndLogout() throws Exception {
		MainActivity activity = Host.start();
		// WeChatApp.takeRequest returns the queued request in text form; login asks for the
		// snsapi_userinfo scope.
		assertTrue(activity.login());
		assertEquals("auth scope=snsapi_userinfo", WeChatApp.takeRequest());
		// The expected "o" and "at-" prefixes match the openid and access_token forms that
		// SignInServer.answer builds.
		Map<String, String> login = answerTo("login", () -> WeChatApp.answer(0, null));
		assertEquals("0", login.get("retCode"));
		assertEquals("1", login.get("channelid"));
		assertTrue(login.get("account").startsWith("o") && login.get("token").startsWith("at-"));

		// Autologin must give the same account but a new token: SignInServer hashes only the code
		// into the openid, but adds its counter to the access token's hash.
		Map<String, String> auto = answerTo("autologin", activity::autologin);
		assertEquals("0", auto.get("retCode"));
		assertEquals(login.get("account"), auto.get("account"));
		assertNotEquals(login.get("token"), auto.get("token"));

		assertEquals("0", answerTo("logout", activity::logout).get("retCode"));
		// After logout, autologin answers with retCode 0 alone and no account, so the map prints
		// as "{retCode=0}".
		assertEquals("{retCode=0}", answerTo("autologin", activity::autologin).toString());
		activity.shutdown();
	}

	@Test
	public void loginFailures() throws Exception {
		MainActivity activity = Host.start();
		// Each failure case calls login again first, so there is a pending request for the answer
		// to reach.
		activity.login();
		assertEquals("-2", answerTo("login", () -> WeChatApp.answer(-2, null)).get("retCode"));
		activity.login();
		assertEquals("-4", answerTo("login", () -> WeChatApp.answer(-4, null)).get("retCode"));
		activity.login();
		// "no-such-code" was never issued, so SignInServer answers errcode 40029 "invalid code",
		// which arrives as retCode and retMsg.
		Map<String, String> unknown = answerTo("login", () -> WeChatApp.answer(0, "no-such-code"));
		assertEquals("40029", unknown.get("retCode"));
		assertEquals("invalid code", unknown.get("retMsg"));

		WeChatApp.uninstall();
		// With the app uninstalled, login returns false and still sends a reply, so the game
		// always gets an answer.
		assertEquals("-20", answerTo("login", () -> assertFalse(activity.login())).get("retCode"));
		assertFalse(activity.shareToSession("url=u#@#title=t#@#desc=d"));
		assertFalse(activity.shareGameResult("path=src/main/res/drawable/icon.png"));
		activity.shutdown();
	}

	@Test
	public void sharesGoToTheRightSceneAndTheirAnswersComeBack() throws Exception {
		// Session shares and invites go out with scene 0 and timeline shares with scene 1. An
		// image share has no title, so its request text shows title=null.
		MainActivity activity = Host.start();
		String page = "url=http://example.org/p#@#title=Join#@#desc=Play";
		assertTrue(activity.shareToSession(page));
		assertEquals("share scene=0 WXWebpageObject title=Join", WeChatApp.takeRequest());
		assertEquals("succeed", answerTo("shareToSession", () -> WeChatApp.answer(0, null)).get("retMsg"));
		assertTrue(activity.shareToTimeline(page));
		assertEquals("share scene=1 WXWebpageObject title=Join", WeChatApp.takeRequest());
		assertEquals("-2", answerTo("shareToTimeline", () -> WeChatApp.answer(-2, null)).get("retCode"));
		assertTrue(activity.inviteFriends(page));
		assertEquals("share scene=0 WXWebpageObject title=Join", WeChatApp.takeRequest());
		assertTrue(activity.shareGameResult("path=src/main/res/drawable/icon.png"));
		assertEquals("share scene=0 WXImageObject title=null", WeChatApp.takeRequest());
		assertEquals("0", answerTo("shareGameResult", () -> WeChatApp.answer(0, null)).get("retCode"));
		activity.shutdown();
	}

	@Test
	public void parseAccessTokenRules() throws Exception {
		MainActivity activity = Host.start();
		assertEquals("{errcode=40030, errmsg=bad}", sorted(MainActivity.parseAccessToken("{\"errcode\":40030,\"errmsg\":\"bad\"}")));
		assertEquals("{openid=o1, token=at1}", sorted(MainActivity.parseAccessToken(
				"{\"access_token\":\"at1\",\"expires_in\":7200,\"refresh_token\":\"rt1\",\"openid\":\"o1\",\"scope\":\"s\"}")));
		assertEquals("rt1", PreferenceManager.getDefaultSharedPreferences(activity).getString("refresh_token", ""));
		assertTrue(MainActivity.parseAccessToken("{\"access_token\":\"at2\"}").isEmpty());
		activity.shutdown();
	}

	private static String sorted(Map<String, String> map) {
		// A TreeMap orders the keys, so the string comparison does not depend on the order of the
		// returned map.
		return new java.util.TreeMap<>(map).toString();
	}
}
