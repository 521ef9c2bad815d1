/*
 * Data for one cell of the album grid: the server fields id, url and uploadTime, plus localPath
 * and localUpState. PhotosActivity sets the last two only on the add cell, where they show upload
 * progress and keep a failed file for retry.
 */
package com.welvivel.citylove.userinfo.photos.entity;

/**
 * 相册中的一张照片。id 为 "-1" 且 url 为 "first" 的是添加照片的封面。
 * localUpState：0 未上传，1 正在上传，2 上传失败；localPath 为本地文件。
 */
public class PhotosDetailEntity {
	private String id;
	private String url;
	private String localPath;
	private int localUpState;
	/**
	 * Filled from uploadTime in the upload reply. optLong gives 0 there when the key is missing.
	 */
	private long uploadTime;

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

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getLocalUpState() {
		return localUpState;
	}

	public void setLocalUpState(int localUpState) {
		this.localUpState = localUpState;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}
}
