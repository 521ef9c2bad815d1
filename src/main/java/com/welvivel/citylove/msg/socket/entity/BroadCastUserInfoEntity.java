/*
 * Serializable holder for the sender profile shown with a site-wide broadcast: nickname and face
 * as strings, sex, vip, charm and grade as ints that read 0 when never set.
 */
package com.welvivel.citylove.msg.socket.entity;

import java.io.Serializable;

/**
 * 全站广播的发送者信息
 */
public class BroadCastUserInfoEntity implements Serializable {

	private static final long serialVersionUID = 6712093842371140521L;

	private String nickname;

	private String face;

	/**
	 * An unset value stays 0, which matches neither listed code.
	 */
	private int sex;// 1男 2女

	private int vip;

	private int charm;

	private int grade;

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

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}
}
