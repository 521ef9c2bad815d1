/*
 * Stand-in for the WeChat open SDK's IWXAPIEventHandler: what the app's wxapi callback screen
 * implements to be told of the WeChat client's requests and answers (IWXAPI.handleIntent).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
