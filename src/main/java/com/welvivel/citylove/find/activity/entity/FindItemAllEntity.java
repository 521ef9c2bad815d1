/*
 * Wraps a list of find item entities on top of BaseEntity, exposing it through a plain getter and
 * setter.
 */
package com.welvivel.citylove.find.activity.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class FindItemAllEntity extends BaseEntity {

	private ArrayList<FindItemEntity> list;

	public ArrayList<FindItemEntity> getList() {
		return list;
	}

	public void setList(ArrayList<FindItemEntity> list) {
		this.list = list;
	}

}
