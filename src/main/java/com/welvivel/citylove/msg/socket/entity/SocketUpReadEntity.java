/*
 * Adds one int field, recv, to BaseSocketEntity; it holds 0 until setRecv stores a value.
 */
package com.welvivel.citylove.msg.socket.entity;

public class SocketUpReadEntity extends BaseSocketEntity {
    private int recv;

    public int getRecv() {
        return recv;
    }

    public void setRecv(int recv) {
        this.recv = recv;
    }
}
