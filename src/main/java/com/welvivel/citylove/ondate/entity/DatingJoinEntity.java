/*
 * Mutable holder for one user who signed up for a date, with uid kept as a string and sex, age and
 * status as ints.
 */
package com.welvivel.citylove.ondate.entity;

/**
 * 报名参加约会的用户。status 为 1 表示已同意。
 */
public class DatingJoinEntity {
	private String uid;
	private String nickname;
	private String face;
	private int sex;// 1 男
	private int age;
	/**
	 * An unset status stays 0, which is not the accepted value 1.
	 */
	private int status;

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

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
