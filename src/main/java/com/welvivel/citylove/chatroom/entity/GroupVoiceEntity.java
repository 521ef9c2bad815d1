/*
 * Describes one user in a mute or unmute event, with face, money, a recv id, the gag and seat
 * flags, and two sets of levels. The user's own vip, grade and charm are ints while the recv
 * levels are strings, so the two sets are read and compared differently.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * @ClassName: GroupVoiceEntity
 * @Description: 禁言用户
 */
public class GroupVoiceEntity extends GroupBaseEntity {

	private String face;

	private int money;

	private int recv;

	/**
	 * As an int, gag reads 0 when it is never set, and 0 is the mute value, so an unset instance
	 * looks muted.
	 */
	private int gag; // 1为取消禁言，0为禁言

	/**
	 * An unset seat likewise reads 0 and so marks the user as an ordinary user.
	 */
	private int seat; // 1为管理员，0为普通用户

	private int vip; // 会员等级

	private int grade; // 用户等级

	private int charm; // 魅力值等级

	private String recvVip; // 会员等级

	private String recvGrade; // 用户等级

	private String recvCharm;

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getGag() {
		return gag;
	}

	public void setGag(int gag) {
		this.gag = gag;
	}

	public int getSeat() {
		return seat;
	}

	public void setSeat(int seat) {
		this.seat = seat;
	}

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}

	public String getRecvVip() {
		return recvVip;
	}

	public void setRecvVip(String recvVip) {
		this.recvVip = recvVip;
	}

	public String getRecvGrade() {
		return recvGrade;
	}

	public void setRecvGrade(String recvGrade) {
		this.recvGrade = recvGrade;
	}

	public String getRecvCharm() {
		return recvCharm;
	}

	public void setRecvCharm(String recvCharm) {
		this.recvCharm = recvCharm;
	}
}
