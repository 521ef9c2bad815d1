/*
 * Carries the approval of a mic request: the inherited sender data plus a face, the recv id and
 * recv_nickname of the receiving side. recv reads 0 until it is set.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * @ClassName: GroupAgreeApplyEntity
 * @Description: 房主同意上麦
 */
public class GroupAgreeApplyEntity extends GroupBaseEntity {
	private String face;

	private int recv; // 用户取得的女主播id

	private String recv_nickname;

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

	public String getRecv_nickname() {
		return recv_nickname;
	}

	public void setRecv_nickname(String recv_nickname) {
		this.recv_nickname = recv_nickname;
	}
}
