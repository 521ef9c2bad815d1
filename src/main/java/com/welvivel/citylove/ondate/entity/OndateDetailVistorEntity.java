/*
 * Holder for one visitor of a date: a string uid and a face string for display.
 */
package com.welvivel.citylove.ondate.entity;

/**
 * 浏览过约会的用户。
 */
public class OndateDetailVistorEntity {
	private String uid;
	private String face;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}
}
