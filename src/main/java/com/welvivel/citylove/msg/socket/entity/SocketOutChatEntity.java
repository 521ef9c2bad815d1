package com.welvivel.citylove.msg.socket.entity;

/**
 * out：离开聊天，只有公共字段
 */
public class SocketOutChatEntity extends BaseSocketEntity {
}
