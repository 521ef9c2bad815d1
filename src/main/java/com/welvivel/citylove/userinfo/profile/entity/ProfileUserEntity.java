/*
 * Plain data holder for one user's profile as returned under userinfo by the profile request.
 * Every field has a matching getter and setter with no checks. ProfileActivity shows most fields,
 * though it shows neither account nor height, and after an accepted edit it overwrites a single
 * field in place. Age is kept as a string and sex as an int, so a sex that is never set reads as
 * 0.
 */
package com.welvivel.citylove.userinfo.profile.entity;

/**
 * 个人资料接口返回的 userinfo 部分(见 ProfileUserInfo)，由 ProfileActivity 显示和修改。
 * 兴趣爱好、我的优势为以"/"分隔的多个选项；所在地为"省-市"。
 */
public class ProfileUserEntity {

	/**
	 * Kept as a string. ProfileActivity shows it through valueOf, so a null or blank id shows 未填写.
	 */
	private String uid;
	private String account;
	private String nickname;
	/**
	 * Face image address. It is replaced in place after a face upload succeeds.
	 */
	private String face;
	/** 1 男 2 女 */
	private int sex;
	/**
	 * Age as text. When shown, both null and "0" are treated as unset.
	 */
	private String age;
	private String height;
	/** 个性签名 */
	private String sign;
	/** 所在地 */
	private String area;
	/** 学历 */
	private String degree;
	/** 婚姻状况 */
	private String marriage;
	/** 月收入 */
	private String wage;
	/** 职业 */
	private String profession;
	/** 交友目的 */
	private String purpose;
	/** 兴趣爱好 */
	private String hobbies;
	/** 我的优势 */
	private String advantage;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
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

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getMarriage() {
		return marriage;
	}

	public void setMarriage(String marriage) {
		this.marriage = marriage;
	}

	public String getWage() {
		return wage;
	}

	public void setWage(String wage) {
		this.wage = wage;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getHobbies() {
		return hobbies;
	}

	public void setHobbies(String hobbies) {
		this.hobbies = hobbies;
	}

	public String getAdvantage() {
		return advantage;
	}

	public void setAdvantage(String advantage) {
		this.advantage = advantage;
	}
}
