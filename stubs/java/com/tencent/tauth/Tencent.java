/*
 * Stand-in for the QQ open SDK's Tencent: the handle for QQ sign-in and share. No QQ client is
 * here, so no QQ screen is ever started and no result comes back for it to handle.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** 分享给QQ好友: 没有QQ客户端, 分享没有发出, listener收到onError */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(-1, "QQ client not installed", null));
		}
	}

	/** 分享到QQ空间: 没有QQ客户端, 分享没有发出, listener收到onError */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(-1, "QQ client not installed", null));
		}
	}

	/** 处理QQ界面的返回结果; 返回false: 不是QQ的结果 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
