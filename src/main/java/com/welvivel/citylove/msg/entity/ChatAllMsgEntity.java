/*
 * Holds a list of private chat socket messages on top of the fields inherited from BaseEntity,
 * with a plain getter and setter.
 */
package com.welvivel.citylove.msg.entity;

import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;

import java.util.ArrayList;

/**
 * 聊天所有信息
 */
public class ChatAllMsgEntity extends BaseEntity {

	private ArrayList<SocketPrivEntity> list;

	public ArrayList<SocketPrivEntity> getList() {
		return list;
	}

	public void setList(ArrayList<SocketPrivEntity> list) {
		this.list = list;
	}

}
