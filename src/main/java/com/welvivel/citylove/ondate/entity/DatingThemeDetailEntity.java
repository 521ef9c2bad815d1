/*
 * Two-string holder for one date theme: a display label and the keyword used to search for places.
 */
package com.welvivel.citylove.ondate.entity;

/**
 * 约会主题类型下的一个主题：name 显示在输入框，search 为搜索关键字。
 */
public class DatingThemeDetailEntity {
	private String name;
	private String search;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}
}
