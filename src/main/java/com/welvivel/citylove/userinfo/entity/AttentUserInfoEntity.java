/*
 * Response model that wraps a single UserSpaceEntity profile in its userinfo field, on top of
 * BaseEntity.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

public class AttentUserInfoEntity extends BaseEntity{
	private UserSpaceEntity userinfo;

	public UserSpaceEntity getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(UserSpaceEntity userinfo) {
		this.userinfo = userinfo;
	}
}
