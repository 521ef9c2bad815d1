/*
 * Response model holding the list of blacklisted users as BlackListDetailBean items, which getList
 * hands back exactly as setList stored it.
 */
package com.welvivel.citylove.userinfo.blacklist.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class BlackListEntity extends BaseEntity {
	private ArrayList<BlackListDetailBean> list;

	public ArrayList<BlackListDetailBean> getList() {
		return list;
	}

	public void setList(ArrayList<BlackListDetailBean> list) {
		this.list = list;
	}
	
}
