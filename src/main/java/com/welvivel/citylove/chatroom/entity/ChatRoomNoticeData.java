/*
 * Serializable single-field wrapper around the notice text. msg stays null until set.
 */
package com.welvivel.citylove.chatroom.entity;

import java.io.Serializable;

/**
 * 系统公告(spread)的内容
 */
public class ChatRoomNoticeData implements Serializable {

	private static final long serialVersionUID = -8317652901447283306L;

	private String msg;// 公告内容

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
