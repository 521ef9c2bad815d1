/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent: the app's update check. There is no
 * update server here, so every check answers "no update" (status 1, no response details) to the
 * listener registered when the answer arrives, on the main thread after update() returns.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	/** 没有更新 */
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;

	private UmengUpdateAgent() {
	}

	/** 只在wifi下检查 (替身: 不联网检查, 无影响) */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/** 是否自动弹出更新对话框 (替身: 从不报告更新, 无影响) */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			}
		});
	}

	/** 显示更新对话框 (替身: 从不报告更新, 故没有可显示的更新) */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
