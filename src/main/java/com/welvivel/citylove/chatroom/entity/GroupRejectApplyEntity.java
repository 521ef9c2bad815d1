/*
 * Carries the rejection of a mic request with the same three fields as the approval entity: a
 * face, the recv id and recv_nickname, on top of the inherited group message data.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * @ClassName: GroupRejectApplyEntity
 * @Description: 拒绝上麦
 */
public class GroupRejectApplyEntity extends GroupBaseEntity {
	private String face;

	private int recv;

	private String recv_nickname;

	public GroupRejectApplyEntity() {
		super();
	}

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
