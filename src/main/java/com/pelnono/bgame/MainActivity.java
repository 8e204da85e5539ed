/*
 * Adds WeChat login and sharing for the Unity game on top of FFActivity, reporting outcomes to
 * Unity through FFAdapter.onCommanded as retCode/retMsg pairs. onCreate stores the activity in a
 * static field and registers the WeChat API. init picks the channel according to whether WeChat is
 * installed. login sends an auth request whose response OnLoginResponse exchanges for tokens over
 * HTTP, while autologin trades a stored refresh token instead. parseAccessToken saves each new
 * refresh token in shared preferences. The share methods record lastShareCommandName so that
 * OnShareResponse can report the result under that name.
 */
package com.pelnono.bgame;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galnenex.sdk.FFActivity;
import com.galnenex.sdk.FFAdapter;
import com.galnenex.sdk.HttpCallbackListener;
import com.galnenex.sdk.HttpUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FFActivity {

	public static final String TAG = "BGame";
	/**
	 * Static so the anonymous HTTP callbacks and the static helpers can reach the activity and its
	 * preferences; these are set in onCreate, so everything else depends on onCreate having run.
	 */
	public static MainActivity instance = null;
	public static IWXAPI wxApi = null;
	public static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	private static SharedPreferences sharedPreferences = null;
	/**
	 * Only the latest share's name is kept; a response that arrives after another share has
	 * started is reported under the newer name.
	 */
	private static String lastShareCommandName = "";
	/**
	 * Reported as channelid on a successful login; init sets "1" when WeChat is installed and "0"
	 * otherwise.
	 */
	private String channelId = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
		wxApi.registerApp(WECHAT_APP_ID);
	}

	@Override
	public boolean init(String delimit, String argContents) {
		
		// sdkInitComplete must be true before super.init, because the YaYaAudio callback there is
		// the only caller of OnInitComplete, which reports nothing without this flag.
		channelId = "1";
		channelName = "wx";
		
		if (!wxApi.isWXAppInstalled())
		{
			channelId = "0";
			channelName = "";
		}
		
		bundleIdentifier = this.getPackageName();
		sdkInitComplete = true;
		
		return super.init(delimit, argContents);
	}
	
	public boolean autologin() {
		
		String refreshToken = sharedPreferences.getString("refresh_token", "");
		
		// With no stored token, retCode=0 is reported with no account or token and no request is
		// made; logout leads here by removing the token.
		if (refreshToken.isEmpty()) {
			
			FFAdapter.getInstance().onCommanded("autologin", "retCode=0");
		}
		else {
			
			String refreshTokenUrl = MainActivity.getRefreshTokenUrl(refreshToken);
			
			HttpUtil.sendHttpRequest(refreshTokenUrl, new HttpCallbackListener() {
				
				@Override
				public void onFinish(String response) {

					Map<String, String> result = parseAccessToken(response);
					
					// Error fields take priority. A response with neither error nor token fields
					// gives an empty map and code -10, and a transport failure gives -11.
					if (result.containsKey("errcode") && result.containsKey("errmsg")) {
						
						instance.OnLoginFailed("autologin", Integer.parseInt(result.get("errcode")), result.get("errmsg"));
					}
					else if (result.containsKey("openid") && result.containsKey("token")) {
						
						instance.OnLoginSucceed("autologin", result.get("openid"), result.get("token"));
					}
					else {
						
						instance.OnLoginFailed("autologin", -10, "解析Token异常!");
					}
				}
				
				@Override
				public void onError(Exception e) {
					
					e.printStackTrace();
					
					instance.OnLoginFailed("autologin", -11, "刷新Token失败!");
				}
			});
		}

		return true;
	}
	
	public boolean login() {
		
		boolean isSucceed = true;
		
		// Fails at once with code -20 when WeChat is missing; otherwise the outcome is not known
		// here, and OnLoginResponse handles the SendAuth response.
		if (!wxApi.isWXAppInstalled()) {
			
			this.OnLoginFailed("login", -20, "您手机尚未安装微信，请安装后再登录");
			isSucceed = false;
		}
		else {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "login";
			wxApi.sendReq(req);
		}
		
		return isSucceed;
	}
	
	public boolean logout() {
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("refresh_token");
		// commit writes synchronously, so the token is gone before Unity hears of the logout.
		editor.commit();
		FFAdapter.getInstance().onCommanded("logout", "retCode=0");
		
		return true;
	}
	
	public boolean shareToSession(String argContents) {

		boolean isSucceed = true;
		
		// Returns false without notifying Unity when WeChat is missing, unlike login.
		if (!wxApi.isWXAppInstalled()) {
			isSucceed = false;
		}
		else {
			
			// Set before sending, so OnShareResponse reports under this command.
			lastShareCommandName = "shareToSession";

			Map<String, String> argMap = FFAdapter.getInstance().ContentToMap(argContents);
			
			shareWeb(argMap.get("url"), argMap.get("title"), argMap.get("desc"), true);
		}
		
		return isSucceed;
	}
	
	public boolean shareToTimeline(String argContents) {

		boolean isSucceed = true;
		
		if (!wxApi.isWXAppInstalled()) {
			isSucceed = false;
		}
		else {
			lastShareCommandName = "shareToTimeline";

			Map<String, String> argMap = FFAdapter.getInstance().ContentToMap(argContents);
			
			shareWeb(argMap.get("url"), argMap.get("title"), argMap.get("desc"),  false);
		}
		
		return isSucceed;
	}
	
	public boolean inviteFriends(String argContents) {
		
		boolean isSucceed = true;
		
		if (!wxApi.isWXAppInstalled()) {
			isSucceed = false;
		}
		else {
			lastShareCommandName = "inviteFriends";

			Map<String, String> argMap = FFAdapter.getInstance().ContentToMap(argContents);
			
			// Invites go out as a web page to a chat session, the same as shareToSession.
			shareWeb(argMap.get("url"), argMap.get("title"), argMap.get("desc"), true);
		}
	
		return isSucceed;
	}
	
	public boolean shareGameResult(String argContents) {
		
		boolean isSucceed = true;
		
		if (!wxApi.isWXAppInstalled()) {
			isSucceed = false;
		}
		else {
			lastShareCommandName = "shareGameResult";
			Map<String, String> argMap = FFAdapter.getInstance().ContentToMap(argContents);
			// Expects a local image file path under the key "path".
			shareImage(argMap.get("path"), true);
		}

		return isSucceed;
	}
	
	public void shareImage(String path, boolean session) {

		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(path);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp != null) {
			// Makes a 150x150 thumbnail. createScaledBitmap can return the source itself, so the
			// source is recycled only when it differs; otherwise the thumbnail would be freed
			// before compressing. If the file does not decode, the message is sent without a
			// thumbnail.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
			if (thumbBmp != bmp)
				bmp.recycle();
			msg.thumbData = bmpToByteArray(thumbBmp, true);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		if(session)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
	
	public void shareWeb(String url, String title, String desc, boolean session) {
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;

        Resources res = instance.getResources();
        
        // The thumbnail comes from the drawable named icon in this package, scaled to 99x99.
        int icon =  res.getIdentifier("icon", "drawable", instance.getPackageName());
        
        Bitmap bmp = BitmapFactory.decodeResource(res, icon);
        
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 99, 99, true);
		bmp.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if(session)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
	
	public void OnShareResponse(BaseResp baseResp) {
		
		// ERR_OK reports retCode=0. Cancel and denial are reported with the SDK's errCode through
		// OnLoginFailed, which builds the same retCode/retMsg payload. Any other code reports
		// nothing.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			
			instance.OnShareSucceed(lastShareCommandName);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			instance.OnLoginFailed(lastShareCommandName, baseResp.errCode, "用户取消!");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			instance.OnLoginFailed(lastShareCommandName, baseResp.errCode, "发送请求被拒绝!");
			break;
		default:
			break;
		}
	}
	
	private void OnShareSucceed(String name) {

		// Gives e.g. name=shareToSession#@#retCode=0#@#retMsg=succeed, with pair order following
		// HashMap iteration.
		Map<String, String> map = new HashMap<String, String>();
		map.put("retCode", "0");
		map.put("retMsg", "succeed");
		
		String args = FFAdapter.getInstance().MapToContent(map);
		FFAdapter.getInstance().onCommanded(name, args);
	}
	
	public void OnShareFailed(String name, int retCode, String retMsg) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("retCode", Integer.toString(retCode));
		map.put("retMsg", retMsg);

		String args = FFAdapter.getInstance().MapToContent(map);
		FFAdapter.getInstance().onCommanded(name, args);
	}

	public void OnLoginResponse(BaseResp baseResp) {

		// No default branch, so codes other than the three handled report nothing to Unity.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			
			// The cast assumes a SendAuth.Resp, matching the request login sends; its code is
			// exchanged for tokens.
			SendAuth.Resp respLogin = (SendAuth.Resp) baseResp;
					
			String accessTokenUrl = getAccessTokenUrl(respLogin.code);
			
			HttpUtil.sendHttpRequest(accessTokenUrl, new HttpCallbackListener() {
				
				@Override
				public void onFinish(String response) {

					Map<String, String> result = parseAccessToken(response);
					
					if (result.containsKey("errcode") && result.containsKey("errmsg")) {
						
						instance.OnLoginFailed("login", Integer.parseInt(result.get("errcode")), result.get("errmsg"));
					}
					else if (result.containsKey("openid") && result.containsKey("token")) {
						
						instance.OnLoginSucceed("login", result.get("openid"), result.get("token"));
					}
					else {
						
						instance.OnLoginFailed("login", -10, "解析Token异常!");
					}
				}
				
				@Override
				public void onError(Exception e) {
					
					e.printStackTrace();
					
					instance.OnLoginFailed("login", -11, "获取Token失败!");
				}
			});
			
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			instance.OnLoginFailed("login", baseResp.errCode, "用户取消!");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			instance.OnLoginFailed("login", baseResp.errCode, "发送请求被拒绝!");
			break;
		}
	}

	/**
	 * Also used for share failures; the payload is e.g. name=login#@#retCode=-11#@#retMsg=... with
	 * the default delimiter.
	 */
	public void OnLoginFailed(String name, int retCode, String retMsg) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("retCode", Integer.toString(retCode));
		map.put("retMsg", retMsg);

		String args = FFAdapter.getInstance().MapToContent(map);
		FFAdapter.getInstance().onCommanded(name, args);
	}

	/**
	 * account carries the openid and token carries the access token; channelid is the value init
	 * chose.
	 */
	private void OnLoginSucceed(String name, String account, String token) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("retCode", "0");
		map.put("retMsg", "succeed");
		map.put("account", account);
		map.put("token", token);
		map.put("channelid", channelId);
		
		String args = FFAdapter.getInstance().MapToContent(map);
		FFAdapter.getInstance().onCommanded(name, args);
	}
	
	public static String getAccessTokenUrl(String code) {

        // Each variable part is URL-encoded; grant_type=authorization_code selects the
        // code-for-token exchange.
        return "https://api.weixin.qq.com/sns/oauth2/access_token?" + 
							        		"appid=" + urlEnodeUTF8(WECHAT_APP_ID) + 
							        		"&" +
							        		"secret=" + urlEnodeUTF8("YOUR_WECHAT_APP_SECRET") + 
							        		"&" +
							        		"code=" + urlEnodeUTF8(code) +
							        		"&" +
							        		"grant_type=authorization_code";
    }
	
	public static String getRefreshTokenUrl(String refreshToken) {

        // Needs only the appid and the stored refresh token, with grant_type=refresh_token.
        return "https://api.weixin.qq.com/sns/oauth2/refresh_token?" + 
						        		 "appid=" + urlEnodeUTF8(WECHAT_APP_ID) + 
						        		 "&" +
						        		 "grant_type=refresh_token" +
						        		 "&" +
						        		 "refresh_token=" + urlEnodeUTF8(refreshToken);
    }
	
	/**
	 * With needRecycle the bitmap is freed after compressing, so callers must not use it
	 * afterwards; the PNG bytes are returned either way.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String buildTransaction(final String type) {
		
		// Tags a request with its type followed by the current milliseconds; a null type gives the
		// bare number.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	public static Map<String, String> parseAccessToken(String response) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		// getString throws JSONException when a key is absent, so a body without errcode/errmsg
		// falls to the token branch. A body that has them is treated as an error, even if token
		// fields are also present.
		try {
			JSONObject jsonObject = new JSONObject(response);
			
			String errcode = jsonObject.getString("errcode");
			String errmsg = jsonObject.getString("errmsg");
			
			map.put("errcode", errcode);
			map.put("errmsg", errmsg);
		} catch (JSONException e) {
			
			// All five fields are required; if one is missing the map stays empty, which callers
			// report as -10. On success the new refresh_token is saved for autologin as a side
			// effect of parsing.
			try {
				JSONObject jsonObject = new JSONObject(response);
				
				String accessToken = jsonObject.getString("access_token");
				String expiresIn = jsonObject.getString("expires_in");
				String refreshToken = jsonObject.getString("refresh_token");
				String openId = jsonObject.getString("openid");
				String scope = jsonObject.getString("scope");
				
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("refresh_token", refreshToken);
				editor.commit();
				
				Log.d(TAG, "expires_in: " + expiresIn);
				Log.d(TAG, "openid: " + openId);
				Log.d(TAG, "scope: " + scope);
				
				map.put("openid", openId);
				map.put("token", accessToken);
			} 
			catch (JSONException ex) {
				
				ex.printStackTrace();
			}
		}
		
		return map;
	}
	
	public static String urlEnodeUTF8(String code) {

		String result = code;
		
		try {
			// For example "a b&c" becomes "a+b%26c"; if encoding throws, the input comes back
			// unencoded.
			result = URLEncoder.encode(code, "UTF-8");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return result;
	}
}
