/*
 * Private chat message as carried over the socket: the base type and uid plus receiver, both
 * message ids, type, sender nickname, time and the structured content object.
 */
package com.welvivel.citylove.msg.socket.entity;

import com.welvivel.citylove.msg.entity.ChatContentEntity;

/**
 * priv：私聊消息
 */
public class SocketPrivEntity extends BaseSocketEntity {

	private String id;// 服务器消息id

	private String lid;// 本地消息id，自己发出的消息由服务器原样带回

	private int recv;// 接收者 uid

	/**
	 * An int here, while the stored row keeps type as an int and msg_type as a String, so convert
	 * when copying between them.
	 */
	private int msg_type;// 消息类型 0文字 1图片 2位置 3语音 4视频 7礼物 ...

	private String nickname;// 发送者昵称

	/**
	 * Kept as a string; callers parse it before any arithmetic or comparison.
	 */
	private String time;// 发送时间(秒)

	private ChatContentEntity data;// 消息内容

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public ChatContentEntity getData() {
		return data;
	}

	public void setData(ChatContentEntity data) {
		this.data = data;
	}
}
