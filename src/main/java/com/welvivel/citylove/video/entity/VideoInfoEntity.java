/*
 * Plain holder of one video with its counters and flags, made serializable so it can be put in an
 * Intent extra. The serialVersionUID is fixed at 1, so both sides of a serialization must use this
 * same class shape. Each getter and setter only reads or writes its field.
 */
package com.welvivel.citylove.video.entity;

import java.io.Serializable;

/**
 * 一个视频，经 Intent 传给视频详情页。
 * is_like、attent 为 1 分别表示已赞、已关注发布者。
 */
public class VideoInfoEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String uid;
	private String nickname;
	private String face;
	private String img;// 缩略图
	private String url;
	private String memo;
	private String time;
	/**
	 * The counts are independent ints: changing is_like does not change like_total here, so a
	 * caller that toggles a like must adjust the count itself.
	 */
	private int comm_total;
	private int like_total;
	/**
	 * is_like and attent are int flags rather than booleans; the setters accept any int, not only
	 * 0 or 1.
	 */
	private int is_like;
	private int attent;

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

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getComm_total() {
		return comm_total;
	}

	public void setComm_total(int comm_total) {
		this.comm_total = comm_total;
	}

	public int getLike_total() {
		return like_total;
	}

	public void setLike_total(int like_total) {
		this.like_total = like_total;
	}

	public int getIs_like() {
		return is_like;
	}

	public void setIs_like(int is_like) {
		this.is_like = is_like;
	}

	public int getAttent() {
		return attent;
	}

	public void setAttent(int attent) {
		this.attent = attent;
	}
}
