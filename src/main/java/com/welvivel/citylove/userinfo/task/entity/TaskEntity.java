/*
 * One entry of the task list: its display texts, its progress state and its diamond reward, plus
 * an optional share payload.
 */
package com.welvivel.citylove.userinfo.task.entity;

/**
 * 一个任务。status：0 可以去做，20 可领取奖励，100 已完成；
 * diamond 为奖励的钻石，分享类任务的分享内容在 data 中。
 */
public class TaskEntity {
	private String type;
	private String title;
	private String memo;
	/**
	 * An int that is 0 until set, which is the same value as the to-do state.
	 */
	private int status;
	private int diamond;
	/**
	 * Null until set; the class comment ties it only to share-type tasks, so other tasks may leave
	 * it empty.
	 */
	private TaskShareDataEntity data;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public TaskShareDataEntity getData() {
		return data;
	}

	public void setData(TaskShareDataEntity data) {
		this.data = data;
	}
}
