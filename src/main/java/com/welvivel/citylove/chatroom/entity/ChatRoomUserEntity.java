/*
 * Bean for one online user with no logic of its own. uid is a String, like the myUid that
 * ChatRoomActivity compares against, while the three levels are ints. Getters return fields as
 * last set, so a null nickname or face reaches the caller unchanged.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * 聊天室在线用户
 */
public class ChatRoomUserEntity {

	private String uid;

	private String nickname;

	private String face;

	private int vip;

	private int grade;

	private int charm;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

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
