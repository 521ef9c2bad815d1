/*
 * Passes a tapped chat message together with a voice user entity so the receiver can show
 * operations on that user.
 */
package com.welvivel.citylove.chatroom.listener;

import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.GroupVoiceEntity;

public interface ChatRoomOperateListener {
    void onShowOperaUser(ChatRoomMsgDetailEntity detailEntity, GroupVoiceEntity uidEntity);
}
