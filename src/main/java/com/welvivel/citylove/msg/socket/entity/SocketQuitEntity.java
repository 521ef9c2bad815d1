/*
 * Declares nothing beyond BaseSocketEntity; an instance carries only the base fields.
 */
package com.welvivel.citylove.msg.socket.entity;

public class SocketQuitEntity extends BaseSocketEntity {
}
