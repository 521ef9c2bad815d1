/*
 * Data holder for a socket push whose type is "dates"; MsgTypeContainer maps that type to this
 * class, so id, recv, plus and nickname are deserialized into it.
 */
package com.welvivel.citylove.msg.entity;

import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;

/**
 * socket 推送的 dates 消息
 */
public class DatesSocketEntity extends BaseSocketEntity {
	private int id;
	private int recv;
	private int plus;
	private String nickname;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}

	public int getPlus() {
		return plus;
	}

	public void setPlus(int plus) {
		this.plus = plus;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
