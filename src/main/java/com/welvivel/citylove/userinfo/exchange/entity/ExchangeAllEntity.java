/*
 * Wraps the exchange option reply. The stat and message come from BaseEntity, and list holds the
 * options and is null until set.
 */
package com.welvivel.citylove.userinfo.exchange.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * 兑换选项列表的返回结果。
 */
public class ExchangeAllEntity extends BaseEntity {
	private ArrayList<ExchangeEntity> list;

	public ArrayList<ExchangeEntity> getList() {
		return list;
	}

	public void setList(ArrayList<ExchangeEntity> list) {
		this.list = list;
	}
}
