/*
 * Mutable row holder for one conversation in the message list: who owns it, a preview of the
 * latest message with its type, send state and time, an unread counter, and the peer's profile as
 * display strings. Each accessor just stores or returns its field, so ranges such as the 0/1/2
 * send state are kept by whoever fills the object. Being Serializable lets a row travel inside an
 * Intent or Bundle.
 */
package com.welvivel.citylove.msg.entity;

import java.io.Serializable;

/**
 * chatroom_list_table 的一行：消息界面的一个会话
 */
public class DBChatLstEntity implements Serializable {

	/**
	 * Fixed serial id; changing it stops objects serialized under the old value from
	 * deserializing.
	 */
	private static final long serialVersionUID = 8160326574993458102L;

	private String mid;// 会话id

	private int ownerUid;// 会话拥有者

	private int sendUid;// 最后一条消息的发送者

	private String msg;// 会话列表显示的内容

	private int chatType;

	/**
	 * Both times are plain strings, so ordering conversations by them needs parsing first; nothing
	 * here checks their format.
	 */
	private String lstTime;// 最后消息时间

	private String syncNetTime;// 服务器同步时间

	private int is_read;// 对方是否已读

	private int msgType;// 最后消息类型

	private int sendState;// 0失败 1发送中 2成功

	/**
	 * Takes any int, negatives included; whoever increments or resets the counter owns its range.
	 */
	private int newMsgTotal;// 未读消息数

	/**
	 * Profile fields from here on are all strings, even numeric-looking ones such as age, height
	 * and vip, so callers parse them when they need numbers.
	 */
	private String face;

	private String nickname;

	private String distance;

	private String age;

	private String sex;

	private String height;

	private String good;

	private String vip;

	private String credit;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public int getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(int ownerUid) {
		this.ownerUid = ownerUid;
	}

	public int getSendUid() {
		return sendUid;
	}

	public void setSendUid(int sendUid) {
		this.sendUid = sendUid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public String getLstTime() {
		return lstTime;
	}

	public void setLstTime(String lstTime) {
		this.lstTime = lstTime;
	}

	public String getSyncNetTime() {
		return syncNetTime;
	}

	public void setSyncNetTime(String syncNetTime) {
		this.syncNetTime = syncNetTime;
	}

	public int getIs_read() {
		return is_read;
	}

	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getNewMsgTotal() {
		return newMsgTotal;
	}

	public void setNewMsgTotal(int newMsgTotal) {
		this.newMsgTotal = newMsgTotal;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getGood() {
		return good;
	}

	public void setGood(String good) {
		this.good = good;
	}

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}
}
