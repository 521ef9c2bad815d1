package com.welvivel.citylove.wxapi.pay;

import android.content.Context;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 微信支付：购买钻石和会员。
 * <p>
 * The server places the order (pay/wxdiamondorder, pay/wxviporder) and answers with the signed
 * prepay data, which is handed to WeChat as a PayReq. The payment is only credited after
 * WeChat's server notifies ours (pay/wxdiamondnotify, pay/wxvipnotify); this class never marks
 * anything paid. Without a WeChat client nothing is ordered and the payment stays undone.
 */
public class WXPayUtil {

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

	private IWXAPI api;

	public WXPayUtil(Context context) {
		api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
	}

	/**
	 * 购买钻石
	 * 
	 * @param totalFee 金额(分)
	 * @param num      钻石个数
	 * @param body     商品描述
	 */
	public void payDiamond(String totalFee, String num, String body) {
		pay(UrlHelper.PAY_WXDIAMOND_ORDER, totalFee, num, body);
	}

	/**
	 * 购买会员
	 * 
	 * @param totalFee 金额(分)
	 * @param num      月数
	 * @param body     商品描述
	 */
	public void payVip(String totalFee, String num, String body) {
		pay(UrlHelper.PAY_WXVIP_ORDER, totalFee, num, body);
	}

	private void pay(String orderUrl, String totalFee, String num, String body) {
		if (!api.isWXAppInstalled()) {
			Utils.showMessage("您还没有安装微信，支付未完成");
			return;
		}
		RequestInformation request = new RequestInformation(orderUrl, "POST");
		request.addPostParams("total_fee", totalFee);
		request.addPostParams("num", num);
		request.addPostParams("body", body);
		request.setCallback(new JsonCallback<WXPayOrderEntity>() {

			@Override
			public void onCallback(WXPayOrderEntity callback) {
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					sendPayReq(callback);
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				Utils.requestErrorTips();
			}
		}.setReturnType(WXPayOrderEntity.class));
		request.execute();
	}

	private void sendPayReq(WXPayOrderEntity order) {
		PayReq req = new PayReq();
		req.appId = order.appid;
		req.partnerId = order.partnerid;
		req.prepayId = order.prepayid;
		req.nonceStr = order.noncestr;
		req.timeStamp = order.timestamp;
		req.packageValue = order.packagevalue;
		req.sign = order.sign;
		Trace.d("wx pay prepayId:" + req.prepayId);
		if (!api.sendReq(req)) {
			Utils.showMessage("支付未完成");
		}
	}

	/**
	 * 服务器下单后返回的预支付信息
	 */
	public static class WXPayOrderEntity extends BaseEntity {
		private String appid;
		private String partnerid;
		private String prepayid;
		private String noncestr;
		private String timestamp;
		private String packagevalue;
		private String sign;
	}
}
