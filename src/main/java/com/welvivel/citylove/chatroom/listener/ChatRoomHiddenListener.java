/*
 * Fired by ChatFragment whenever the user touches the chat list or taps one of its items.
 */
package com.welvivel.citylove.chatroom.listener;

public interface ChatRoomHiddenListener {
    void onStateContentHidden();
}
