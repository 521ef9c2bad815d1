/*
 * Stand-in for the WeChat open SDK's IWXAPI: the app's handle on the WeChat client (share, pay,
 * sign-in). Obtained from WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** 把请求(分享、支付)交给微信; false: 没有发出 */
	boolean sendReq(BaseReq req);

	/** 把微信启动回调界面的 intent 还原成应答交给 handler; false: 不是微信的应答 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
