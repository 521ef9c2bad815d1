/*
 * Serializable holder for one cached video publish task: the video file path, the thumbnail path,
 * the recording time string and the frame position. PublishVideoManager maps each field to a
 * column and uses the time string as the lookup key.
 */
package com.welvivel.citylove.camera.ui.record.entity;

import java.io.Serializable;

/**
 * 视频录制封装类
 */
public class VideoPublishCacheEntity implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -4925005596002491456L;
	/**
	 * 视频本地缓存路径
	 */
	private String cacheVideoPath;
	/**
	 * 视频本地缩略图路径
	 */
	private String cacheThumbPath;
	/**
	 * 视频录制时间
	 */
    private String videoTime;
    /**
     * 视频帧位置
     */
    private int videoCachePos;
    
	public String getCacheVideoPath() {
		return cacheVideoPath;
	}
	public void setCacheVideoPath(String cacheVideoPath) {
		this.cacheVideoPath = cacheVideoPath;
	}
	public String getCacheThumbPath() {
		return cacheThumbPath;
	}
	public void setCacheThumbPath(String cacheThumbPath) {
		this.cacheThumbPath = cacheThumbPath;
	}
	public String getVideoTime() {
		return videoTime;
	}
	public void setVideoTime(String videoTime) {
		this.videoTime = videoTime;
	}
	public int getVideoCachePos() {
		return videoCachePos;
	}
	public void setVideoCachePos(int videoCachePos) {
		this.videoCachePos = videoCachePos;
	}
    
}
