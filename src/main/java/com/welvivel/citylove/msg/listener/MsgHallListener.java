package com.welvivel.citylove.msg.listener;

import com.welvivel.citylove.msg.socket.entity.BroadCastDataEntity;

/**
 * Events from hall rows. In onPlayAudio, playState is the new state and position identifies the
 * row being toggled.
 */
public interface MsgHallListener {
	/**
	 * 点击用户名事件
	 * @param nickName
	 *            用户名
	 */
	public void onClickName(String nickName);

	/**
	 * 大厅播放和停止语音消息
	 * 
	 * @param playState
	 * @param position
	 */
	public void onPlayAudio(boolean playState, int position);

	/**
	 * 大厅事件侦听
	 * 
	 * @param brdata
	 *            信息行对象
	 */
	public void onEventHall(BroadCastDataEntity brdata);

	/**
	 * 查看用户信息
	 * @param userId 用户id
	 * @param userName 用户名
	 */
	public void onLookUserInfo(String userId, String userName);
}
