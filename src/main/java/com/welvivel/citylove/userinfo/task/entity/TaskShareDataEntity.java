/*
 * Plain holder for what a share task publishes: a link, a title, body text and an img value, each
 * a string that stays null until set.
 */
package com.welvivel.citylove.userinfo.task.entity;

/**
 * 分享类任务要分享的内容。
 */
public class TaskShareDataEntity {
	private String url;
	private String title;
	private String text;
	private String img;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
