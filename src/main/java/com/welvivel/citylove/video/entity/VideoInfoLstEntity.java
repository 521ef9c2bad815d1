/*
 * Response wrapper, extending BaseEntity, whose list holds one page of videos; the grid screen
 * treats null or empty as no more data.
 */
package com.welvivel.citylove.video.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/***
 * <p>
 * 视频广场实体类
 * </p>
 * 
 * 
 */
public class VideoInfoLstEntity extends BaseEntity {
	private ArrayList<VideoInfoEntity> list;

	public ArrayList<VideoInfoEntity> getList() {
		return list;
	}

	public void setList(ArrayList<VideoInfoEntity> lst) {
		this.list = lst;
	}
}
