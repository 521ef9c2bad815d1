/*
 * Response wrapper, extending BaseEntity, that carries one video's detail record in its detail
 * field.
 */
package com.welvivel.citylove.video.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

/***
 * <p>
 * 视频详情实体类
 * </p>
 * 
 * 
 */
public class VideoDetailEntity extends BaseEntity {
	private VideoDetailInfoEntity detail;

	public VideoDetailInfoEntity getDetail() {
		return detail;
	}

	public void setDetail(VideoDetailInfoEntity detail) {
		this.detail = detail;
	}
}
