/*
 * Holds a list of user detail records alongside the shared base entity fields, with a plain getter
 * and setter.
 */
package com.welvivel.citylove.square.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class UserListEntity extends BaseEntity{

	private ArrayList<UserDetailEntity> list;

	public ArrayList<UserDetailEntity> getList() {
		return list;
	}

	public void setList(ArrayList<UserDetailEntity> list) {
		this.list = list;
	}
	
	
}
