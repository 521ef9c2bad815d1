/*
 * Adds the new vip, grade and charm levels as ints to the shared GroupBaseEntity fields.
 * GroupEnterRoomEntity carries the same three as Strings.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * upgrade、upcharm：用户升级、魅力值提升
 */
public class ChatRoomUpGradeEntity extends GroupBaseEntity {

	private int vip;

	private int grade;

	private int charm;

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
}
