/*
 * Serializable holder of a web entry's title, url, picture and memo, so it can be put in a Bundle
 * or Intent extra. All four fields are plain strings with no checks and stay null until set.
 */
package com.welvivel.citylove.web;

import java.io.Serializable;

/**
 * 网页入口：在 AdWebViewActivity / CacheWebViewActivity 中以 title 为标题打开 url。
 */
public class AdEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String url;
	private String img;
	private String memo;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
