/*
 * Adds the entrant's face and levels to GroupBaseEntity. The levels are Strings, as in the kickout
 * message that ChatRoomActivity builds with me.getVip() + "". ChatRoomActivity's onEnterRoom only
 * refreshes the online count from it.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * enter：进入房间
 */
public class GroupEnterRoomEntity extends GroupBaseEntity {

	private String face;

	private String vip;

	private String charm;

	private String grade;

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getCharm() {
		return charm;
	}

	public void setCharm(String charm) {
		this.charm = charm;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}
}
