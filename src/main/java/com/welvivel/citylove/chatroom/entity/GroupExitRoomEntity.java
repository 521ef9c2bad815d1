/*
 * Adds only the leaver's face to GroupBaseEntity's shared message fields.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * out：离开房间
 */
public class GroupExitRoomEntity extends GroupBaseEntity {

	private String face;

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}
}
