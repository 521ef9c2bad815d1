/*
 * Plain data holder for a face-match share response. It inherits the status code and message from
 * BaseEntity, so a caller can check stat before reading the share fields. Each getter and setter
 * only stores or returns its field, with no checks.
 */
package com.welvivel.citylove.find.face.entity;

import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.wxapi.ShareEntity;

/**
 * 夫妻相/明星脸结果图的分享信息：url 为结果图地址，memo 为分享文字，
 * share 用于分享，complete 用于分享成功后的回调。
 */
public class FaceShareEntity extends BaseEntity {
	private String url;
	private String memo;
	private ShareEntity share;
	private ShareEntity complete;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public ShareEntity getShare() {
		return share;
	}

	public void setShare(ShareEntity share) {
		this.share = share;
	}

	public ShareEntity getComplete() {
		return complete;
	}

	public void setComplete(ShareEntity complete) {
		this.complete = complete;
	}
}
