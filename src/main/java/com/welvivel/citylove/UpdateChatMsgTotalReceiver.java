/*
 * Routes two broadcasts, the unread-total change and the new-visitor notice, to the matching
 * method of the one listener set through setListener.
 */
package com.welvivel.citylove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 未读消息总数有变化、有新访客的广播。
 */
public class UpdateChatMsgTotalReceiver extends BroadcastReceiver {

	public static final String ACTION_UPDATE_CHAT_MSG_TOTAL = "com.welvivel.citylove.update.chatmsg.total.msg";

	public static final String ACTION_NEW_VISTOR = "com.welvivel.citylove.new.vistor";

	private UpdateChatMsgTotalListener listener;

	public void setListener(UpdateChatMsgTotalListener listener) {
		this.listener = listener;
	}

	public interface UpdateChatMsgTotalListener {
		/** 更新未读消息总数 */
		void onUpdateChatMsgTotal();

		/** 有新访客 */
		void onShowVisotr();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive while no listener is set are not replayed later.
		if (listener == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_UPDATE_CHAT_MSG_TOTAL.equals(action)) {
			listener.onUpdateChatMsgTotal();
		} else if (ACTION_NEW_VISTOR.equals(action)) {
			listener.onShowVisotr();
		}
	}
}
