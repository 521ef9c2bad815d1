package com.welvivel.citylove.userinfo.setting.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * Wraps a SettingUserEntity under userinfo; getUserinfo returns null until it is set.
 */
public class SettingUserInfo extends BaseEntity 
{
	private SettingUserEntity userinfo;

	public SettingUserEntity getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(SettingUserEntity userinfo) {
		this.userinfo = userinfo;
	}
}
