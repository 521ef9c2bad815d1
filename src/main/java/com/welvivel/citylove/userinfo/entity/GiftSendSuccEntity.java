/*
 * Plain holder of three integer fields, upgrade, upcharm and diamond, each 0 until its setter is
 * called; no field is checked or derived from another.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

public class GiftSendSuccEntity extends BaseEntity {
	private int upgrade;
	private int upcharm;
	private int diamond;
	
	public int getUpgrade() {
		return upgrade;
	}

	public void setUpgrade(int upgrade) {
		this.upgrade = upgrade;
	}

	public int getUpcharm() {
		return upcharm;
	}

	public void setUpcharm(int upcharm) {
		this.upcharm = upcharm;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

}
