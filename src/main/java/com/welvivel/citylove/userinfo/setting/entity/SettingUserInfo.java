/*
 * Same shape as ProtectedInfo: a BaseEntity carrying one ProtectedEntity under userinfo, which is
 * null until set.
 */
package com.welvivel.citylove.userinfo.setting.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

public class SettingUserInfo extends BaseEntity 
{
	private ProtectedEntity userinfo;

	public ProtectedEntity getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(ProtectedEntity userinfo) {
		this.userinfo = userinfo;
	}
}
