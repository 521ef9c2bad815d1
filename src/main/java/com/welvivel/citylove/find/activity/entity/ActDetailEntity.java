/*
 * Serializable holder for one activity's details, all stored as strings with plain getters and
 * setters and no validation.
 */
package com.welvivel.citylove.find.activity.entity;

import java.io.Serializable;

/**
 * 一个活动的详情，经 Intent 的 "act_detail" 传给活动详情页。
 */
public class ActDetailEntity implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String uid;// 发起人
	private String title;
	private String memo;
	private String address;
	/**
	 * The time is kept as an unparsed string, so any formatting or comparison happens in callers.
	 */
	private String act_time;
	private String type;
	private String img;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAct_time() {
		return act_time;
	}

	public void setAct_time(String act_time) {
		this.act_time = act_time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
