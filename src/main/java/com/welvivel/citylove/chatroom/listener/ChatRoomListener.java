/*
 * Callbacks a receiver implements to react to chat room packets, one per event kind. Room events
 * such as enter, exit, kick-out, call-open and sentiment arrive as typed entities, gifts arrive as
 * message details, and gag state and chat-state reasons arrive as plain strings.
 */
package com.welvivel.citylove.chatroom.listener;

import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.GroupCallOpenRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupEnterRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupExitRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupKickOutRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupSentimentEntity;

/**
 * Description:收到包之后的处理
 */
public interface ChatRoomListener {
    void onGagStateUpdateUI(String gagState);
    void onExitRoom(GroupExitRoomEntity entity);
    void onEnterRoom(GroupEnterRoomEntity entity);
    void onKickOutRoom(GroupKickOutRoomEntity entity);
    void onCallOpenRoom(GroupCallOpenRoomEntity entity);
    void onUpdateChatState(String reason);
    void onHotingPerson(GroupSentimentEntity entity);
    /**
     * Carries no payload. It only signals that initial data has been loaded.
     */
    void onInitDataComplete();
    void onSendGift(ChatRoomMsgDetailEntity entity);
    void onFavoriteUserUpdateUI();
}
