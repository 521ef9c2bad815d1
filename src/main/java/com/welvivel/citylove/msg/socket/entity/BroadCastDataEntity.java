/*
 * Mutable, Serializable payload of one site-wide broadcast; a single class covers every kind,
 * msg_type tells which of the other fields matter, and nothing here checks that they agree.
 */
package com.welvivel.citylove.msg.socket.entity;

import java.io.Serializable;

/**
 * 全站广播的内容
 */
public class BroadCastDataEntity implements Serializable {

	/**
	 * Fixed serial id; changing it breaks deserializing objects written under the old value.
	 */
	private static final long serialVersionUID = -2380934459211290475L;

	private String msg_type;// txt voice web vip diamond hoting gift redbag

	private String msg;

	/**
	 * url, title and pic stay null unless set, so a kind that does not use them leaves them null.
	 */
	private String url;

	private String title;

	private String pic;

	private int length;// 语音时长(秒)

	private int gid;// 房间号

	private int is_top;// 1 置顶

	/**
	 * recv_uid stays 0 and recv_name null if never set.
	 */
	private int recv_uid;

	private String recv_name;

	/**
	 * Not transient, so the local play flag is serialized with the server fields and survives a
	 * pass through an Intent.
	 */
	private int voicePlayState;// 本地语音播放状态 0未播放 1已播放

	public String getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public int getIs_top() {
		return is_top;
	}

	public void setIs_top(int is_top) {
		this.is_top = is_top;
	}

	public int getRecv_uid() {
		return recv_uid;
	}

	public void setRecv_uid(int recv_uid) {
		this.recv_uid = recv_uid;
	}

	public String getRecv_name() {
		return recv_name;
	}

	public void setRecv_name(String recv_name) {
		this.recv_name = recv_name;
	}

	public int getVoicePlayState() {
		return voicePlayState;
	}

	public void setVoicePlayState(int voicePlayState) {
		this.voicePlayState = voicePlayState;
	}
}
