/*
 * Mutable holder for one private chat message row, plus two pieces of UI-only state: whether the
 * list shows a timestamp above it and whether that has been decided yet. isComMsg compares the
 * sender uid string with the logged-in user's uid to decide which side the message belongs to.
 * Setting the show-time flag also marks the comparison as done, so list code can work it out once
 * per message.
 */
package com.welvivel.citylove.msg.entity;

import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.entity.LoginUserEntity;
import java.io.Serializable;

/**
 * msg_detail_table 的一行：一条私聊消息
 */
public class DBChatMsgEntity implements Serializable {

	private static final long serialVersionUID = -1403356290126617820L;

	private int id;// msg_detail_id

	private String lid;// 本地消息id

	private String send_uid;// 发送者 uid

	private String msg;// 消息内容 json(ChatContentEntity)

	private String add_time;// 发送时间(秒)

	private int type;// 0文字 1图片 2位置 3语音 4视频 6网页 7礼物 8问题 9回答 100提示 101关注

	private String msg_type;

	private String distance;

	private int sendState;// 0失败 1发送中 2成功

	private int readState;// 0未读 1已读

	private int temp_play_state;// 语音播放中为1

	private boolean isShowTime;// 是否显示时间

	private boolean isCompareTime;// 是否已比较过时间

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public String getSend_uid() {
		return send_uid;
	}

	public void setSend_uid(String send_uid) {
		this.send_uid = send_uid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getReadState() {
		return readState;
	}

	public void setReadState(int readState) {
		this.readState = readState;
	}

	public int getTemp_play_state() {
		return temp_play_state;
	}

	public void setTemp_play_state(int temp_play_state) {
		this.temp_play_state = temp_play_state;
	}

	/**
	 * 是否是对方发来的消息：发送者不是当前登录用户
	 */
	public boolean isComMsg() {
		LoginUserEntity userEntity = CityLoveApplication.getUserInfo();
		// With no logged-in user, or one without a uid, every message counts as incoming.
		if (userEntity == null || userEntity.getUid() == null) {
			return true;
		}
		// String equality: sender "12" against login uid "12" gives false (own message); a null
		// send_uid gives true.
		return !userEntity.getUid().equals(send_uid);
	}

	public boolean isShowTime() {
		return isShowTime;
	}

	/**
	 * 设置后即视为已比较过时间，之后不再重新比较
	 */
	public void setShowTime(boolean isShowTime) {
		// Set before the value so isCompareTime() reports true even when the flag is set to false.
		isCompareTime = true;
		this.isShowTime = isShowTime;
	}

	public boolean isCompareTime() {
		return isCompareTime;
	}
}
