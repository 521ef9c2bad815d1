/*
 * Carries a face comparison result on top of BaseEntity's fields: a similarity value kept as text,
 * a nickname, and the matched user's space entity.
 */
package com.welvivel.citylove.find.face.entity;

import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.entity.UserSpaceEntity;

public class FaceCompareResultEntity extends BaseEntity {

	/**
	 * Kept as a String, so any numeric use needs parsing first.
	 */
	private String similarity;
	private String nickname;
	private UserSpaceEntity userinfo;

	public String getSimilarity() {
		return similarity;
	}

	public void setSimilarity(String similarity) {
		this.similarity = similarity;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public UserSpaceEntity getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(UserSpaceEntity userinfo) {
		this.userinfo = userinfo;
	}

}
