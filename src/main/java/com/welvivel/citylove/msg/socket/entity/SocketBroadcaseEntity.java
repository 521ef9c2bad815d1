/*
 * Holds one broadcast message on top of the fields that BaseSocketEntity carries: a time string, a
 * user-info object and a data object. Each is set and read through plain accessors with no checks.
 */
package com.welvivel.citylove.msg.socket.entity;

import java.io.Serializable;

public class SocketBroadcaseEntity extends BaseSocketEntity implements Serializable {
    /**
     * Fixed so the serialized form stays compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = -7042734263172359355L;
    private String time;
    private BroadCastUserInfoEntity userinfo;
    private BroadCastDataEntity data;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public BroadCastUserInfoEntity getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(BroadCastUserInfoEntity userinfo) {
        this.userinfo = userinfo;
    }

    public BroadCastDataEntity getData() {
        return data;
    }

    public void setData(BroadCastDataEntity data) {
        this.data = data;
    }
}
