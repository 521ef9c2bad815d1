package com.welvivel.citylove.msg.socket;

import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;

/**
 * data is the typed entity; allMsg is the raw JSON it was parsed from.
 */
public interface OnMsgReceiveListener {
	/**
	 * 服务器返回的消息接口
	 * 
	 * @param data
	 *            子类范型
	 * @param allMsg
	 *            所有返回的信息
	 */
	public void onMsgReceived(BaseSocketEntity data, String allMsg);
}
