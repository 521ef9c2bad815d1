/*
 * Stand-in for the WeChat open SDK's PayReq: a payment request for an order the merchant server
 * has already placed (prepayId), signed by that server.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
