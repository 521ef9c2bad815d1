/*
 * Plain data holder for one user's account record: uid, account, email and several flag-like
 * settings, all kept as strings with getters and setters that do no checks. ProtectedInfo and
 * SettingUserInfo each wrap one of these as their userinfo field.
 */
package com.welvivel.citylove.userinfo.setting.entity;

public class ProtectedEntity {
	/**
	 * uid, account and email start as empty strings, so their getters return null only after a
	 * setter is given null; the six fields below start as null.
	 */
	private String uid = "";
	private String account = "";
	private String email = "";
	private String allow_match;
	private String allow_search;
	private String is_push;
	private String is_trace;
	private String email_auth;
	private String phone_auth;
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAllow_match() {
		return allow_match;
	}
	public void setAllow_match(String allow_match) {
		this.allow_match = allow_match;
	}
	public String getAllow_search() {
		return allow_search;
	}
	public void setAllow_search(String allow_search) {
		this.allow_search = allow_search;
	}
	public String getIs_push() {
		return is_push;
	}
	public void setIs_push(String is_push) {
		this.is_push = is_push;
	}
	public String getIs_trace() {
		return is_trace;
	}
	public void setIs_trace(String is_trace) {
		this.is_trace = is_trace;
	}
	public String getEmail_auth() {
		return email_auth;
	}
	public void setEmail_auth(String email_auth) {
		this.email_auth = email_auth;
	}
	public String getPhone_auth() {
		return phone_auth;
	}
	public void setPhone_auth(String phone_auth) {
		this.phone_auth = phone_auth;
	}
}
