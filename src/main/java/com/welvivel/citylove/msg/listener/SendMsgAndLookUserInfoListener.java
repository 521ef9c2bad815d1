/*
 * Callbacks a chat view raises to show the friend's profile, resend a failed DBChatMsgEntity, or
 * open a web ad given as an AdEntity.
 */
package com.welvivel.citylove.msg.listener;

import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.web.AdEntity;

public interface SendMsgAndLookUserInfoListener {
	/**
	 * 查看朋友信息
	 */
	public void onLookFriendInfo();

	/**
	 * 重新发送信息
	 * 
	 * @param entity 发送失败的消息
	 */
	public void onSendMsgFailAgainSend(DBChatMsgEntity entity);

	/**
	 * 点击web广告栏目
	 * 
	 * @param useId
	 */
	public void onOpenWebUrl(AdEntity useId);
}
