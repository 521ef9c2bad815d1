/*
 * Callbacks for actions on one media entry: audio state setup, viewing a user, video, web page,
 * photo, deleting a shared entry, and showing a map.
 */
package com.welvivel.citylove.chatroom.listener;

import com.welvivel.citylove.chatroom.entity.ChatRoomMediaEntity;

/**
 * Description:动态聊的播放暂停、浏览网页、查看用户信息、播放视频回调
 * 查看图片回调、删除分享的动态、显示地图
 */
public interface RoomMediaEventListener {
    /**
     * state is an int supplied by the caller together with the entity it applies to.
     */
    void initAudioData(ChatRoomMediaEntity entity, int state);
    void onLookFriendInfo(String uid, String from);
    void onStartPlayVideo(ChatRoomMediaEntity entity);
    void onBrowseWeb(ChatRoomMediaEntity entity);
    void onBrowseChatPhoto(ChatRoomMediaEntity entity);
    void onDelItem(ChatRoomMediaEntity entity);
    void onShowMap(ChatRoomMediaEntity entity);
}
