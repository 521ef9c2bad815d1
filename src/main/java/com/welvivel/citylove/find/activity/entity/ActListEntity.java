/*
 * Holds a list of activity detail entities as a response payload, adding only that list to
 * BaseEntity.
 */
package com.welvivel.citylove.find.activity.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class ActListEntity extends BaseEntity {

	private ArrayList<ActDetailEntity> list;

	public ArrayList<ActDetailEntity> getList() {
		return list;
	}

	public void setList(ArrayList<ActDetailEntity> list) {
		this.list = list;
	}

}
