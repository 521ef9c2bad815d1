/*
 * ChatFragment implements this, and on each call it reloads its list from ChatRoomManager.
 */
package com.welvivel.citylove.chatroom.listener;

/**
 * Description:文字消息监听
 */
public interface ChatRoomPublicChatListener {
    void onUpdateChatMsg();
}
