/*
 * Response body for the task list: the user's coin and diamond balances, plus the task entries in
 * list order, over the status fields of BaseEntity.
 */
package com.welvivel.citylove.userinfo.task.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * 任务列表的返回结果及当前的金币、钻石余额。
 */
public class TaskAllEntity extends BaseEntity {
	private int coins;
	private int diamond;
	/**
	 * Null until set, so code reading the task list must not assume a list is present.
	 */
	private ArrayList<TaskEntity> tasks;

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public ArrayList<TaskEntity> getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList<TaskEntity> tasks) {
		this.tasks = tasks;
	}
}
