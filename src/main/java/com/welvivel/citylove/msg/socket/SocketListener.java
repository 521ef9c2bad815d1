/*
 * Connection state callbacks, driven by SocketConnectReceiver's broadcast actions.
 */
package com.welvivel.citylove.msg.socket;

public interface SocketListener {
	/**
	 * 断开连接
	 */
	public void onSocketInterruptConnected();

	/**
	 * 连接成功
	 */
	public void onSocketConnected();
}
