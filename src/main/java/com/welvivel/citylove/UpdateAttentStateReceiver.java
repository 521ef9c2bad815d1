/*
 * Turns the follow-state broadcast into one call on the listener; other actions, and broadcasts
 * that arrive before setListener, are dropped.
 */
package com.welvivel.citylove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 关注状态有更新的广播。
 */
public class UpdateAttentStateReceiver extends BroadcastReceiver {

	public static final String ACTION_UPDATE_ATTENT_STATE = "com.welvivel.citylove.update.attent.state";

	private UpdateAttentStateListener listener;

	public void setListener(UpdateAttentStateListener listener) {
		this.listener = listener;
	}

	public interface UpdateAttentStateListener {
		void onUpdateAttentState();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast that arrives with no listener is lost; nothing is kept for a listener set
		// later.
		if (listener != null && ACTION_UPDATE_ATTENT_STATE.equals(intent.getAction())) {
			listener.onUpdateAttentState();
		}
	}
}
