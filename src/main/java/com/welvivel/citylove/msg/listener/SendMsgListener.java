/*
 * Single callback for resending a chat message whose send failed.
 */
package com.welvivel.citylove.msg.listener;

import com.welvivel.citylove.msg.entity.DBChatMsgEntity;

public interface SendMsgListener {

	/**
	 * 重新发送信息
	 * 
	 * @param entity 发送失败的消息
	 */
	public void onSendMsgFailAgainSend(DBChatMsgEntity entity);
}
