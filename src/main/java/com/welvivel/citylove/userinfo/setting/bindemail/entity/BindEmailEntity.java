/*
 * Response body carrying the bound address and its verification flag, on top of the stat and msg
 * fields read through BaseEntity.
 */
package com.welvivel.citylove.userinfo.setting.bindemail.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 邮箱绑定状态：email_auth 为 "1" 表示邮箱已验证。
 */
public class BindEmailEntity extends BaseEntity {
	private String email;
	/**
	 * Kept as a string, not a boolean, so callers compare it with "1" instead of testing it as
	 * true or false.
	 */
	private String email_auth;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail_auth() {
		return email_auth;
	}

	public void setEmail_auth(String email_auth) {
		this.email_auth = email_auth;
	}
}
