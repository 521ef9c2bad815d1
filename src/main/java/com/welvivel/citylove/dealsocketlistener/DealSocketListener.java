package com.welvivel.citylove.dealsocketlistener;

/**
 * 处理消息的监听，UI界面实现接口
 */
public interface DealSocketListener {

	/**
	 * @Description: 收到消息时，更新对聊天界面的消息更新
	 */
	public void onMsgUpdateUI();

	/**
	 * @Description: 收到消息时，更新对会话列表界面的消息更新
	 */
	public void onRefreshConversationUI();

}
