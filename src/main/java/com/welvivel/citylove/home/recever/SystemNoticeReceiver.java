/*
 * Relays system-notice broadcasts to one registered listener. On ACTION_SYSTEM_NOTICE it passes on
 * the SocketBroadcaseEntity stored under RECEIVER_NOTICE_ENTITY_KEY. Senders must put the entity
 * under that key as a Serializable extra.
 */
package com.welvivel.citylove.home.recever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;

public class SystemNoticeReceiver extends BroadcastReceiver {

	public static final String ACTION_SYSTEM_NOTICE = "com.welvivel.citylove.system.notice";
	public static final String RECEIVER_NOTICE_ENTITY_KEY = "RECEIVER_NOTICE_ENTITY_KEY";
	private SysetmNoticeListener listener;
	
	public void setListener(SysetmNoticeListener listener) {
		this.listener = listener;
	}

	public interface SysetmNoticeListener {
		void onSystemNotice(SocketBroadcaseEntity entity);
	}

	/**
	 * Broadcasts with any other action are dropped. setListener is expected to have been called
	 * before a matching broadcast arrives.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ACTION_SYSTEM_NOTICE)) {
			SocketBroadcaseEntity systemNoticeEntity = (SocketBroadcaseEntity) intent
					.getSerializableExtra(RECEIVER_NOTICE_ENTITY_KEY);
			listener.onSystemNotice(systemNoticeEntity);

		}
	}

}
