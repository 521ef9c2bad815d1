package com.welvivel.citylove.msg.listener;

import com.welvivel.citylove.msg.entity.DBChatMsgEntity;

/**
 * onChatErrorMsg receives the error text; onAgainSendMsg carries the message to be sent again.
 */
public interface UpdateChatMsgListener {
	/**
	 * 更新界面状态
	 * 
	 * @param chat
	 *            最新一条发送的消息
	 */
	public void onUpdateChatSendState(DBChatMsgEntity chat);

	/**
	 * 发送消息错误
	 */
	public void onChatErrorMsg(String content);

	/**
	 * 从左边对话框点击事件更新未读状态
	 */
	public void onUpdateChatReadState();

	/**
	 * 重新发送消息
	 * 
	 * @param entity 消息
	 */
	public void onAgainSendMsg(DBChatMsgEntity entity);

}
