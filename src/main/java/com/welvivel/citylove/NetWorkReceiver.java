/*
 * Receiver that turns connectivity broadcasts into one of two listener calls, network back or
 * network lost.
 */
package com.welvivel.citylove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态监听（注册 ConnectivityManager.CONNECTIVITY_ACTION）：
 * 有可用连接时回调 onNetWorkReconn，否则回调 onNetWorkError。
 */
public class NetWorkReceiver extends BroadcastReceiver {

	private NetWorkListener listener;

	public void setListener(NetWorkListener listener) {
		this.listener = listener;
	}

	public interface NetWorkListener {
		/** 网络恢复 */
		void onNetWorkReconn();

		/** 网络断开 */
		void onNetWorkError();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions and a missing listener are ignored.
		if (listener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Only a connected active network counts as back; a missing service, no active network, or
		// one still connecting all call onNetWorkError.
		if (info != null && info.isConnected()) {
			listener.onNetWorkReconn();
		} else {
			listener.onNetWorkError();
		}
	}
}
