/*
 * Adds no fields or methods to BaseSocketEntity, so an instance holds exactly what the base type
 * holds.
 */
package com.welvivel.citylove.msg.socket.entity;

public class SocketHeartEntity extends BaseSocketEntity {
}
