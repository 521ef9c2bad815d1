/*
 * Stores chat friend rows in chat_friend_table, keyed by mid, and reads them back, through one
 * shared instance. Each method holds the static LOCK_OBJECT around its database work and closes
 * the helper afterwards, so every call reopens the database. insertChatFriendToDb adds a row only
 * when checkIsChatFriend finds none for that mid. getFriendObj reads the first matching row into a
 * FriendEntity.
 */
package com.welvivel.citylove.msg.dbhelper;

import android.database.Cursor;

import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.msg.entity.FriendEntity;

/**
 * 聊天好友接口方法
 */
public class ChatFriendDBManager {
    /**
     * Empty array used only as a monitor, shared through being static.
     */
    private static final byte[] LOCK_OBJECT = new byte[0];
    private static ChatFriendDBManager instance = null;
    private ChatFriendDatabaseDBHelper dbHelper = null;

    private ChatFriendDBManager() {
        dbHelper = new ChatFriendDatabaseDBHelper(CityLoveApplication.mContext);
    }

    public static ChatFriendDBManager getInstance() {
        if (instance == null) {
            instance = new ChatFriendDBManager();
        }
        return instance;
    }

    public void insertChatFriendToDb(FriendEntity friendEntity, String mid) {
        if (friendEntity != null && mid != null) {
            // The check and the insert run under one lock. The nested synchronized in
            // checkIsChatFriend re-enters the same monitor, which Java allows on the same thread.
            synchronized (LOCK_OBJECT) {
                if (!checkIsChatFriend(mid)) {
                    String sql = "INSERT INTO chat_friend_table(mid, friend_uid, face_url, nickname) VALUES (?, ?, ?,?)";
                    // The uid is stored as text by appending ""; getFriendObj turns it back with
                    // Integer.parseInt.
                    Object bingArgs[] = {mid, friendEntity.getUid() + "", friendEntity.getFace(), friendEntity.getNickname()};
                    dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
                    dbHelper.close();
                }
            }

        }
    }

    public boolean checkIsChatFriend(String mid) {
        boolean isFriend = false;
        if (mid == null) return false;
        synchronized (LOCK_OBJECT) {
            String sql = "select * from chat_friend_table where mid=?";
            String bingArgs[] = {mid};
            // True when at least one row has this mid; an exception while reading leaves the
            // result false.
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, bingArgs);
            try {
                if (cursor != null) {
                    if (cursor.getCount() >= 1) {
                        isFriend = true;
                    }
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
                dbHelper.close();
            }
        }

        return isFriend;
    }

    public FriendEntity getFriendObj(String mid) {
        FriendEntity entity = null;
        synchronized (LOCK_OBJECT) {

            if (mid == null) return null;
            String sql = "select * from chat_friend_table WHERE mid=?";
            String bingArgs[] = {mid};
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, bingArgs);
            try {

                // Columns are read by position, 1 friend_uid, 2 face_url, 3 nickname, matching the
                // CREATE TABLE order; no row gives null.
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        entity = new FriendEntity();
                        entity.setUid(Integer.parseInt(cursor.getString(1)));
                        entity.setFace(cursor.getString(2));
                        entity.setNickname(cursor.getString(3));
                    }
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
                dbHelper.close();
            }
            return entity;
        }

    }
}
