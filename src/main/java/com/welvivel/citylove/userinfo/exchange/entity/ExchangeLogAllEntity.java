/*
 * Carries one page of exchange records parsed from the server reply, next to the stat and msg
 * fields that BaseEntity supplies.
 */
package com.welvivel.citylove.userinfo.exchange.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class ExchangeLogAllEntity extends BaseEntity {

	private ArrayList<ExchangeLogEntity> list;

	public ArrayList<ExchangeLogEntity> getList() {
		return list;
	}

	public void setList(ArrayList<ExchangeLogEntity> list) {
		this.list = list;
	}
	
	
}
