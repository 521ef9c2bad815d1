/*
 * Wraps the gift list reply. The stat and message come from BaseEntity, version is an int that
 * defaults to 0, and mall holds the gifts themselves and stays null until set.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * 礼物列表的返回结果，version 为礼物数据的版本号。
 */
public class GiftAllEntity extends BaseEntity {
	private int version;
	private ArrayList<GiftEntity> mall;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public ArrayList<GiftEntity> getMall() {
		return mall;
	}

	public void setMall(ArrayList<GiftEntity> mall) {
		this.mall = mall;
	}
}
