/*
 * Plain holder for one credit task, filled through its setters with no checks or logic. The
 * numeric fields default to 0, so an object whose status was never set reads as an unfinished task
 * worth 0 credit. The string fields stay null until they are set.
 */
package com.welvivel.citylove.userinfo.entity;

/**
 * 诚信任务。type 为任务类型(vip、share、profile、email、phone、video、wifeface、web)，
 * status 为 0 表示未完成；credit 为完成后增加的诚信值，web 类任务打开 url。
 */
public class CreditEntity {
	private String type;
	private String title;
	private String url;
	private int credit;
	private int status;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
