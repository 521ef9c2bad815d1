/*
 * Plain holder for one comment, made of two strings that are null until set.
 * PhotosTimeAndAddressEntity keeps a list of these in comm.
 */
package com.welvivel.citylove.userinfo.photos.entity;

/**
 * 照片的一条印象评论：title 显示在评论格中，cont 为评论内容。
 */
public class CommentEntity {
	private String title;
	private String cont;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCont() {
		return cont;
	}

	public void setCont(String cont) {
		this.cont = cont;
	}
}
