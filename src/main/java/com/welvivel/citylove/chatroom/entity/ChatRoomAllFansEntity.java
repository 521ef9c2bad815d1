/*
 * Holds two fan lists for a chat room, one under day and one under month, both made of
 * ChatRoomFansEntity items. Each getter returns the stored list as is, and returns null until its
 * setter runs.
 */
package com.welvivel.citylove.chatroom.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class ChatRoomAllFansEntity extends BaseEntity {

	private ArrayList<ChatRoomFansEntity> day;

	private ArrayList<ChatRoomFansEntity> month;

	public ChatRoomAllFansEntity() {
		super();
	}

	public ArrayList<ChatRoomFansEntity> getDay() {
		return day;
	}

	public void setDay(ArrayList<ChatRoomFansEntity> day) {
		this.day = day;
	}

	public ArrayList<ChatRoomFansEntity> getMonth() {
		return month;
	}

	public void setMonth(ArrayList<ChatRoomFansEntity> month) {
		this.month = month;
	}
}
