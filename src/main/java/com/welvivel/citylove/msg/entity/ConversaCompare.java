/*
 * Sorts conversations newest first by lstTime, parsed as long.
 */
package com.welvivel.citylove.msg.entity;

import java.util.Comparator;

/**
 * 消息界面，会话倒排序，根据时间
 */
public class ConversaCompare implements Comparator<DBChatLstEntity> {

	@Override
	public int compare(DBChatLstEntity lhs, DBChatLstEntity rhs) {
		int mq = 0;
		// If either time is null the pair stays equal at 0; e.g. 20 against 10 gives -1, placing
		// 20 first.
		if (lhs.getLstTime() != null && rhs.getLstTime() != null) {
			if (Long.parseLong(lhs.getLstTime()) > Long.parseLong(rhs.getLstTime())) {
				mq = -1;
			} else if (Long.parseLong(lhs.getLstTime()) < Long.parseLong(rhs.getLstTime())) {
				mq = 1;
			}
		}
		return mq;
	}

}
