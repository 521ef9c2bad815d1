/*
 * Plain holder for one VIP purchase option. The month and money fields are whole ints, so a price
 * with a fractional part cannot be represented.
 */
package com.welvivel.citylove.userinfo.entity;

import java.io.Serializable;

/**
 * 一个 VIP 购买选项：month 个月，money 元，memo 为优惠信息。
 * 整个列表经 Intent 传给购买页。
 */
public class VipBuyInfoEntity implements Serializable {
	/**
	 * Fixed serialization version for the Intent transfer. Changing it stops copies serialized
	 * with the old value from reading back.
	 */
	private static final long serialVersionUID = 1L;

	private int month;
	private String memo;
	private int money;

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}
}
