/*
 * Wraps one list of ChatRoomUserEntity items for a chat room's users. getList returns the list
 * that setList stored, or null before any call.
 */
package com.welvivel.citylove.chatroom.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * @ClassName: ChatRoomAllUserEntity
 * @Description: 聊天室用户列表
 */
public class ChatRoomAllUserEntity extends BaseEntity {
	private ArrayList<ChatRoomUserEntity> list;

	public ChatRoomAllUserEntity() {
		super();
	}

	public ArrayList<ChatRoomUserEntity> getList() {
		return list;
	}

	public void setList(ArrayList<ChatRoomUserEntity> list) {
		this.list = list;
	}
}
