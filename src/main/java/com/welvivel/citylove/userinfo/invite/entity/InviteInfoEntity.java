/*
 * Data holder on top of BaseEntity's status and message, carrying an invite code, a total stored
 * as text and a count stored as an int.
 */
package com.welvivel.citylove.userinfo.invite.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

public class InviteInfoEntity extends BaseEntity{
	private String invite_code;
	private String invite_total;
	private int invite_nums;
	public String getInvite_code() {
		return invite_code;
	}
	public void setInvite_code(String invite_code) {
		this.invite_code = invite_code;
	}
	public String getInvite_total() {
		return invite_total;
	}
	public void setInvite_total(String invite_total) {
		this.invite_total = invite_total;
	}
	public int getInvite_nums() {
		return invite_nums;
	}
	public void setInvite_nums(int invite_nums) {
		this.invite_nums = invite_nums;
	}
}
