// Stand-in for the WeChat app (not here), for the Unity host stand-in under Robolectric: it is
// installed as com.tencent.mm with the signing certificate that the WeChat SDK checks (read from
// the SDK), takes the request the SDK hands it, and answers it as WeChat does, by starting the
// app's wxapi.WXEntryActivity with the response. Sign-in codes come from SignInServer.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.pelnono.bgame.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class WeChatApp {

	public static final String PACKAGE = "com.tencent.mm";
	private static Bundle request;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void install() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.signatures = new Signature[] {new Signature(certificate())};
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	public static void uninstall() {
		shadowOf(app().getPackageManager()).removePackage(PACKAGE);
	}

	/** WeChat's signing certificate, as the SDK keeps it to check the installed app. */
	private static String certificate() throws Exception {
		for (Field field : Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredFields()) {
			field.setAccessible(true);
			if (field.getType() == String.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())
					&& String.valueOf(field.get(null)).startsWith("3082"))
				return (String) field.get(null);
		}
		throw new IllegalStateException("no certificate in the WeChat SDK");
	}

	/** Takes the requests handed to WeChat since the last call; describes the last one, or null if none came. */
	public static String takeRequest() {
		Intent intent;
		boolean taken = false;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
				request = intent.getExtras();
				taken = true;
			}
		}
		if (!taken)
			return null;
		if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH)
			return "auth scope=" + new SendAuth.Req(request).scope;
		SendMessageToWX.Req share = new SendMessageToWX.Req(request);
		return "share scene=" + share.scene + " " + share.message.mediaObject.getClass().getSimpleName()
				+ " title=" + share.message.title;
	}

	/** Answers the last request with errCode; an auth answer of 0 carries code, or a new one. */
	public static String answer(int errCode, String code) {
		takeRequest();
		if (request == null)
			return "no request to answer";
		BaseResp resp;
		if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.state = new SendAuth.Req(request).state;
			auth.code = errCode != 0 ? null : code != null ? code : SignInServer.issueCode();
			resp = auth;
		} else {
			resp = new SendMessageToWX.Resp();
		}
		resp.errCode = errCode;
		resp.transaction = new SendAuth.Req(request).transaction;
		request = null;
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token"); // WeChat's mark on its answers
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app().getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.bundle = bundle;
		MMessageActV2.send(app(), args);
		Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
		return "answered errCode=" + errCode;
	}
}
