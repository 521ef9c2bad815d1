/*
 * Plain holder for one recharge option whose ints default to 0. Unlike VipBuyInfoEntity it is not
 * Serializable, so it cannot be put into an Intent as a Serializable extra.
 */
package com.welvivel.citylove.userinfo.entity;

/**
 * 钱包中的一个钻石充值选项：money 元购买 diamond 颗钻石。
 */
public class WalletEntity {
	private int money;
	private int diamond;
	private String memo;

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
