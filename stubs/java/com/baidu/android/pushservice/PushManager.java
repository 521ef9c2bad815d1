/*
 * Stand-in for the Baidu push service's PushManager. There is no push server here: startWork
 * registers nothing and no push message ever arrives.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private PushManager() {
	}

	/** 启动推送服务 (替身: 无推送服务器, 不做任何事) */
	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
