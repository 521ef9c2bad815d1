package com.welvivel.citylove.msg.socket.entity;

import com.welvivel.citylove.msg.socket.EnumMsgType;
import java.io.Serializable;

/**
 * socket 消息的公共部分：type 决定 MsgTypeContainer 反序列化成哪个子类，uid 为发送者。
 * 可序列化，子类经 Intent 传递时 type、uid 一并带上。
 */
public class BaseSocketEntity implements Serializable {

	private static final long serialVersionUID = 3126547981203542871L;

	private EnumMsgType type;// 消息指令，对应服务器的 type 字段

	private int uid;// 发送者 uid

	public EnumMsgType getType() {
		return type;
	}

	public void setType(EnumMsgType type) {
		this.type = type;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
}
