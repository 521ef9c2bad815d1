/*
 * Stand-in for the WeChat open SDK's BaseReq: the common part of a request handed to the WeChat
 * client through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** 请求的标识，微信的回应带回同一个值 */
	public String transaction;
}
