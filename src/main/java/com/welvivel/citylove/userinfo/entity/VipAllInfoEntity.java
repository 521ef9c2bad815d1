/*
 * Response model holding two separate lists: vips, of VipRootInfoEntity, and coins, of
 * VipBuyInfoEntity. The setters store the lists as given, and either list stays null when it was
 * never set.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class VipAllInfoEntity extends BaseEntity {
	private ArrayList<VipRootInfoEntity> vips;
	private ArrayList<VipBuyInfoEntity> coins;
	
	public ArrayList<VipRootInfoEntity> getVips() {
		return vips;
	}

	public void setVips(ArrayList<VipRootInfoEntity> vips) {
		this.vips = vips;
	}

	public ArrayList<VipBuyInfoEntity> getCoins() {
		return coins;
	}

	public void setCoins(ArrayList<VipBuyInfoEntity> coins) {
		this.coins = coins;
	}

}
