/*
 * Lets a playback control ask its host to close or to show the chat room.
 */
package com.welvivel.citylove.chatroom.listener;

public interface OnLinePlayCtrlListener {
    void onCloseChatRoom();
    void onShowChatRoom();
}
