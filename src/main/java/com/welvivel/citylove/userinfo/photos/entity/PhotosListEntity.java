/*
 * Holds a list of photo detail entries, adding one settable photo list to the fields inherited
 * from BaseEntity.
 */
package com.welvivel.citylove.userinfo.photos.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class PhotosListEntity extends BaseEntity{

	private ArrayList<PhotosDetailEntity> photo;

	public ArrayList<PhotosDetailEntity> getPhoto() {
		return photo;
	}

	public void setPhoto(ArrayList<PhotosDetailEntity> photo) {
		this.photo = photo;
	}
	
}
