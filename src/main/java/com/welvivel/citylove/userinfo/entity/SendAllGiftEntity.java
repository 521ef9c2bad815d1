/*
 * Response model holding a list of SendGiftUserInfoEntity entries, which getList and setList pass
 * through unchanged.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class SendAllGiftEntity extends BaseEntity {
	private ArrayList<SendGiftUserInfoEntity> list;

	public ArrayList<SendGiftUserInfoEntity> getList() {
		return list;
	}

	public void setList(ArrayList<SendGiftUserInfoEntity> list) {
		this.list = list;
	}
}
