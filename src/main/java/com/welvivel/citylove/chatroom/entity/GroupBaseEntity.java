/*
 * Serves as the base of the group message entities, adding a group id, a nickname and a msg_type
 * enum to the socket base. Its fifteen numeric kind codes run from 1 to 15, and every subclass
 * inherits them.
 */
package com.welvivel.citylove.chatroom.entity;

import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;

public class GroupBaseEntity extends BaseSocketEntity {

	/**
	 * Other classes use these names with other values, such as GIFT_TYPE 3 in
	 * ChatRoomChatContentEntity against 6 here, so refer to each code through the class that
	 * defines the set you want.
	 */
	public final static int TXT_TYPE = 1;// 1：文字类型

	public final static int PIC_TYPE = 2;// 2：图片类型

	public final static int ANIM_TYPE = 3;// 3：动画类型

	public final static int VOICE_TYPE = 4;// 4：语音类型

	public final static int VIDEO_TYPE = 5;// 5：视频

	public final static int GIFT_TYPE = 6;// 6：礼物

	public final static int LOCATE_TYPE = 7;// 7：地址

	public final static int ENTER_ROOM_TYPE = 8;// 8：进入聊天室时提醒

	public final static int EXIT_ROOM_TYPE = 9;// 9：退出聊天室提醒

	public final static int KICKOUT_ROOM_TYPE = 10;// 10：被踢出聊天室提醒

	public final static int APPLY_SAY_TYPE = 11;// 11：申请上麦时提醒

	public final static int AGREE_SAY_TYPE = 12;// 12：管理或房主同意上麦时提醒

	public final static int REJECT_APPLY_TYPE = 13;// 13：拒绝上麦时提醒

	public final static int HOTING_TYPE = 14;// 14：抱人

	public final static int CALL_OPEN_ROOM_TYPE = 15;// 15:机器人开房

	private int gid;

	private String nickname;

	/**
	 * msg_type is the enum kind and is separate from the numeric codes above. Nothing here keeps
	 * the two in step, and msg_type is null until set.
	 */
	private EnumGroupMsgType msg_type;

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public EnumGroupMsgType getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(EnumGroupMsgType msg_type) {
		this.msg_type = msg_type;
	}
}
