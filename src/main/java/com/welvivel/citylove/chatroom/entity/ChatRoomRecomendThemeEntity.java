/*
 * Adds the list of recommended themes to BaseEntity's fields. list stays null until set, and the
 * getter returns it without copying, so callers share it.
 */
package com.welvivel.citylove.chatroom.entity;

import com.welvivel.citylove.home.entity.BaseEntity;
import java.util.ArrayList;

/**
 * 推荐的聊天室主题
 */
public class ChatRoomRecomendThemeEntity extends BaseEntity {

	private ArrayList<String> list;// 推荐的主题

	public ArrayList<String> getList() {
		return list;
	}

	public void setList(ArrayList<String> list) {
		this.list = list;
	}
}
