/*
 * Plain holder for one gift type. Because it is Serializable and has only int and String fields, a
 * whole instance can be written out as one object, for example as an Intent extra.
 */
package com.welvivel.citylove.userinfo.entity;

import java.io.Serializable;

/**
 * 一种礼物：diamond 为价格(钻石)，charm 为对方增加的魅力，coins 为返还的金币。
 */
public class GiftEntity implements Serializable {
	/**
	 * Fixed serialization version. Changing it makes copies serialized with the old value fail to
	 * read back.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String pic;
	private int diamond;
	private int charm;
	private int coins;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}
}
