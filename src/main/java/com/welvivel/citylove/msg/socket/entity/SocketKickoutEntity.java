/*
 * Kickout command: the base type and uid plus one server-supplied message string.
 */
package com.welvivel.citylove.msg.socket.entity;

/**
 * kickout：帐号被服务器踢下线
 */
public class SocketKickoutEntity extends BaseSocketEntity {

	private String msg;// 被踢下线的提示语

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
