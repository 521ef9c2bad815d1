/*
 * Broadcast receiver that turns the connect and shutdown intent actions into SocketListener calls.
 */
package com.welvivel.citylove.msg.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SocketConnectReceiver extends BroadcastReceiver {
	/**
	 * 成功连接
	 */
	public static final String SUCC_CONNECT = "com.welvivel.citylove.socket.connect";
	/**
	 * 中断连接
	 */
	public static final String INTERRUP_CONNECT = "com.welvivel.citylove.socket.shutdown";

	public SocketListener listener;

	/**
	 * Set a listener before the receiver gets a matching broadcast, since onReceive calls it
	 * directly.
	 */
	public void setListener(SocketListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions other than the two constants are ignored.
		if (intent.getAction().equals(INTERRUP_CONNECT)) {
			listener.onSocketInterruptConnected();
		} else if (intent.getAction().equals(SUCC_CONNECT)) {
			listener.onSocketConnected();
		}
	}
}
