/*
 * Sends four conversation-list broadcasts to one listener. Three of them carry a serialized
 * DBChatLstEntity and one carries no extra. The action chooses both the listener method and the
 * extra key that is read, so senders must pair each action with the right key.
 */
package com.welvivel.citylove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.listener.UpdateMsgFragmentListener;

/**
 * 会话列表界面的更新广播：新消息（带会话）、已读/发送状态（带会话）、整体刷新、新消息数。
 */
public class UpdateMsgFragmentReciever extends BroadcastReceiver {

	/** 有新消息，extra RECEIVER_CHAT_ROOM_ENTITY 为会话 */
	public static final String ACTION_UPDATE_FRAGMENT_UI = "com.welvivel.citylove.update.fragment_ui";

	/** 已读/发送状态变化，extra RECEIVER_UPDATE_READ_ENTITY 为会话 */
	public static final String ACTION_UPDATE_READ_STATE = "com.welvivel.citylove.update.read_state_fragment";

	/** 重新加载会话列表 */
	public static final String ACTION_REFRESH_UI = "com.welvivel.citylove.refresh_ui";

	/** 新消息数变化，extra RECEIVER_CHAT_ROOM_ENTITY 为会话 */
	public static final String ACTION_NEW_MSG_TOTAL_UI = "com.welvivel.citylove.msgfragment.newmsgtotal.ui";

	/**
	 * Shared by the new-message and new-message-total actions.
	 */
	public static final String RECEIVER_CHAT_ROOM_ENTITY = "RECEIVER_CHAT_ROOM_ENTITY";

	/**
	 * Read only for the read-state action.
	 */
	public static final String RECEIVER_UPDATE_READ_ENTITY = "RECEIVER_UPDATE_READ_ENTITY";

	private UpdateMsgFragmentListener listener;

	public void setListener(UpdateMsgFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_UPDATE_FRAGMENT_UI.equals(action)) {
			// The cast is not checked at compile time. A missing extra reaches the listener as
			// null, and an extra of another type throws ClassCastException here.
			listener.onUpdateMsgFragment((DBChatLstEntity) intent.getSerializableExtra(RECEIVER_CHAT_ROOM_ENTITY));
		} else if (ACTION_UPDATE_READ_STATE.equals(action)) {
			listener.onUpdateSendState((DBChatLstEntity) intent.getSerializableExtra(RECEIVER_UPDATE_READ_ENTITY));
		} else if (ACTION_REFRESH_UI.equals(action)) {
			listener.onRefreshFragmentUI();
		} else if (ACTION_NEW_MSG_TOTAL_UI.equals(action)) {
			listener.onUpdateNewMsgTotalUI((DBChatLstEntity) intent.getSerializableExtra(RECEIVER_CHAT_ROOM_ENTITY));
		}
	}
}
