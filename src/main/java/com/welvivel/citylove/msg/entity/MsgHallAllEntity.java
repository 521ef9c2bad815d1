/*
 * Data holder for hall content: two lists of broadcast socket entities, list and tops, plus the
 * integer counts top_diamond and diamond, each with a plain getter and setter.
 */
package com.welvivel.citylove.msg.entity;

import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;

import java.util.ArrayList;

/**
 * 大厅所有信息
 */
public class MsgHallAllEntity extends BaseEntity {

	/**
	 * The lists stay null until set, since no default is created.
	 */
	private ArrayList<SocketBroadcaseEntity> list;
	private int top_diamond;
	/**
	 * 钻石数量
	 */
	private int diamond;
	private ArrayList<SocketBroadcaseEntity> tops;

	public ArrayList<SocketBroadcaseEntity> getList() {
		return list;
	}

	public void setList(ArrayList<SocketBroadcaseEntity> list) {
		this.list = list;
	}

	public int getTop_diamond() {
		return top_diamond;
	}

	public void setTop_diamond(int top_diamond) {
		this.top_diamond = top_diamond;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public ArrayList<SocketBroadcaseEntity> getTops() {
		return tops;
	}

	public void setTops(ArrayList<SocketBroadcaseEntity> tops) {
		this.tops = tops;
	}

}
