/*
 * A single callback to refresh the display when guest voice users change.
 */
package com.welvivel.citylove.chatroom.listener;

/**
 * Description:嘉宾上下麦更新界面
 */
public interface GuestUserListener {
    void onUpdateVoiceUser();
}
