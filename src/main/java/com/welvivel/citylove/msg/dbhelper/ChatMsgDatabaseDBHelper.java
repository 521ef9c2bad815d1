/*
 * Opens chat_msg_list_db at version 3 and creates msg_detail_table, the per-message store with an
 * autoincrement id. DB_CHAT_TABLE names an older table in the same database that this helper never
 * creates; CopyChatMsgManager copies rows out of it.
 */
package com.welvivel.citylove.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatMsgDatabaseDBHelper extends SQLiteOpenHelper {
    // 数据库名称
    public static final String DB_NAME = "chat_msg_list_db";
    // 数据库表名
    public static final String DB_CHAT_TABLE = "chat_msg_list_table";
    // 数据库版本
    public static final int DB_VERSION = 3;
    public static final String DB_MSG_DETAIL_TABLE = "msg_detail_table";

    public ChatMsgDatabaseDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Holds one row per message: mid, sender, msg body, add_time as text, type, send and read
        // state as integers, and three spare extend columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                        DB_MSG_DETAIL_TABLE + " (" + 
                        "msg_detail_id integer primary key AUTOINCREMENT, " + 
                        " mid TEXT, send_uid TEXT," +
                        " msg TEXT," +
                        " add_time TEXT," +
                        " type integer, distance TEXT, " +
                        "send_state integer, is_read integer , lid TEXT," +
                        "extend_field_one TEXT ,extend_field_two TEXT," +
                        "extend_field_three TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Creates msg_detail_table if missing and leaves other tables, including DB_CHAT_TABLE, in
        // place, so the old rows are still there to copy.
        onCreate(db);
    }
}
