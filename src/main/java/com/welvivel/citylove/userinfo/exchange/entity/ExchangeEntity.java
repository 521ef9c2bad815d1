/*
 * Plain holder that pairs a coin cost with the num value the exchange request sends. Both ints
 * default to 0.
 */
package com.welvivel.citylove.userinfo.exchange.entity;

/**
 * 一个兑换选项：花费 coins 金币兑换 num(兑换请求也带这个值)。
 */
public class ExchangeEntity {
	private int num;
	private int coins;

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}
}
