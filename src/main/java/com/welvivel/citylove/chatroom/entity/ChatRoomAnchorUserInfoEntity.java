/*
 * Plain holder for the room host's display fields. The three levels are int here, while the
 * receiver fields in ChatRoomMsgDetailEntity carry the same kinds of level as Strings, so values
 * copied between them need conversion.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * 聊天室主播信息
 */
public class ChatRoomAnchorUserInfoEntity {

	private String nickname;

	private String face;

	private int vip;// 会员等级

	private int grade;// 用户等级

	private int charm;// 魅力值等级

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}
}
