/*
 * Callbacks through which the audio manager tells the chat screen when to start and stop a
 * message's play animation.
 */
package com.welvivel.citylove.msg.audio.listener;

import com.welvivel.citylove.msg.entity.DBChatMsgEntity;

public interface ChatAudioListener {

	public void onStartPlayImgAnimation(DBChatMsgEntity chatMsgEntity);
	public void onStopPlayImgAnimation(DBChatMsgEntity chatMsgEntity);
	
}
