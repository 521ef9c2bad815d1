/*
 * Callback that hands a chosen emoticon's drawable resource id to the UI.
 */
package com.welvivel.citylove.msg.listener;

public interface EmotionMenuListener {
	/**
	 * 表情符号显示UI
	 * @param resId
	 */
	public void onEmotionDrawableId(int resId);
}
