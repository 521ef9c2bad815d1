package com.welvivel.citylove.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调界面
 * WeChat starts it with its answer to a request of the app. A share WeChat reports as done is
 * handed on as ACTION_WX_SHARE_OK to this app's WXShareOkReceiver; the screen then finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, WX_APP_ID, true).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendMessageToWX.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Intent intent = new Intent(WXShareOkReceiver.ACTION_WX_SHARE_OK);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}
}
