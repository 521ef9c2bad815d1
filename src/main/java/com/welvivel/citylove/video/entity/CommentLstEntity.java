/*
 * Adds the comment list to the fields inherited from BaseEntity; list is null until it is set.
 */
package com.welvivel.citylove.video.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * 视频评论列表的返回结果。
 */
public class CommentLstEntity extends BaseEntity {
	private ArrayList<CommentEntity> list;

	public ArrayList<CommentEntity> getList() {
		return list;
	}

	public void setList(ArrayList<CommentEntity> list) {
		this.list = list;
	}
}
