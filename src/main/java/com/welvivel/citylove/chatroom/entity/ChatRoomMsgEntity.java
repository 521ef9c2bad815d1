/*
 * Models one chat room message on top of the group message base. It holds the sender's face, vip,
 * grade and charm as strings, a detail payload and a parserType int. The TYPE_ constants name ten
 * message kinds, numbered 0 to 9.
 */
package com.welvivel.citylove.chatroom.entity;

public class ChatRoomMsgEntity extends GroupBaseEntity {

	/**
	 * TYPE_CHAT_MSG 普通聊天消息
	 * <p>
	 * TYPE_GIFT 送礼物消息
	 * <p>
	 * TYPE_ENTER_ROOM 进入房间消息
	 * <p>
	 * TYPE_KICKOUT 被踢消息
	 * <p>
	 * TYPE_KISS 飞吻效果消息
	 * <p>
	 * TYPE_LASH 鞭鞭到效果消息
	 * <p>
	 * TYPE_UPCHARM 魅力值升级消息
	 * <p>
	 * TYPE_UPGRADE 升级消息
	 * <p>
	 * TYPE_FLOWER 鲜花排行消息
	 * <p>
	 * TYPE_NOTICE 系统公告消息
	 */
	public final static int TYPE_CHAT_MSG = 0;
	/**
	 * These values start at 0 and differ from the inherited GroupBaseEntity codes, which start at
	 * 1, so a TYPE_ value must not be compared with those inherited constants.
	 */
	public final static int TYPE_GIFT = 1;
	public final static int TYPE_ENTER_ROOM = 2;
	public final static int TYPE_KICKOUT = 3;
	public final static int TYPE_KISS = 4;
	public final static int TYPE_LASH = 5;
	public final static int TYPE_UPCHARM = 6;
	public final static int TYPE_UPGRADE = 7;
	public final static int TYPE_FLOWER = 8;
	public final static int TYPE_NOTICE = 9;

	private String face;

	private ChatRoomMsgDetailEntity data;

	private String vip;

	private String grade;

	private String charm;

	/**
	 * parserType is stored as given with no range check, so a value outside 0 to 9 is kept and
	 * matches none of the TYPE_ constants.
	 */
	private int parserType;

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getCharm() {
		return charm;
	}

	public void setCharm(String charm) {
		this.charm = charm;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public ChatRoomMsgDetailEntity getData() {
		return data;
	}

	public void setData(ChatRoomMsgDetailEntity data) {
		this.data = data;
	}

	public int getParserType() {
		return parserType;
	}

	public void setParserType(int type) {
		this.parserType = type;
	}
}
