/*
 * Response entity that adds a step value, a push flag and the user profile to the fields inherited
 * from BaseEntity.
 */
package com.welvivel.citylove.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 同步/登录接口的返回：stat、msg 之外，step 决定启动后进入哪个界面，
 * is_push 为 1 时打开消息通知，userinfo 为当前登录用户的资料。
 */
public class UserInfo extends BaseEntity {

	private int step;

	private int is_push;

	/**
	 * Stays null when the response carries no user data.
	 */
	private LoginUserEntity userinfo;

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getIs_push() {
		return is_push;
	}

	public void setIs_push(int is_push) {
		this.is_push = is_push;
	}

	public LoginUserEntity getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(LoginUserEntity userinfo) {
		this.userinfo = userinfo;
	}
}
