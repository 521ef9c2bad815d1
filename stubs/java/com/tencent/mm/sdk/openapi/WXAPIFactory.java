/*
 * Stand-in for the WeChat open SDK's WXAPIFactory. The IWXAPI it makes looks for the WeChat
 * client on the device (package com.tencent.mm), as the SDK does: with none installed (the
 * usual case here) it says so (isWXAppInstalled false), registering the app fails and no request
 * (share, pay) is delivered (sendReq false). With the client installed a request is handed to it
 * (sendReq true): a share is done at once and answered as WeChat answers, by starting the calling
 * app's <package>.wxapi.WXEntryActivity with a response (the request's transaction, ERR_OK) that
 * handleIntent turns back into a SendMessageToWX.Resp for the handler's onResp; a payment is never
 * made here (no answer, it stays unpaid).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {
	/** the WeChat client's package */
	private static final String WX_PACKAGE = "com.tencent.mm";
	/** the extras of the response WeChat starts the app's callback screen with */
	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new DeviceApi(context);
	}

	private static class DeviceApi implements IWXAPI {
		private final Context context;

		DeviceApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return isWXAppInstalled();
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled()) {
				return false;
			}
			if (req instanceof SendMessageToWX.Req) {
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(EXTRA_TRANSACTION, req.transaction);
				context.startActivity(intent);
			}
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (!intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
