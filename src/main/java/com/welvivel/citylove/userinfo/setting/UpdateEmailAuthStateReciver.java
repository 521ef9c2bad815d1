package com.welvivel.citylove.userinfo.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 邮箱验证状态更新广播
 * Registered by AccountSafeActivity for "com.welvivel.citylove.update.email.state", which
 * DealSocketMsg sends when the server reports the email as verified.
 */
public class UpdateEmailAuthStateReciver extends BroadcastReceiver {

	private UpdateEmailAuthStateListener listener;

	public interface UpdateEmailAuthStateListener {
		void onUpdateEmailState();
	}

	public void setListener(UpdateEmailAuthStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.onUpdateEmailState();
		}
	}
}
