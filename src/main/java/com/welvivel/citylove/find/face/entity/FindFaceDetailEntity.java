/*
 * Holds one face entry of a match result as string fields plus cached result data. As a
 * Serializable, every non-transient field is written along with it, including the DBChatLstEntity
 * in memoryChatEntity, so that type must also be serializable whenever the field is set.
 */
package com.welvivel.citylove.find.face.entity;

import com.welvivel.citylove.msg.entity.DBChatLstEntity;

import java.io.Serializable;

/**
 * 参与夫妻相/明星脸匹配的一张人脸。score 为匹配分数(整数的字符串)。
 * memoryScore、memoryShareUrl、memoryChatEntity 是本地缓存的匹配结果，再次打开时直接使用。
 */
public class FindFaceDetailEntity implements Serializable {
	/**
	 * Fixed version id. Changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String uid;
	private String name;
	private String nickname;
	private String face;
	/**
	 * Kept as a string. A caller that needs a number must parse it, and parsing fails on null or
	 * non-digit text.
	 */
	private String score;
	private String memo;
	private String memoryScore;
	private String memoryShareUrl;
	private DBChatLstEntity memoryChatEntity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMemoryScore() {
		return memoryScore;
	}

	public void setMemoryScore(String memoryScore) {
		this.memoryScore = memoryScore;
	}

	public String getMemoryShareUrl() {
		return memoryShareUrl;
	}

	public void setMemoryShareUrl(String memoryShareUrl) {
		this.memoryShareUrl = memoryShareUrl;
	}

	public DBChatLstEntity getMemoryChatEntity() {
		return memoryChatEntity;
	}

	public void setMemoryChatEntity(DBChatLstEntity memoryChatEntity) {
		this.memoryChatEntity = memoryChatEntity;
	}
}
