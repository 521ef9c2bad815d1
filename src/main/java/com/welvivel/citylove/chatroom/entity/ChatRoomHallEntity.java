/*
 * Bean for one room in the hall list. uid is a String, while ChatRoomActivity reads its room
 * number with getIntExtra, so opening this room needs uid parsed to an int first. A String extra
 * would read as 0 and close that screen.
 */
package com.welvivel.citylove.chatroom.entity;

/**
 * 语音厅列表中的一个房间
 */
public class ChatRoomHallEntity {

	private String uid;// 房主 uid，即房间号

	private String name;// 房间名

	private String pic;

	private String distance;

	private int is_live;// 1 直播中

	private int charm;

	private int grade;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getIs_live() {
		return is_live;
	}

	public void setIs_live(int is_live) {
		this.is_live = is_live;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}
}
