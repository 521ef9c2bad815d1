/*
 * Receiver that forwards the VIP and credit change actions to a listener; with no listener set, or
 * with any other action, it does nothing.
 */
package com.welvivel.citylove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * VIP、信用有变化的广播（socket 收到 vip / credit 消息时发出）。
 */
public class HasChangeReceiver extends BroadcastReceiver {

	/**
	 * These action strings must match both what the sender broadcasts and what the registering
	 * IntentFilter lists.
	 */
	public static final String ACTION_VIP_CHANGE = "has_vip_change_reciver";

	public static final String ACTION_CREDIT_CHANGE = "has_credit_change_reciver";

	private HasChangeListener listener;

	public void setListener(HasChangeListener listener) {
		this.listener = listener;
	}

	public interface HasChangeListener {
		void onVipChange();

		void onCreditChange();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_VIP_CHANGE.equals(action)) {
			listener.onVipChange();
		} else if (ACTION_CREDIT_CHANGE.equals(action)) {
			listener.onCreditChange();
		}
	}
}
