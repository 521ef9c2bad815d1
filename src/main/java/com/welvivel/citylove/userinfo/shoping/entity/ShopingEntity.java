/*
 * Response body with the user's diamond and coin balances as plain ints, alongside the stat and
 * msg fields inherited from BaseEntity.
 */
package com.welvivel.citylove.userinfo.shoping.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 商城接口返回的钻石与金币余额。
 */
public class ShopingEntity extends BaseEntity {
	private int diamond;
	private int coins;

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}
}
