/*
 * Fixed field-name strings for a friend entry: owner id, friend uid, nickname and avatar URL.
 */
package com.welvivel.citylove.msg.dbhelper;

/**
 * Holds only static constants, so callers read them through the class name.
 */
public class FriendField {

	/**
	 * 用户id
	 */
	public static final String MID_FIELD = "mid";
	/**
	 * 好友id
	 */
	public static final String FRIEND_UID_FIELD = "friend_uid";
	/**
	 * 好友昵称
	 */
	public static final String FRIEND_NICKNAME_FIELD = "nickname";
	/**
	 * 好友头像地址
	 */
	public static final String FRIEND_FACE_URL_FIELD = "face_url";
}
