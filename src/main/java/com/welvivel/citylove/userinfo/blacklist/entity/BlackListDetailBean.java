/*
 * Inherits every field of a user list entry and adds only the account string, which has plain
 * accessors and no checks.
 */
package com.welvivel.citylove.userinfo.blacklist.entity;

import com.welvivel.citylove.square.entity.UserDetailEntity;

/**
 * 黑名单中的一个用户：用户列表的条目(BlackListActivity 直接按 UserDetailEntity 读取)，
 * 另带该用户的账号。
 */
public class BlackListDetailBean extends UserDetailEntity {

	private String account;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}
}
