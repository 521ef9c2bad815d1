/*
 * Plain serializable holder for the logged-in user's profile values and a socket server address
 * and port, with a getter and setter for each field. No checks are made in any setter, so whatever
 * is set is stored as is.
 */
package com.welvivel.citylove.entity;

import java.io.Serializable;

/**
 * 当前登录用户的资料（服务器返回的 userinfo）。
 * 整个对象序列化成 JSON 后作为聊天 socket 的登录校验发送，sip/sport 为 socket 服务器地址和端口。
 */
public class LoginUserEntity implements Serializable {

	private String uid;

	private String nickname;

	private String face;

	/** 1 男，其他为女 */
	private int sex;

	/**
	 * Age and height are kept as text, with no numeric parsing or range check.
	 */
	private String age;

	private String height;

	/** 个性签名 */
	private String signal;

	/**
	 * vip, charm, grade and credit are plain ints with no range checks; a field that is never set
	 * reads as 0.
	 */
	private int vip;

	private int charm;

	private int grade;

	private int credit;

	/** 钻石余额 */
	private int diamond;

	/** 金币余额 */
	private int coins;

	/** 资料完成度 */
	private int percent;

	/** socket 服务器地址 */
	private String sip;

	/** socket 服务器端口 */
	private String sport;

	public String getUid() {
		return uid;
	}

	/**
	 * A null uid is accepted and stored like any other value.
	 */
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

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getSignal() {
		return signal;
	}

	public void setSignal(String signal) {
		this.signal = signal;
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

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getSip() {
		return sip;
	}

	public void setSip(String sip) {
		this.sip = sip;
	}

	public String getSport() {
		return sport;
	}

	/**
	 * The port is held as a String rather than an int, so any conversion to a port number happens
	 * in the caller.
	 */
	public void setSport(String sport) {
		this.sport = sport;
	}
}
