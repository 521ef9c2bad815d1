/*
 * Response holder that adds a single phone_auth string to the BaseEntity fields, read and written
 * through plain accessors.
 */
package com.welvivel.citylove.userinfo.setting.bindphone.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

public class BindPhoneEntity extends BaseEntity {

	private String phone_auth;

	public String getPhone_auth() {
		return phone_auth;
	}

	public void setPhone_auth(String phone_auth) {
		this.phone_auth = phone_auth;
	}
	
}
