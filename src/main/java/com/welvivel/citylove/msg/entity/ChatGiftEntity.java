/*
 * Plain holder for a gift chat message's display data: an image string, a name and two integer
 * amounts, each read and written through a getter and setter with no checks.
 */
package com.welvivel.citylove.msg.entity;

/**
 * 礼物消息(type 7)的内容
 */
public class ChatGiftEntity {

	private String img;

	private String name;

	private int diamond;

	private int charm;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}
}
