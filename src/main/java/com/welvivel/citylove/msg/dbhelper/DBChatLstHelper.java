/*
 * Opens the chatroom_list database and creates chatroom_list_table from the DBChatLstField names,
 * plus a composite index. onUpgrade reruns the same statements, whose IF NOT EXISTS clauses leave
 * an existing table and index untouched.
 */
package com.welvivel.citylove.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBChatLstHelper extends SQLiteOpenHelper{

	
	// 数据库名称
		public static final String DB_NAME = "chatroom_list";
		// 数据库表名
		public static final String DB_CHAT_TABLE = "chatroom_list_table";
		public static final String DB_INDEX_NAME = "chat_index_name";
		
		
		// 数据库版本
		public static final int DB_VERSION = 1;
	
	public DBChatLstHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
		
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// chat_mid is the primary key, so each chat has one row; ids and counts are integers,
			// while times, profile fields and extend fields are text.
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
										DB_CHAT_TABLE + " (" + 
										DBChatLstField.CHAT_MID + " TEXT primary key, " + 
										DBChatLstField.OWNER_UID + " integer," +
											DBChatLstField.SEND_UID + " integer," +
										DBChatLstField.MSG_CONTENT + " TEXT," +
										DBChatLstField.CHAT_TYPE + " integer," +
										
										
										DBChatLstField.LST_TIEM + " TEXT," +
										DBChatLstField.SYNC_SERVER_TIME + " TEXT," +
										DBChatLstField.IS_READ + " integer," +
										DBChatLstField.MSG_TYPE + " integer," +
										DBChatLstField.SEND_STATE + " integer," +
										DBChatLstField.NEW_MSG_TOTAL + " integer," +
										DBChatLstField.FACE + " TEXT," +
										DBChatLstField.NICKANME + " TEXT," +
										DBChatLstField.DISTANCE + " TEXT," +
										DBChatLstField.AGE + " TEXT," +
										DBChatLstField.SEX + " TEXT," +
										DBChatLstField.HGIGHT + " TEXT," +
										DBChatLstField.GOOD + " TEXT," +
										DBChatLstField.ONE_EXTEND_FILED + " TEXT," +
										DBChatLstField.TWO_EXTEND_FILED + " TEXT" + ")");
			// The index is ordered chat_mid, owner_uid, last_time, server_time; SQLite can use it
			// for lookups that constrain a leading prefix, such as chat_mid alone or chat_mid with
			// owner_uid.
			db.execSQL("create index if not exists "
					+ DBChatLstHelper.DB_INDEX_NAME + " on "+DBChatLstHelper.DB_CHAT_TABLE+"("
					
					+ DBChatLstField.CHAT_MID + ","
					+ DBChatLstField.OWNER_UID + ","
					+ DBChatLstField.LST_TIEM + ","
					+ DBChatLstField.SYNC_SERVER_TIME
					+ ")");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Rerunning onCreate keeps existing rows and creates the table or index only when
			// missing.
			onCreate(db);

		}

	
	

}
