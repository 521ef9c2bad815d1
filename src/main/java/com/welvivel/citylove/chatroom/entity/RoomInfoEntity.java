/*
 * Plain data holder for one chat room's info, filled and read only through its getters and
 * setters, which do no checking. ChatRoomThemeActivity reads the name from the copy held by
 * ChatRoomManager to prefill its editor, and it writes a new name back after the server accepts a
 * rename. Field and accessor names keep the same underscored spelling, so rename each field
 * together with its getter and setter.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * Description:聊天室信息
 */
public class RoomInfoEntity {
    /**
     * The server-side room uid, held as a long.
     */
    private long uid;
    /**
     * The room's display name. The theme editor shows it and replaces it when a rename succeeds.
     */
    private String name;
    private String pic;
    private String manager;
    private int live_total;
    private int atten_total;
    private int gift_total;
    private int status;
    private int is_live;
    private long start_time;
    private long add_time;
    private int share_total;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public int getLive_total() {
        return live_total;
    }

    public void setLive_total(int live_total) {
        this.live_total = live_total;
    }

    public int getAtten_total() {
        return atten_total;
    }

    public void setAtten_total(int atten_total) {
        this.atten_total = atten_total;
    }

    public int getGift_total() {
        return gift_total;
    }

    public void setGift_total(int gift_total) {
        this.gift_total = gift_total;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_live() {
        return is_live;
    }

    public void setIs_live(int is_live) {
        this.is_live = is_live;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getAdd_time() {
        return add_time;
    }

    public void setAdd_time(long add_time) {
        this.add_time = add_time;
    }

    public int getShare_total() {
        return share_total;
    }

    public void setShare_total(int share_total) {
        this.share_total = share_total;
    }
}
