/*
 * Flags a click as too fast when it comes under 500 ms after the last accepted click; one
 * timestamp is shared by all callers.
 */
package com.talvalia.utils;

import android.os.SystemClock;

/**
 * 防止按钮被快速重复点击
 */
public class BtnClickUtils {

	/** 两次点击的最小间隔(毫秒) */
	private static final long MIN_CLICK_INTERVAL = 500;

	private static long lastClickTime;

	/**
	 * @return 距上一次有效点击不足MIN_CLICK_INTERVAL时为true（这次点击应忽略）；时钟回拨后的点击不算
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		// Ignored clicks keep the old timestamp: accepted at 1000, 1300 ignored, 1600 accepted.
		if (lastClickTime != 0 && now >= lastClickTime && now - lastClickTime < MIN_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
