package com.welvivel.citylove.userinfo.photos.entity;

import java.util.Comparator;

public class PhotosDetailCompare implements Comparator<PhotosDetailEntity>{

	/**
	 * Sorts larger upload times first, but entries with an upload time of 1 are always placed last.
	 */
	public int compare(PhotosDetailEntity lhs, PhotosDetailEntity rhs) {
		int result=0;
		if (lhs.getUploadTime()==1 && rhs.getUploadTime()==1) {
			result=0;
		}else if (lhs.getUploadTime()==1) {
			result=1;
		}else if (rhs.getUploadTime()==1) {
			result=-1;
		}else if (lhs.getUploadTime() > rhs.getUploadTime()) {
			result= -1;
		} else if (lhs.getUploadTime() >= rhs.getUploadTime()){
			result= 0;
		} else {
			result= 1;
		}
		return result;
	}

}
