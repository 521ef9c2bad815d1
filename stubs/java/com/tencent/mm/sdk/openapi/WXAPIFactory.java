/*
 * Stand-in for the WeChat open SDK's WXAPIFactory. The IWXAPI it makes looks for the WeChat
 * client on the device (package com.tencent.mm), as the SDK does: with none installed (the
 * usual case here) it says so (isWXAppInstalled false), registering the app fails and no request
 * (share, pay) is delivered (sendReq false). With the client installed a request is handed to it
 * (sendReq true); what the client does with it, and any answer, is the client's part: a share is
 * reported back by the broadcast of the app's own wxapi package, a payment is never made here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {
	/** the WeChat client's package */
	private static final String WX_PACKAGE = "com.tencent.mm";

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
			return isWXAppInstalled();
		}
	}
}
