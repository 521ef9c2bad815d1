/*
 * Response model that pairs a list of WalletEntity records with an integer diamond balance, which
 * stays 0 when never set.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class WalletLstEntity extends BaseEntity {
	private ArrayList<WalletEntity> list;
	private int diamond;

	public ArrayList<WalletEntity> getList() {
		return list;
	}

	public void setList(ArrayList<WalletEntity> list) {
		this.list = list;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}
	
}
