/*
 * Holds the list of face detail entities on top of BaseEntity's fields, with plain access to that
 * list.
 */
package com.welvivel.citylove.find.face.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class FindFaceListEntity extends BaseEntity {

	private ArrayList<FindFaceDetailEntity> list;

	public ArrayList<FindFaceDetailEntity> getList() {
		return list;
	}

	public void setList(ArrayList<FindFaceDetailEntity> list) {
		this.list = list;
	}

}
