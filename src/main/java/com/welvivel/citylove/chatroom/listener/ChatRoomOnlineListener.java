/*
 * A single callback telling a screen to refresh its online users.
 */
package com.welvivel.citylove.chatroom.listener;

/**
 * Description:在线人数监听
 */
public interface ChatRoomOnlineListener  {

    void onUpdateOnlineUsers();
}
