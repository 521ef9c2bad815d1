/*
 * Opens the publish-task SQLite database and creates its single table: an autoincrement id plus
 * frame position, thumbnail path, video path and time columns, named by PublishVideoField.
 */
package com.welvivel.citylove.camera.ui.record.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 视频发布缓存任务DB
 */
public class PublishVideoCacheDBHelper extends SQLiteOpenHelper{
	// 数据库名称
	public static final String DB_NAME = "publish_video_db";
	// 数据库记录表名称
	public static final String DB_DATES_TABLE = "publish_video_table";
	// 数据库版本号
	public static final int DB_VERSION = 1;
	
	public PublishVideoCacheDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade run this statement again without failing on an existing
		// table.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_DATES_TABLE + " (" + PublishVideoField.VIDEO_MAIN_ID_FIELD + " integer primary key AUTOINCREMENT, "
		         + " " + PublishVideoField.VIDEO_FRAME_POS_FIELD + " integer, " + PublishVideoField.VIDEO_THUMB_PATH_FIELD + " text, " + PublishVideoField.VIDEO_PATH_FIELD + " text, " + PublishVideoField.VIDEO_TIME_FIELD + " text" +
		         ")");
	}

	/**
	 * An existing table keeps its rows and schema, since the create statement is skipped for it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 创建新表实现升级
		onCreate(db);
	}

}
