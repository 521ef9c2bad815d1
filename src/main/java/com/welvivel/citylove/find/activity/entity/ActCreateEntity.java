/*
 * Response entity that adds one id field to those inherited from BaseEntity.
 */
package com.welvivel.citylove.find.activity.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 申请加入活动的返回结果，id 为新建记录的编号。
 */
public class ActCreateEntity extends BaseEntity {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
