package com.pelnono.bgame.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pelnono.bgame.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The activity that WeChat starts with its answer: a login answer goes to
 * MainActivity.OnLoginResponse, any other to OnShareResponse.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.wxApi.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			MainActivity.instance.OnLoginResponse(resp);
		} else {
			MainActivity.instance.OnShareResponse(resp);
		}
	}
}
