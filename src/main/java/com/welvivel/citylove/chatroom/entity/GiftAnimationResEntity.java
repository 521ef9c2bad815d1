/*
 * Holds the image URL and resource ids for one gift animation. An unset id stays 0, which Android
 * never assigns to a resource, so 0 can mark absence.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * 待播放的礼物动画
 */
public class GiftAnimationResEntity {

	private String giftUrl;// 网络礼物图片

	private int res;// 图片或动画资源

	private int rawRes;// 音效资源

	public String getGiftUrl() {
		return giftUrl;
	}

	public void setGiftUrl(String giftUrl) {
		this.giftUrl = giftUrl;
	}

	public int getRes() {
		return res;
	}

	public void setRes(int res) {
		this.res = res;
	}

	public int getRawRes() {
		return rawRes;
	}

	public void setRawRes(int rawRes) {
		this.rawRes = rawRes;
	}
}
