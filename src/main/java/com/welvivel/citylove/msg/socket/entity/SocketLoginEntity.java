package com.welvivel.citylove.msg.socket.entity;

/**
 * login：socket 登录成功，只有公共字段
 */
public class SocketLoginEntity extends BaseSocketEntity {
}
