/*
 * Simple mutable holder for one chat friend: an integer uid plus face and nickname strings, filled
 * and read through unchecked getters and setters.
 */
package com.welvivel.citylove.msg.entity;

/**
 * chat_friend_table 的一行：聊天好友
 */
public class FriendEntity {

	private int uid;

	private String face;

	private String nickname;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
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
}
