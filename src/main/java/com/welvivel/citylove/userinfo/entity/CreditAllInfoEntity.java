/*
 * Response model that pairs an integer credit value with a list of CreditEntity tasks; credit
 * starts at 0 and tasks stays null until it is set.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class CreditAllInfoEntity extends BaseEntity {
	private int credit;
	private ArrayList<CreditEntity> tasks;

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public ArrayList<CreditEntity> getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList<CreditEntity> tasks) {
		this.tasks = tasks;
	}
	
}
