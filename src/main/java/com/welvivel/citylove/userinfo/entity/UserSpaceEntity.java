/*
 * Plain holder for the profile part of a user space reply, filled by setters with no validation.
 * The sex and height fields are strings, while age, vip and credit are ints that default to 0 when
 * never set.
 */
package com.welvivel.citylove.userinfo.entity;

/**
 * 用户空间接口返回的 userinfo 部分。sex 为数字的字符串(1 男)。
 */
public class UserSpaceEntity {
	private String nickname;
	private String face;
	/**
	 * Holds a string such as "1" rather than an int, unlike SendGiftUserInfoEntity, so callers
	 * must compare it as a string or parse it first.
	 */
	private String sex;
	private int age;
	private String height;
	private String distance;
	private String sign;
	private int vip;
	private int credit;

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

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}
}
