/*
 * Carries a robot's open-room notice: the inherited sender data plus a face and the recv id, which
 * reads 0 until it is set.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * @ClassName: GroupCallOpenRoomEntity
 * @Description: 机器人通知开房
 */
public class GroupCallOpenRoomEntity extends GroupBaseEntity {
	private String face;

	private int recv; // 女主播id

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}
}
