/*
 * Stand-in for the WeChat open SDK's BaseResp: the common part of the WeChat client's answer to a
 * request, handed to the app's IWXAPIEventHandler by IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	/** 结果码, ErrCode.ERR_OK 为成功 */
	public int errCode;
	/** 所答请求的 transaction */
	public String transaction;
}
