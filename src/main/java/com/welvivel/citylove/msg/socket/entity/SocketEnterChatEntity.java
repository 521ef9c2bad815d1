/*
 * Carries a group id and a new_total value, both kept as strings, on top of BaseSocketEntity; the
 * accessors store and return them unchanged.
 */
package com.welvivel.citylove.msg.socket.entity;

public class SocketEnterChatEntity extends BaseSocketEntity {
    private String gid;
    private String new_total;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getNew_total() {
        return new_total;
    }

    public void setNew_total(String new_total) {
        this.new_total = new_total;
    }
}
