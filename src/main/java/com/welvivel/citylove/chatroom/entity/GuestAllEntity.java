/*
 * Lists the users who hold mic rights as GroupVoiceEntity items, each with its own gag and seat
 * flags; the list is null until set.
 */
package com.welvivel.citylove.chatroom.entity;

import java.util.ArrayList;

/**
 * @ClassName: GuestAllEntity
 * @Description: 麦客
 */
public class GuestAllEntity extends GroupBaseEntity {

	private ArrayList<GroupVoiceEntity> list;

	public GuestAllEntity() {
		super();
	}

	public ArrayList<GroupVoiceEntity> getList() {
		return list;
	}

	public void setList(ArrayList<GroupVoiceEntity> list) {
		this.list = list;
	}
}
