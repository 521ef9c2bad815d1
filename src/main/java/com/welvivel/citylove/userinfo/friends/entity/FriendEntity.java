/*
 * Response body of the friend list request: BaseEntity's status and message, plus one page of
 * friends as UserDetailEntity rows.
 */
package com.welvivel.citylove.userinfo.friends.entity;

import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.square.entity.UserDetailEntity;

import java.util.ArrayList;

public class FriendEntity extends BaseEntity {

	
	/**
	 * May be null; FriendsActivity checks for null before reading it.
	 */
	private ArrayList<UserDetailEntity> friend;

	public ArrayList<UserDetailEntity> getFriend() {
		return friend;
	}

	public void setFriend(ArrayList<UserDetailEntity> friend) {
		this.friend = friend;
	}
	
	
}
