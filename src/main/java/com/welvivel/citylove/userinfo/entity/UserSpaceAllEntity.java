/*
 * Gathers one user's space data into a single response model: the UserSpaceEntity profile, lists
 * of photos, videos and question entries, a DatesInfoEntity, a list of gift strings and several
 * integer counters. Every member is a bare getter and setter pair with no validation or
 * derivation. List and object fields therefore stay null, and int fields stay 0, until they are
 * set, so callers must check for null before iterating.
 */
package com.welvivel.citylove.userinfo.entity;

import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.photos.entity.PhotosDetailEntity;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseEntity;
import com.welvivel.citylove.video.entity.VideoInfoEntity;

import java.util.ArrayList;

public class UserSpaceAllEntity extends BaseEntity {
	private UserSpaceEntity userinfo;
	private int percent;
	private ArrayList<PhotosDetailEntity> photo;
	private int visit;
	private int atten;
	private DatesInfoEntity dates;
	private ArrayList<String> gifts;
	/**
	 * Stored apart from the gifts list and never derived from it, so it need not equal
	 * gifts.size().
	 */
	private int gift_nums;
	private ArrayList<VideoInfoEntity> videos;// 视频
	private ArrayList<ChooseSpouseEntity> qa;
	
	
	public UserSpaceEntity getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(UserSpaceEntity userinfo) {
		this.userinfo = userinfo;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public ArrayList<PhotosDetailEntity> getPhoto() {
		return photo;
	}

	public void setPhoto(ArrayList<PhotosDetailEntity> photo) {
		this.photo = photo;
	}

	public int getVisit() {
		return visit;
	}

	public void setVisit(int visit) {
		this.visit = visit;
	}

	public int getAtten() {
		return atten;
	}

	public void setAtten(int atten) {
		this.atten = atten;
	}

	public DatesInfoEntity getDates() {
		return dates;
	}

	public void setDates(DatesInfoEntity dates) {
		this.dates = dates;
	}

	public ArrayList<String> getGifts() {
		return gifts;
	}

	public void setGifts(ArrayList<String> gifts) {
		this.gifts = gifts;
	}

	public int getGift_nums() {
		return gift_nums;
	}

	public void setGift_nums(int gift_nums) {
		this.gift_nums = gift_nums;
	}

	public ArrayList<VideoInfoEntity> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoInfoEntity> videos) {
		this.videos = videos;
	}
	
	public ArrayList<ChooseSpouseEntity> getQa() {
		return qa;
	}

	public void setQa(ArrayList<ChooseSpouseEntity> qa) {
		this.qa = qa;
	}

}
