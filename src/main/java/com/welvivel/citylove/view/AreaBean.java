/*
 * Plain holder of one province or city entry. Every field is a string, including areaid and
 * parentId. Finding a city's province therefore means an exact string match of parentId against a
 * province's areaid.
 */
package com.welvivel.citylove.view;

/**
 * 省市数据(assets/leibie.json 的 areaBeans)中的一项。
 * type 为 "s" 是省，"c" 是市；市的 parentId 指向所属省的 areaid。
 */
public class AreaBean {
	private String areaid;
	private String name;
	private String pinyin;
	private String shortpinyin;
	private String type;
	/**
	 * Nothing here checks that this matches an existing province's areaid.
	 */
	private String parentId;

	public String getAreaid() {
		return areaid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getShortpinyin() {
		return shortpinyin;
	}

	public void setShortpinyin(String shortpinyin) {
		this.shortpinyin = shortpinyin;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
