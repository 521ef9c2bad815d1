package com.welvivel.citylove.msg.listener;

import com.welvivel.citylove.msg.entity.DBChatLstEntity;

/**
 * 更新查看消息的UI
 */
public interface UpdateMsgFragmentListener {
	/**
	 * 更新消息到大厅界面
	 * 
	 */
	public void onUpdateMsgFragment(DBChatLstEntity entity);

	/**
	 * 更新新消息总UI
	 * 
	 */
	public void onUpdateNewMsgTotalUI(DBChatLstEntity chat);

	/**
	 * 更新发送状态UI
	 * 
	 */
	public void onUpdateSendState(DBChatLstEntity chat);

	/**
	 * 更新fragment
	 * 
	 */
	public void onRefreshFragmentUI();

}
