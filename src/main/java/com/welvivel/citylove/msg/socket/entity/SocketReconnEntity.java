/*
 * Adds no fields or methods to BaseSocketEntity; an instance carries only the base fields.
 */
package com.welvivel.citylove.msg.socket.entity;

public class SocketReconnEntity extends BaseSocketEntity {
}
