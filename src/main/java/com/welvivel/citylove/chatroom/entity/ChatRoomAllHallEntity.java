/*
 * Bundles the list of chat room halls with the my_room flag. The flag reads 0 until it is set, and
 * list stays null until setList is called.
 */
package com.welvivel.citylove.chatroom.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class ChatRoomAllHallEntity extends BaseEntity {
	private ArrayList<ChatRoomHallEntity> list;

	private int my_room; // 1 有创建，0 无创建

	public ChatRoomAllHallEntity() {
		super();
	}

	public ArrayList<ChatRoomHallEntity> getList() {
		return list;
	}

	public void setList(ArrayList<ChatRoomHallEntity> list) {
		this.list = list;
	}

	public int getMy_room() {
		return my_room;
	}

	public void setMy_room(int my_room) {
		this.my_room = my_room;
	}
}
