/*
 * Plain mutable holder for one user row in a list. Each of its fifteen private fields has a getter
 * and a setter that store and return the value as given, with no checks, defaults or conversion.
 * Age, height, distance and score are kept as Strings exactly as they were set, and null is kept
 * as well.
 */
package com.welvivel.citylove.square.entity;

/**
 * 用户列表(附近的人、好友、访客、黑名单...)中的一个用户
 */
public class UserDetailEntity {

	private String uid;

	private String nickname;

	private String face;

	private String sex;// 1男 2女

	private String age;

	private String height;

	private String distance;

	private String sign;// 个性签名

	private String good;

	private String time;// 最后登录时间

	/**
	 * login_time is a field separate from time, and no setter relates or formats the two.
	 */
	private String login_time;

	/**
	 * video, vip and credit are ints, so they read as 0 until set, while every String field reads
	 * as null until set.
	 */
	private int video;// 1 视频认证

	private int vip;

	private int credit;// 诚信值

	private String score;// 夫妻相分数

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

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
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

	public String getGood() {
		return good;
	}

	public void setGood(String good) {
		this.good = good;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLogin_time() {
		return login_time;
	}

	public void setLogin_time(String login_time) {
		this.login_time = login_time;
	}

	public int getVideo() {
		return video;
	}

	public void setVideo(int video) {
		this.video = video;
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

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
}
