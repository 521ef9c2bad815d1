/*
 * Stand-in for the WeChat open SDK's WXAPIFactory. No WeChat client is installed here, so the
 * IWXAPI it makes says so (isWXAppInstalled false), registering the app fails and no request
 * (share, pay) is delivered (sendReq false).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NoClientApi();
	}

	private static class NoClientApi implements IWXAPI {
		@Override
		public boolean registerApp(String appId) {
			return false;
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}
	}
}
