package com.welvivel.citylove.chatroom.entity;

/**
 * @ClassName ChatRoomChatContentEntity
 * @Description 消息内容分类：文字，系统提醒，特效
 */
public class ChatRoomChatContentEntity {
	/**
	 * A 2 here means system notice; in GroupBaseEntity, 2 means picture.
	 */
	public final static int TEXT_TYPE = 1;// 1：文字类型

	public final static int NOTIFY_TYPE = 2;// 2：系统提醒类型

	public final static int GIFT_TYPE = 3;// 3：特效
}
