/*
 * Lazily created singleton that stores cached video publish tasks in the table defined by
 * PublishVideoCacheDBHelper, using column names from PublishVideoField. Every query and write runs
 * inside one shared lock and closes the helper before leaving it, so each call reopens the
 * database. The recording-time string is the key: lookup and delete match rows on it, while insert
 * does not check for an existing row with the same time. Reads map the four selected columns into
 * VideoPublishCacheEntity objects in select order.
 */
package com.welvivel.citylove.camera.ui.record.helper;

import android.database.Cursor;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.camera.ui.record.entity.VideoPublishCacheEntity;

import java.util.ArrayList;

/**
 * 视频发布缓存任务数据库控制管理类
 */
public class PublishVideoManager {
    private static PublishVideoManager instance = null;
    // 同步锁
    private static final byte[] LOCK_OBJECT = new byte[0];
    // 帮助类
    private PublishVideoCacheDBHelper dbHelper = null;

    private PublishVideoManager() {
        // The application context lets the helper outlive any single activity.
        dbHelper = new PublishVideoCacheDBHelper(CityLoveApplication.mContext);
    }

    public static PublishVideoManager getInstance() {
        if (instance == null) {
            instance = new PublishVideoManager();
        }
        return instance;
    }
    
    /**
     * 插入视频发布缓存任务
     * @param entity
     */
    public void insertPublishEntity(final VideoPublishCacheEntity entity){
    	// The shared lock keeps one method from closing the helper while another is still using
    	// it.
    	synchronized (LOCK_OBJECT) {
			String sql = "INSERT INTO " + PublishVideoCacheDBHelper.DB_DATES_TABLE
					+ "(" + PublishVideoField.VIDEO_FRAME_POS_FIELD + ", " + PublishVideoField.VIDEO_THUMB_PATH_FIELD + "," + PublishVideoField.VIDEO_PATH_FIELD + ", " + PublishVideoField.VIDEO_TIME_FIELD
					+ ") VALUES (?,?,?,?)";
			// Argument order must match the column list above: frame pos, thumb path, video path,
			// time.
			Object[] bingArgs = {entity.getVideoCachePos(), entity.getCacheThumbPath(), entity.getCacheVideoPath(), entity.getVideoTime()};
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
    }
    
    /**
     * Returns the first row whose time equals videoTime, or null if no row matches or the cursor
     * is null.
     */
    public VideoPublishCacheEntity getVideoPublishEntity(final String videoTime){
    	VideoPublishCacheEntity curr_entity = null;
    	synchronized (LOCK_OBJECT) {
			String sql = "select " + PublishVideoField.VIDEO_FRAME_POS_FIELD + "," + PublishVideoField.VIDEO_THUMB_PATH_FIELD + ","
					+ PublishVideoField.VIDEO_PATH_FIELD + "," + PublishVideoField.VIDEO_TIME_FIELD + " from " + PublishVideoCacheDBHelper.DB_DATES_TABLE
					+ " where " + PublishVideoField.VIDEO_TIME_FIELD + "=?";
			String[] bingArgs = {videoTime};
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, bingArgs);
			if (cursor != null) {
				try {
					if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
						curr_entity = new VideoPublishCacheEntity();
						// Indexes 0 to 3 follow the select list order.
						curr_entity.setVideoCachePos(cursor.getInt(0));
						curr_entity.setCacheThumbPath(cursor.getString(1));
						curr_entity.setCacheVideoPath(cursor.getString(2));
						curr_entity.setVideoTime(cursor.getString(3));
					}
				} catch (Exception e) {	} finally {
					cursor.close();
					dbHelper.close();
				}
			}
		}
    	return curr_entity;
    }
    
    /**
     * 获取本地发布视频缓存的数量
     * @return
     */
    public int getCacheVideoCount() {
    	// Stays 0 when the cursor is null or reading fails, since the exception is swallowed.
    	int count = 0;
		synchronized (LOCK_OBJECT) {
			String sql = "select count(*) from " + PublishVideoCacheDBHelper.DB_DATES_TABLE;
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() >= 1 && cursor.moveToFirst())	{
						count = cursor.getInt(0);
					}
				} catch (Exception e) {
				} finally {
					cursor.close();
					dbHelper.close();
				}
			}
		}
		return count;
	}
    
    /**
     * 删除发布的视频信息
     * @param entity
     */
    public void delPublishEntity(final VideoPublishCacheEntity entity){
    	// A null entity does nothing. The files are removed before the lock is taken, then every
    	// row sharing the entity's time is deleted.
    	if (entity != null) {
			FileUtil.deleteFile(entity.getCacheVideoPath());
			FileUtil.deleteFile(entity.getCacheThumbPath());
    		synchronized (LOCK_OBJECT) {
    			String sql = "DELETE FROM " + PublishVideoCacheDBHelper.DB_DATES_TABLE + " WHERE " + PublishVideoField.VIDEO_TIME_FIELD + "=?";
    			Object[] bingArgs = {entity.getVideoTime()};
    			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
    			dbHelper.close();
			}
		}
    }
   
    /**
     * 获取视频发布缓存任务列表，无记录时返回null
     * @return
     */
    public ArrayList<VideoPublishCacheEntity> getPublishEntityLst(){
    	synchronized (LOCK_OBJECT) {
			String sql = "select " + PublishVideoField.VIDEO_FRAME_POS_FIELD + "," + PublishVideoField.VIDEO_THUMB_PATH_FIELD + "," +
			             PublishVideoField.VIDEO_PATH_FIELD + "," + PublishVideoField.VIDEO_TIME_FIELD + " from " + PublishVideoCacheDBHelper.DB_DATES_TABLE;
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
			ArrayList<VideoPublishCacheEntity> cache_lst = new ArrayList<VideoPublishCacheEntity>();
			VideoPublishCacheEntity curr_entity = null;
			if (cursor != null) {
				try {
					// An empty table returns null rather than the empty list, and the finally
					// block still closes the cursor and helper. A null cursor instead returns the
					// empty list.
					if (cursor.getCount() < 1) {
						return null;
					}
					cursor.moveToFirst();
					// An exception mid-loop ends reading and returns the rows collected so far.
					while (!cursor.isAfterLast()) {
						curr_entity = new VideoPublishCacheEntity();
						curr_entity.setVideoCachePos(cursor.getInt(0));
						curr_entity.setCacheThumbPath(cursor.getString(1));
						curr_entity.setCacheVideoPath(cursor.getString(2));
						curr_entity.setVideoTime(cursor.getString(3));
						cache_lst.add(curr_entity);
						Trace.d("pos:" + curr_entity.getVideoCachePos() + " thumbpath:" + curr_entity.getCacheThumbPath() + " video_path:" + curr_entity.getCacheVideoPath() + " time:" + curr_entity.getVideoTime());
						cursor.moveToNext();
					}
				} catch (Exception e) {	} finally {
					cursor.close();
					dbHelper.close();
				}
			}
			return cache_lst;
    	}
    }

}
