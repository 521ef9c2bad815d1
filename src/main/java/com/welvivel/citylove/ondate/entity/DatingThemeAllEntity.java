/*
 * Data holder for the full theme catalogue: a list of theme types on top of BaseEntity, each type
 * carrying its own detail entries.
 */
package com.welvivel.citylove.ondate.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class DatingThemeAllEntity extends BaseEntity {
	private ArrayList<DatingThemeTypeEntity> list;

	public ArrayList<DatingThemeTypeEntity> getList() {
		return list;
	}

	public void setList(ArrayList<DatingThemeTypeEntity> list) {
		this.list = list;
	}
	
}
