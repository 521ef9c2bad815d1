/*
 * Plain holder for one exchange record. The type and status fields are raw ints read by the codes
 * in the class comment, add_time is a string with no parsing, and memo is a string that is null
 * until set.
 */
package com.welvivel.citylove.userinfo.exchange.entity;

/**
 * 一条兑换记录。type：0 钻石，1 话费，2 Q币；status 为 1 表示已处理。
 */
public class ExchangeLogEntity {
	private int type;
	private String add_time;
	private String memo;
	private int status;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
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
}
