/*
 * Carries a list of visitor records on top of BaseEntity; this is the list type that
 * VisiterAdapter.setEntities takes.
 */
package com.welvivel.citylove.find.visiter.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class VisiterEntity extends BaseEntity {

	private ArrayList<VisiterDetailBean> list;

	public ArrayList<VisiterDetailBean> getList() {
		return list;
	}

	public void setList(ArrayList<VisiterDetailBean> list) {
		this.list = list;
	}

}
