/*
 * Flattens one received gift and its sender into a single plain record. The fields from uid
 * through distance describe the sender. The fields from name through charm mirror the same-named
 * fields of GiftEntity, but this record has no gift id and no coins field.
 */
package com.welvivel.citylove.userinfo.entity;

/**
 * 收到的一件礼物及送礼人。
 */
public class SendGiftUserInfoEntity {
	private String uid;
	private String nickname;
	private String face;
	/**
	 * Sex is an int here, while UserSpaceEntity keeps it as a numeric string, so values from the
	 * two classes cannot be compared directly.
	 */
	private int sex;// 1 男
	private int age;
	/**
	 * The distance and time fields are plain strings with no parsing here, so any units or
	 * formatting come with the value itself.
	 */
	private String distance;
	private String time;
	private String name;
	private String pic;
	private int diamond;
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

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}
}
