/*
 * ChatFragment reports through this whether its list has scrolled away from the bottom.
 */
package com.welvivel.citylove.chatroom.listener;

/**
 * Description:文字聊房间、动态聊房间滚动监听
 */
public interface ChatRoomScrollListener {
    public void onShowChatScrollBottom(boolean isShown);
    public void onShowMediaScrollBottom(boolean isShown);
}
