/*
 * List response for the date square: BaseEntity's common fields plus a version number and the
 * dates; list is null until set.
 */
package com.welvivel.citylove.ondate.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * 约会列表的返回结果，version 为当前约会主题的版本号。
 */
public class OndateSquareLstEntity extends BaseEntity {
	private int version;
	private ArrayList<OndateSquareEntity> list;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public ArrayList<OndateSquareEntity> getList() {
		return list;
	}

	public void setList(ArrayList<OndateSquareEntity> list) {
		this.list = list;
	}
}
