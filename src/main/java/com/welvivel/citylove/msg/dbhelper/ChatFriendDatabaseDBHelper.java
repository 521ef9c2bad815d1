/*
 * Opens the chat_friend_db SQLite database and creates its one table: a row per mid holding friend
 * uid, face URL and nickname, all as text.
 */
package com.welvivel.citylove.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatFriendDatabaseDBHelper extends SQLiteOpenHelper {
    // 数据库名称
    public static final String DB_NAME = "chat_friend_db";
    // 数据库表名
    public static final String DB_CHAT_FRIEND_TABLE = "chat_friend_table";

    // 数据库版本
    public static final int DB_VERSION = 1;

    public ChatFriendDatabaseDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ChatFriendDBManager reads these columns by index, so their order here matters.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_CHAT_FRIEND_TABLE + " (mid TEXT primary key,  friend_uid TEXT, face_url TEXT, nickname TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rerunning the IF NOT EXISTS create leaves an existing table and its rows as they are.
        onCreate(db);
    }
}
