/*
 * Gathers the four parts of a room's opening state: the room info, a list of media entries, a list
 * of chat messages and the anchor's user info. Each part is a separate field with its own getter
 * and setter, and a part that is never set reads as null.
 */
package com.welvivel.citylove.chatroom.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class ChatRoomInitEntity extends BaseEntity {

    private RoomInfoEntity info;

    public RoomInfoEntity getInfo() {
        return info;
    }

    public void setInfo(RoomInfoEntity info) {
        this.info = info;
    }

    /**
     * The media list holds ChatRoomMediaEntity items and chat holds ChatRoomMsgEntity items, so
     * the two lists carry different message shapes.
     */
    private ArrayList<ChatRoomMediaEntity> list;

    public ArrayList<ChatRoomMediaEntity> getList() {
        return list;
    }

    public void setList(ArrayList<ChatRoomMediaEntity> list) {
        this.list = list;
    }

    private ArrayList<ChatRoomMsgEntity> chat;

    public ArrayList<ChatRoomMsgEntity> getChat() {
        return chat;
    }

    public void setChat(ArrayList<ChatRoomMsgEntity> chat) {
        this.chat = chat;
    }

    private ChatRoomAnchorUserInfoEntity anchor;

    public ChatRoomAnchorUserInfoEntity getAnchor() {
        return anchor;
    }

    public void setAnchor(ChatRoomAnchorUserInfoEntity anchor) {
        this.anchor = anchor;
    }
}
