/*
 * Bean for one fans-list row with no logic of its own: any ordering by total, or range check on
 * grade, has to be done by the code that fills or displays it.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * 聊天室粉丝榜的一项
 */
public class ChatRoomFansEntity {

	private String nickname;

	private String face;

	private int grade;// 用户等级

	private int total;// 贡献总数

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

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
