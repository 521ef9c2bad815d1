/*
 * Describes a kick-out from a room with two sets of user data. One set is the sender's face, vip,
 * grade and charm; the other is the receiver's recv id, nickname, vip, charm and grade. All level
 * values are strings, and the receiver fields mirror the sender fields with a recv_ prefix.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * @ClassName: GroupKickOutRoomEntity
 * @Description: 房主踢出房间
 */
public class GroupKickOutRoomEntity extends GroupBaseEntity {

	private String face;

	/**
	 * recv is an int id that reads 0 by default, so an instance built without it looks the same as
	 * one that names id 0.
	 */
	private int recv;

	private String recv_nickname;

	private String recv_vip;

	private String recv_charm;

	private String recv_grade;

	private String vip;

	private String grade;

	private String charm;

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

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getCharm() {
		return charm;
	}

	public void setCharm(String charm) {
		this.charm = charm;
	}
}
