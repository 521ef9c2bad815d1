package com.welvivel.citylove.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 微信分享成功广播
 * ShareHelper registers one on its context before handing a share to WeChat. The WeChat callback
 * screen sends ACTION_WX_SHARE_OK once WeChat reports the share as done; the receiver then tells
 * its listener. Whoever owns the context unregisters it (see ShareHelper.getShareReceiver).
 */
public class WXShareOkReceiver extends BroadcastReceiver {

	public static final String ACTION_WX_SHARE_OK = "com.welvivel.citylove.wxapi.share.ok";

	public interface WXShareOkListener {
		void onWXShareOk();
	}

	private WXShareOkListener listener;

	public WXShareOkReceiver(WXShareOkListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.onWXShareOk();
		}
	}
}
