/*
 * Response entity that adds a list of FootPrintDetailBean rows to the BaseEntity fields; the list
 * stays null until set.
 */
package com.welvivel.citylove.userinfo.footprint.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class FootPrintEntity extends BaseEntity {
	
	private ArrayList <FootPrintDetailBean> list;

	public ArrayList<FootPrintDetailBean> getList() {
		return list;
	}

	public void setList(ArrayList<FootPrintDetailBean> list) {
		this.list = list;
	}
}
