package com.welvivel.citylove.camera.ui.record.helper;

/**
 * 视频发布缓存任务对应表数据库字段
 */
public class PublishVideoField {
    
	/**
	 * 自增长主键
	 */
	public static final String VIDEO_MAIN_ID_FIELD = "video_main_id";
    
	/**
	 * 视频帧位置
	 */
    public static final String VIDEO_FRAME_POS_FIELD = "video_frame_pos_field";
    
	// 视频缓存路径
	public static final String VIDEO_PATH_FIELD = "video_path_field";
	// 缩略图缓存路径
	public static final String VIDEO_THUMB_PATH_FIELD = "thumb_path_field";
	// 缓存时间作为判断条件
	public static final String VIDEO_TIME_FIELD = "video_time_field";
	
}
