/*
 * Callbacks that refresh media (dynamic) messages: the whole list, a single item's send state, and
 * its image animation.
 */
package com.welvivel.citylove.chatroom.listener;

import com.welvivel.citylove.chatroom.entity.ChatRoomMediaEntity;

public interface ChatRoomMediaListener  {
    void onUpdateMediaMsg();

    /**发送状态更新*/
    void onUpdateSendState(ChatRoomMediaEntity entity);

    /**开始图片动画*/
    void onStartPlayImgAnimation(ChatRoomMediaEntity entity);

    /**停止播放图片动画*/
    void onStopPlayImgAnimation(ChatRoomMediaEntity entity);
}
