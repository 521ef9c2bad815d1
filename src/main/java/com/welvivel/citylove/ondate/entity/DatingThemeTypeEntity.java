/*
 * Theme category with an integer id and its list of themes; the list is null until set, not empty.
 */
package com.welvivel.citylove.ondate.entity;

import java.util.ArrayList;

/**
 * 约会主题类型，data 为该类型下的主题。
 */
public class DatingThemeTypeEntity {
	private int id;
	private ArrayList<DatingThemeDetailEntity> data;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ArrayList<DatingThemeDetailEntity> getData() {
		return data;
	}

	public void setData(ArrayList<DatingThemeDetailEntity> data) {
		this.data = data;
	}
}
