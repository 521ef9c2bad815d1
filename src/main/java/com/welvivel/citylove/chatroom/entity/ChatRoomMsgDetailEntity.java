/*
 * Content plus optional receiver of a room text or gift message. ChatRoomActivity sets it as the
 * data of an outgoing text message and fills the recv fields only when the user chose someone to
 * speak to. It also serves as the target-user record in the user action dialog, where a recv of 0
 * means no user.
 */
package com.welvivel.citylove.chatroom.entity;

import java.io.Serializable;

/**
 * 聊天室文字、礼物消息的内容及接收者信息
 */
public class ChatRoomMsgDetailEntity implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable across compatible changes.
	 */
	private static final long serialVersionUID = -660273381923577913L;

	private String msg;

	/**
	 * An int, while the receiver levels below are Strings. ChatRoomActivity builds those with
	 * value + "" from int levels.
	 */
	private int recv;// 接收者 uid

	private String recv_nickname;

	private String recv_vip;

	private String recv_charm;

	private String recv_grade;

	private String img;// 礼物图片

	private String name;// 礼物名称

	private int diamond;

	private int charm;

	private int type;// 1飞吻 2鞭鞭到 3踢出 4鲜花

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}

	public String getRecv_nickname() {
		return recv_nickname;
	}

	public void setRecv_nickname(String recv_nickname) {
		this.recv_nickname = recv_nickname;
	}

	public String getRecv_vip() {
		return recv_vip;
	}

	public void setRecv_vip(String recv_vip) {
		this.recv_vip = recv_vip;
	}

	public String getRecv_charm() {
		return recv_charm;
	}

	public void setRecv_charm(String recv_charm) {
		this.recv_charm = recv_charm;
	}

	public String getRecv_grade() {
		return recv_grade;
	}

	public void setRecv_grade(String recv_grade) {
		this.recv_grade = recv_grade;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
