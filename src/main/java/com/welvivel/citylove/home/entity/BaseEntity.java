/*
 * Base for server response objects. Subclasses inherit a numeric status and a message, and callers
 * such as LoginActivity compare getStat() with 200 before using the rest.
 */
package com.welvivel.citylove.home.entity;

import java.io.Serializable;

/**
 * 服务器返回的公共部分：stat 为状态码（200 成功），msg 为提示信息。
 */
public class BaseEntity implements Serializable {

	/**
	 * Defaults to 0 when never set. That is not 200, so an unfilled response reads as a failure.
	 */
	private int stat;

	private String msg;

	public int getStat() {
		return stat;
	}

	public void setStat(int stat) {
		this.stat = stat;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
