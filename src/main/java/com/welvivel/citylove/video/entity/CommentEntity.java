/*
 * Plain holder of one video comment: its id, the commenter's uid, nickname and face, the message
 * and its time. Fields are set and read with no checks, and time stays a string, so no date
 * parsing happens here.
 */
package com.welvivel.citylove.video.entity;

/**
 * 视频的一条评论。
 */
public class CommentEntity {
	private int id;
	private String uid;
	private String nickname;
	private String face;
	private String msg;
	private String time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
