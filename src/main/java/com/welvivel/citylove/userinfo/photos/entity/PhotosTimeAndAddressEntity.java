/*
 * One page of the photo browser. It extends BaseEntity, so a reply for a single photo also carries
 * stat and message. The url field is initialised to an empty string, so getUrl returns that rather
 * than null until set, although setUrl(null) would still store null.
 */
package com.welvivel.citylove.userinfo.photos.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * 照片浏览中的一张照片及其时间、地点和评论。
 * id 为 null 的是尚未加载的占位项；url 未取到时为空串。
 */
public class PhotosTimeAndAddressEntity extends BaseEntity {
	private String id;
	private String url = "";
	private String add_time;
	private String address;
	private ArrayList<CommentEntity> comm;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public ArrayList<CommentEntity> getComm() {
		return comm;
	}

	public void setComm(ArrayList<CommentEntity> comm) {
		this.comm = comm;
	}
}
