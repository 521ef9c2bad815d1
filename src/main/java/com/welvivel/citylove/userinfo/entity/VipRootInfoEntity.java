/*
 * Plain holder for one VIP privilege entry with three string fields, img, title and memo, each
 * null until set. It has no logic and no serialization support.
 */
package com.welvivel.citylove.userinfo.entity;

/**
 * VIP 特权说明中的一项。
 */
public class VipRootInfoEntity {
	private String img;
	private String title;
	private String memo;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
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
}
