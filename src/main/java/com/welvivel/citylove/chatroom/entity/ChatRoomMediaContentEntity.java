/*
 * One content bean shared by several message kinds, so a given message fills only the fields its
 * kind uses. The rest keep Java defaults: null for strings, 0 for play_time, 0.0 for lat and lon.
 * Being Serializable, it can be passed whole in Intent extras or Bundles.
 */
package com.welvivel.citylove.chatroom.entity;

import java.io.Serializable;

/**
 * 聊天室图片、语音、视频、位置、红包消息的内容
 */
public class ChatRoomMediaContentEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
	 * changes. Changing it makes them fail to deserialize.
	 */
	private static final long serialVersionUID = 4470150271934421689L;

	private String url;// 语音、视频、网页地址

	private int play_time;// 语音时长(秒)

	private String small;

	private String big;

	private String thumb;// 视频缩略图

	private String address;

	/**
	 * An unset value reads as 0.0, which is also a valid coordinate.
	 */
	private double lat;

	private double lon;

	private String title;

	private String msg;

	private String pic;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPlay_time() {
		return play_time;
	}

	public void setPlay_time(int play_time) {
		this.play_time = play_time;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getBig() {
		return big;
	}

	public void setBig(String big) {
		this.big = big;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
}
