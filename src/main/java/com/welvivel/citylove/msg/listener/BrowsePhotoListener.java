/*
 * Callback interface for opening a photo shown in a chat by URL.
 */
package com.welvivel.citylove.msg.listener;

public interface BrowsePhotoListener {
	/**
	 * 查看聊天中照片
	 * 
	 * @param url
	 */
	public void onBrowseChatPhoto(String url);
}
