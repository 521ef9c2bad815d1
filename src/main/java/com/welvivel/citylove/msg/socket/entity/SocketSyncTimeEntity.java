/*
 * Sync-time command: the base type and uid plus one time string for the server.
 */
package com.welvivel.citylove.msg.socket.entity;

/**
 * synctime：向服务器报告最新的同步时间
 */
public class SocketSyncTimeEntity extends BaseSocketEntity {

	private String time;// 本地已同步到的服务器时间

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
