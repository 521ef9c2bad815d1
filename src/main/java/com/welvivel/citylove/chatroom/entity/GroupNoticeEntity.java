/*
 * Holds a system notice whose body is one ChatRoomNoticeData object.
 */
package com.welvivel.citylove.chatroom.entity;

import java.io.Serializable;

/**
 * @ClassName: GroupNoticeEntity
 * @Description: 系统公告
 */
public class GroupNoticeEntity extends GroupBaseEntity implements Serializable {
	/**
	 * The fixed serialVersionUID keeps Java serialization matching across builds; changing it
	 * makes earlier serialized notices fail to load.
	 */
	private static final long serialVersionUID = 5740111649187373192L;

	private ChatRoomNoticeData data;

	public ChatRoomNoticeData getData() {
		return data;
	}

	public void setData(ChatRoomNoticeData data) {
		this.data = data;
	}
}
