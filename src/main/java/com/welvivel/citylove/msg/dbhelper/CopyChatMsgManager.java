/*
 * Moves message rows from the older DB_CHAT_TABLE into msg_detail_table, then drops the older
 * table. copyOldChatMsgData checks a SharedPreferences flag and tabIsExist before copying with one
 * INSERT ... SELECT. It returns true only when that copy ran. Each helper use closes the database
 * afterwards, so every step reopens it.
 */
package com.welvivel.citylove.msg.dbhelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;

public class CopyChatMsgManager {
    /**
     * Monitor for tabIsExist, separate from the one in ChatFriendDBManager.
     */
    private static final byte[] LOCK_OBJECT = new byte[0];
    private ChatMsgDatabaseDBHelper chatMsgHelper = null;

    /**
     * Opening the database through tabIsExist runs onCreate or onUpgrade as needed, so
     * msg_detail_table exists before any copy.
     */
    public CopyChatMsgManager() {
        chatMsgHelper = new ChatMsgDatabaseDBHelper(CityLoveApplication.mContext);
        Trace.d("new talbe is:" + tabIsExist(ChatMsgDatabaseDBHelper.DB_MSG_DETAIL_TABLE, chatMsgHelper));
    }
    
    public boolean copyOldChatMsgData(){
        boolean result = true;;
        // With the flag unset, the default false means a copy is tried.
        boolean  isReadOldDataOver = SharedPreferenceTool.getInstance().getBoolean("CITY_LOVE_OVER_MSG_DETAIL", false);
        if(!isReadOldDataOver){
            if(tabIsExist(ChatMsgDatabaseDBHelper.DB_CHAT_TABLE, chatMsgHelper)){
                Trace.d("存在旧数据表");
                // Both column lists name the same nine fields in the same order; msg_detail_id
                // comes from AUTOINCREMENT and the extend columns stay null.
                String sql = "insert into "+ ChatMsgDatabaseDBHelper.DB_MSG_DETAIL_TABLE+" (mid,send_uid,msg,add_time,type,distance,send_state,is_read,lid ) "
                        + "select "+ChatMsgField.MID_FIELD+","+ChatMsgField.SEND_UID_FIELD+","+ChatMsgField.MSG_FIELD+ ","+ChatMsgField.ADD_TIME_FIELD +","+ChatMsgField.TYPE_FIELD+","
                        +ChatMsgField.DISTANCE_FIELD+","+ChatMsgField.SEND_STATE+","+ChatMsgField.IS_READ+","+ChatMsgField.LID +"  "
                        +"from "+ ChatMsgDatabaseDBHelper.DB_CHAT_TABLE;
                chatMsgHelper.getWritableDatabase().execSQL(sql);
                chatMsgHelper.close();
                Trace.d("复制成功！");
                // Once the drop succeeds, later calls find no old table and return false, so rows
                // are copied at most once.
                delTable(chatMsgHelper,ChatMsgDatabaseDBHelper.DB_CHAT_TABLE);
            }else{
                result = false;
            }
        }else{
            result = false;
        }
        return result;
    }
    
    private boolean tabIsExist(String tabName, SQLiteOpenHelper tempDbHelper) {
        boolean result = false;
        synchronized (LOCK_OBJECT) {
            if (tabName == null) {
                return false;
            }
            // Counts sqlite_master entries of type 'table' with the trimmed name; a count above 0
            // gives true, and an exception leaves false.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
                    + tabName.trim() + "' ";
            Cursor cursor = tempDbHelper.getReadableDatabase().rawQuery(sql, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        if (count > 0) {
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                tempDbHelper.close();
            }
            return result;
        }
    }
    
    /**
     * DROP TABLE without IF EXISTS fails on a missing table; the only caller runs it after
     * tabIsExist returned true.
     */
    private void delTable(SQLiteOpenHelper tempHelper ,String tableName){
        String dropTableSql = "drop table "+tableName;
        tempHelper.getWritableDatabase().execSQL(dropTableSql);
        tempHelper.close();
    }
}
