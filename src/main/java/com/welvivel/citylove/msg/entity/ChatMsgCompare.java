/*
 * Comparator that sorts chat messages oldest first by their add_time.
 */
package com.welvivel.citylove.msg.entity;

import java.util.Comparator;

/**
 * 聊天消息按发送时间正序排序
 */
public class ChatMsgCompare implements Comparator<DBChatMsgEntity> {

	@Override
	public int compare(DBChatMsgEntity lhs, DBChatMsgEntity rhs) {
		// Stays 0 if either add_time is null, so such pairs count as equal; values parse as long,
		// e.g. "5" sorts before "12".
		int mq = 0;
		if (lhs.getAdd_time() != null && rhs.getAdd_time() != null
				&& Long.parseLong(lhs.getAdd_time()) > Long.parseLong(rhs.getAdd_time())) {
			mq = 1;
		} else if (lhs.getAdd_time() != null && rhs.getAdd_time() != null
				&& Long.parseLong(lhs.getAdd_time()) < Long.parseLong(rhs.getAdd_time())) {
			mq = -1;
		}
		return mq;
	}

}
