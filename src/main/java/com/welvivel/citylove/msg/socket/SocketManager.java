/*
 * Singleton that owns one SocketService and routes start, send and shutdown through synchronized
 * methods, so these calls never overlap.
 */
package com.welvivel.citylove.msg.socket;

import android.content.Context;

import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;

public class SocketManager {
	private SocketService mSocketWorker;
	private static SocketManager instance;

	private SocketManager(Context context) {
		if (mSocketWorker == null) {
			mSocketWorker = new SocketService(context);
		}
	}

	/**
	 * Only the first call's context is used; later arguments are ignored.
	 */
	public static SocketManager getInstance(Context context) {
		if (instance == null) {
			instance = new SocketManager(context);
		}
		return instance;
	}

	/**
	 * 开始连接
	 * 
	 * @param listener
	 *            监听数据源
	 * @param host
	 *            服务器地址
	 * @param port
	 *            端口号
	 * @param validate
	 *            账号信息
	 */
	public synchronized void startSocket(OnMsgReceiveListener listener,
			String host, int port, String validate) {
		Trace.d("开始连接   startSocket");
		// Null host or port 0 skips connecting; otherwise the worker is configured, then
		// connected.
		if (host != null && port != 0 && mSocketWorker != null) {
			mSocketWorker.config(listener, host, port, validate);
			mSocketWorker.connect();
		} else {
			Trace.d("startSocket host 为空");
		}
	}

	/**
	 * 发送数据
	 * 
	 * @param msg
	 *            所发消息序列化成的json格式
	 */
	public synchronized void sendMsg(String msg) {
		// Sends only when both Utils flags are set; otherwise the message is dropped, and if the
		// worker is missing or disconnected the login flag is cleared too.
		if (msg != null && mSocketWorker != null && Utils.isSocketLogin
				&& Utils.isSocketConnected) {
			Trace.d("send msg");
			mSocketWorker.send(msg);
		} else {
			if (mSocketWorker == null || Utils.isSocketConnected == false) {
				Trace.d("mSockeetworker is null");
				Utils.isSocketLogin = false;
			}
			Trace.d("isSocketLogin is：" + Utils.isSocketLogin + " isSocketConnected:"
					+ Utils.isSocketConnected);
		}
	}

	/**
	 * 关闭
	 */
	public synchronized void shutdown() {
		mSocketWorker.shutdown();
	}
}
