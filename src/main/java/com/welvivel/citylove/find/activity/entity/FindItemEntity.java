/*
 * Plain data holder for one discovery-page entry, with unchecked getters and setters. It is not
 * Serializable, unlike the other entities here.
 */
package com.welvivel.citylove.find.activity.entity;

/**
 * 发现页的一个入口。group 决定所在列表(0 顶部，1 中部，2 拓展)，
 * color 为 0 时提示文字为灰色、1 红底、其它蓝底；iconResId 是本地图标，ico 是服务器图标地址。
 */
public class FindItemEntity {
	private String name;
	private String ico;
	/**
	 * An int field that is never set reads as 0; the same holds for color and group, so an unset
	 * color reads as 0.
	 */
	private int iconResId;
	private String type;
	private String memo;
	private int color;
	/**
	 * No setter checks this against the listed values, so out-of-range groups are stored as is.
	 */
	private int group;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
