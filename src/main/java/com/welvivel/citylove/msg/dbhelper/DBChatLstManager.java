package com.welvivel.citylove.msg.dbhelper;

import android.database.Cursor;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;

import java.util.ArrayList;

/**
 * 主界面的会话列表的数据库操作
 * 
 */
public class DBChatLstManager {

	/**
	 * Zero-length array used only as a monitor. Every database call below runs inside it because
	 * each one ends by closing the shared helper, and an unlocked call could close the database
	 * under another thread's query.
	 */
	private static final byte[] LOCK_OBJECT = new byte[0];
	
	private static DBChatLstManager instance = null;

	private DBChatLstHelper dbHelper = null;

	//每页读取的会话条数
	private static final int CHAT__PAGE_NUM = 25;

	private DBChatLstManager() {
		dbHelper = new DBChatLstHelper(CityLoveApplication.mContext);
	}

	/**
	 * Lazily creates the one manager; its helper is bound to the application context, not to any
	 * activity.
	 */
	public static DBChatLstManager getInstance() {
		if (instance == null) {
			instance = new DBChatLstManager();
		}
		return instance;
	}

	/**
	 * 更新会话列表
	 * 
	 * @param entity
	 */
	public void insertDBLstEntity(final DBChatLstEntity entity) {
		// A row needs a conversation id and a nonzero owner; anything else is dropped silently.
		if (entity == null || entity.getMid() == null
				|| entity.getOwnerUid() == 0) {
			return;
		}
		// 只接受8位的拥有者id
		if ((String.valueOf(entity.getOwnerUid())).length() != 8){
			// The length counts the text form, so 12345678 passes and 1234567 or 123456789 are
			// dropped. A negative id like -1234567 also has eight characters and passes.
			return;
		}
		// Only types 0-4, 6-9, 100 and 101 reach the list; type 5 and any other value are ignored.
		if (entity.getMsgType() != 0 && entity.getMsgType() != 1
				&& entity.getMsgType() != 6
				&& entity.getMsgType() != 101
				&& entity.getMsgType() != 100
				&& entity.getMsgType() != 3
				&& entity.getMsgType() != 4
				&& entity.getMsgType() != 2
				&& entity.getMsgType() != 7
				&& entity.getMsgType() != 9
				&& entity.getMsgType() != 8) {
			return;
		}
		/**
		 * 会话列表中不存在 则插入 否则更新
		 */
		if (!getInstance().checkDBChatLst(entity.getMid())) {
			// The existence check ignores the owner. A row with this mid under any owner sends the
			// entity down the update path, and both updates match on chat_mid alone and then
			// overwrite owner_uid.
			Trace.d("插入会话列表 insert mid:" + entity.getMid() + " owneruid:" + entity.getOwnerUid());
			synchronized (LOCK_OBJECT) {
				String SQL = "INSERT INTO chatroom_list_table"
						+ "(chat_mid, owner_uid, send_uid, msg, "
						+ "type, last_time, server_time, is_read, msg_type, send_state, new_msg_total, face, nickname, distance, age, sex, height, good,"
						+ "one_extend_filed,two_extend_field"
						+ ")"
						+ " VALUES "
						+ "(?, ?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// The bind order must match the column list above. The readers fetch columns by
				// position 0-19 from select *, so the table's column order must follow it too.
				Object[] bingArgs = new Object[20];
				bingArgs[0] = entity.getMid();
				bingArgs[1] = entity.getOwnerUid();
				bingArgs[2] = entity.getSendUid();
				bingArgs[3] = entity.getMsg();
				bingArgs[4] = entity.getChatType();
				bingArgs[5] = entity.getLstTime();
				bingArgs[6] = entity.getSyncNetTime();
				bingArgs[7] = entity.getIs_read();
				bingArgs[8] = entity.getMsgType();
				bingArgs[9] = entity.getSendState();
				bingArgs[10] = entity.getNewMsgTotal();
				//加入记录发送用户的face，nickname等字段
				bingArgs[11] = entity.getFace() == null?"":entity.getFace();
				bingArgs[12] = entity.getNickname() == null?"":entity.getNickname();
				bingArgs[13] = entity.getDistance()==null?"":entity.getDistance();
				bingArgs[14] = entity.getAge()==null?"":entity.getAge();
				// A missing sex defaults to "1" on insert, but updateFriendUserInfo stores "" for
				// the same case.
				bingArgs[15] = entity.getSex()==null?"1":entity.getSex();
				bingArgs[16] = entity.getHeight()==null?"":entity.getHeight();
				bingArgs[17] = entity.getGood()==null?"":entity.getGood();
				// Vip and credit are written as text into one_extend_filed and two_extend_field,
				// the column names as the table spells them.
				bingArgs[18] = entity.getVip()==null?"": entity.getVip()+"";
				bingArgs[19] = entity.getCredit()==null?"": entity.getCredit()+"";
				dbHelper.getWritableDatabase().execSQL(SQL, bingArgs);
				dbHelper.close();
			}
		} else {
			Trace.d("更新会话列表 mid：" + entity.getMid() + " sendstate:" + entity.getSendState());
			// Message fields are updated first, then profile fields. Neither update touches
			// is_read, send_state or type.
			updateChatLstContent(entity);
			updateFriendUserInfo(entity);
		}
	}

	/**
	 * 删除会话列表
	 * @param mid
	 * @param mySelfId
	 */
	public void delCacheLstDB(String mid, int mySelfId) {
		synchronized (LOCK_OBJECT) {
			String SQL = "DELETE FROM chatroom_list_table WHERE chat_mid=? and owner_uid=?";
			Object[] bingArgs = new Object[] { mid, mySelfId };
			dbHelper.getWritableDatabase().execSQL(SQL, bingArgs);
			dbHelper.close();
		}
	}

	/**
	 * 获取本地会话列表
	 * @param ownerUid
	 * @param lastTime
	 * @return
	 */
	public ArrayList<DBChatLstEntity> getCacheLst(String ownerUid,
			String lastTime) {
		// A null cursor time is bound as the empty string rather than SQL NULL. A comparison with
		// NULL would match no row.
		if (lastTime == null) {
			lastTime = "";
		}
		synchronized (LOCK_OBJECT) {
			// Pages run from newest to oldest, 25 rows at a time. To get the next page, pass the
			// last_time of the last row of the previous page; rows with exactly that time are
			// skipped.
			String SQL = "select * from chatroom_list_table where owner_uid=?"
					+ " and last_time < ? order by last_time desc limit "
					+ CHAT__PAGE_NUM;
			Trace.d("select lastTime:" + lastTime);
			String[] selectionArgs = new String[] { ownerUid, lastTime };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL,
					selectionArgs);
			ArrayList<DBChatLstEntity> entityList = new ArrayList<DBChatLstEntity>();
			if (cursor != null) {
				try {
					// An empty result returns null, not an empty list, so callers must check for
					// null.
					if (cursor.getCount() < 1) {
						return null;
					}
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DBChatLstEntity entity = new DBChatLstEntity();
						entity.setMid(cursor.getString(0));
						entity.setOwnerUid(cursor.getInt(1));
						entity.setSendUid(cursor.getInt(2));
						entity.setMsg(cursor.getString(3));
						entity.setChatType(cursor.getInt(4));
						entity.setLstTime(cursor.getString(5));
						entity.setSyncNetTime(cursor.getString(6));
						entity.setIs_read(cursor.getInt(7));
						entity.setMsgType(cursor.getInt(8));
						entity.setSendState(cursor.getInt(9));
						entity.setNewMsgTotal(cursor.getInt(10));
						entity.setFace(cursor.getString(11));
						entity.setNickname(cursor.getString(12));
						entity.setDistance(cursor.getString(13));
						entity.setAge(cursor.getString(14));
						entity.setSex(cursor.getString(15));
						entity.setHeight(cursor.getString(16));
						entity.setGood(cursor.getString(17));
						entity.setVip(cursor.getString(18));
						entity.setCredit(cursor.getString(19));
						entityList.add(entity);
						cursor.moveToNext();
					}
					return entityList;
				} catch (Exception e) {
					// On a read error, the rows read so far are returned.
					return entityList;
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return null;
		}
	}
	
	/**
	 * 获取本地所有会话列表
	 * @return
	 */
	public ArrayList<DBChatLstEntity> getCacheAllLst() {
		
		synchronized (LOCK_OBJECT) {
			// Reads every owner's rows in table order, with no paging.
			String SQL = "select * from chatroom_list_table";
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL, null);
			ArrayList<DBChatLstEntity> entityList = new ArrayList<DBChatLstEntity>();
			if (cursor != null) {
				try {
					if (cursor.getCount() < 1) {
						// An empty table returns null, not an empty list.
						return null;
					}
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DBChatLstEntity entity = new DBChatLstEntity();
						entity.setMid(cursor.getString(0));
						entity.setOwnerUid(cursor.getInt(1));
						entity.setSendUid(cursor.getInt(2));
						entity.setMsg(cursor.getString(3));
						entity.setChatType(cursor.getInt(4));
						entity.setLstTime(cursor.getString(5));
						entity.setSyncNetTime(cursor.getString(6));
						entity.setIs_read(cursor.getInt(7));
						entity.setMsgType(cursor.getInt(8));
						entity.setSendState(cursor.getInt(9));
						entity.setNewMsgTotal(cursor.getInt(10));
						entity.setFace(cursor.getString(11));
						entity.setNickname(cursor.getString(12));
						entity.setDistance(cursor.getString(13));
						entity.setAge(cursor.getString(14));
						entity.setSex(cursor.getString(15));
						entity.setHeight(cursor.getString(16));
						entity.setGood(cursor.getString(17));
						entityList.add(entity);
						cursor.moveToNext();
					}
					return entityList;
				} catch (Exception e) {
					return entityList;
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return null;
		}
	}

	/**
	 * 根据会话id获取会话内容
	 * @param mid
	 * @param ownerUid
	 * @return
	 */
	public DBChatLstEntity getCacheEntity(String mid, String ownerUid) {
		synchronized (LOCK_OBJECT) {
			String SQL = "select * from chatroom_list_table where chat_mid =? and owner_uid=?";
			String[] selectionArgs = new String[] { mid, ownerUid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL,
					selectionArgs);
			DBChatLstEntity entity = null;
			if (cursor != null) {
				try {
					if (cursor.getCount() < 1) {
						// Returns null when no row matches. On a read error, the entity is
						// returned with whatever fields were set before the failure.
						return null;
					}
					if (cursor.moveToFirst()) {
						entity = new DBChatLstEntity();
						entity.setMid(cursor.getString(0));
						entity.setOwnerUid(cursor.getInt(1));
						entity.setSendUid(cursor.getInt(2));
						entity.setMsg(cursor.getString(3));
						entity.setChatType(cursor.getInt(4));
						entity.setLstTime(cursor.getString(5));
						entity.setSyncNetTime(cursor.getString(6));
						entity.setIs_read(cursor.getInt(7));
						entity.setMsgType(cursor.getInt(8));
						 entity.setSendState(cursor.getInt(9));
						 entity.setNewMsgTotal(cursor.getInt(10));
						 entity.setFace(cursor.getString(11));
						 entity.setNickname(cursor.getString(12));
						 entity.setDistance(cursor.getString(13));
						 entity.setAge(cursor.getString(14));
						 entity.setSex(cursor.getString(15));
						 entity.setHeight(cursor.getString(16));
						 entity.setGood(cursor.getString(17));
						 entity.setVip(cursor.getString(18));
						 entity.setCredit(cursor.getString(19));
					}
				} catch (Exception e) {
					// 出错时返回已读取的部分内容
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return entity;
		}
	}

	/**
	 * 获取服务器同步时间
	 * @param ownerUid
	 * @return
	 */
	public String getChatServerTime(int ownerUid) {
		synchronized (LOCK_OBJECT) {
			// "0" is returned when this owner has no rows or the read fails.
			String timeStr = "0";

			// Only the first row is read, so this returns the largest server_time for the owner.
			String SQL = "select server_time from chatroom_list_table where owner_uid=? order by server_time desc";
			String[] args = new String[] { ownerUid + "" };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL, args);
			if (cursor != null) {
				try {
					if (cursor.getCount() < 1) {
						return timeStr;
					}
					if (cursor.moveToFirst()) {
						timeStr = cursor.getString(0);
					}
				} catch (Exception e) {
					// 出错时返回默认时间
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return timeStr;
		}
	}
	
	
	/***
	 * 获取最近的聊天室时间
	 * @param ownerUid
	 * @return
	 */
	public String getRecentChatLstTime(int ownerUid) {
		synchronized (LOCK_OBJECT) {
			String timeStr = "";

			// Rows are ordered by server_time, not last_time. The result is the last_time of the
			// row synced most recently.
			String SQL = "select last_time from chatroom_list_table where owner_uid=? order by server_time desc";
			String[] args = new String[] { ownerUid + "" };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL, args);
			if (cursor != null) {
				try {
					if (cursor.getCount() < 1) {
						return timeStr;
					}
					if (cursor.moveToFirst()) {
						timeStr = cursor.getString(0);
					}
				} catch (Exception e) {
					// 出错时返回默认时间
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return timeStr;
		}
	}

	/**
	 * 消息由发送中变为发送成功
	 * @param mid
	 * @param ownerUid
	 */
	public void updateSendingChangeSuccState(String mid, String ownerUid) {
		synchronized (LOCK_OBJECT) {
			String SQL = "UPDATE chatroom_list_table set send_state=2 WHERE chat_mid=? and owner_uid=?";
			String[] argObjs = new String[] { mid, ownerUid };
			dbHelper.getWritableDatabase().execSQL(SQL, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更改已读状态
	 * @param mid
	 * @param ownerUid
	 */
	public void updateReadState(String mid, String ownerUid) {
		// A blank mid is skipped, and no statement runs.
		if (mid == null || mid.trim().length() <= 0) {
			return;
		}
		synchronized (LOCK_OBJECT) {
			String SQL = "UPDATE chatroom_list_table set is_read=1 WHERE chat_mid=? and owner_uid=?";
			Trace.d("updateReadState sql:" + SQL);
			String[] argObjs = new String[] { mid, ownerUid };
			dbHelper.getWritableDatabase().execSQL(SQL, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更新聊天室列表的lastTime
	 * @param lastTime
	 * @param mid
	 * @param ownerUid
	 */
	public void updateChatLstTime(String lastTime, String mid, String ownerUid) {
		synchronized (LOCK_OBJECT) {
			String SQL = "UPDATE chatroom_list_table set last_time=? WHERE chat_mid=? and owner_uid=?";
			String[] argObjs = new String[] { lastTime, mid, ownerUid };
			dbHelper.getWritableDatabase().execSQL(SQL, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更改会话列表内容
	 * @param chatLstEntity
	 */
	private void updateChatLstContent(DBChatLstEntity chatLstEntity) {
		Trace.d("update msg newmsgtotal:" + chatLstEntity.getNewMsgTotal() + " lasttime:" + chatLstEntity.getLstTime() + " servertime:" 
				+ chatLstEntity.getSyncNetTime());
		synchronized (LOCK_OBJECT) {
			// Matches on chat_mid alone and rewrites owner_uid. new_msg_total is replaced, not
			// added to, so the caller passes the full unread count.
			String SQL = "UPDATE chatroom_list_table set last_time=?,server_time=?,send_uid=?,msg=?,new_msg_total=?,msg_type=?,owner_uid=? WHERE chat_mid=?";
			String[] argObjs = new String[] { chatLstEntity.getLstTime(),
					chatLstEntity.getSyncNetTime(),
					chatLstEntity.getSendUid() + "", chatLstEntity.getMsg(),
					chatLstEntity.getNewMsgTotal() + "",
					chatLstEntity.getMsgType() + "",
					chatLstEntity.getOwnerUid() + "", chatLstEntity.getMid() };
			dbHelper.getWritableDatabase().execSQL(SQL, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更新未读消息为0
	 * @param mid
	 * @param ownerUid
	 */
	public void updateNewMsgTotal(String mid, int ownerUid) {
		synchronized (LOCK_OBJECT) {
			String SQL = "UPDATE chatroom_list_table set new_msg_total=0 WHERE chat_mid=? and owner_uid=?";
			String[] argObjs = new String[] { mid, ownerUid + "" };
			dbHelper.getWritableDatabase().execSQL(SQL, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更改服务器同步时间
	 * @param syncServerTime
	 * @param mid
	 * @param ownerUid
	 */
	public void updateChatServerTime(String syncServerTime, String mid,
			String ownerUid) {
		synchronized (LOCK_OBJECT) {
			String SQL = "UPDATE chatroom_list_table set server_time=?  WHERE chat_mid=? and owner_uid=?";
			String[] argObjs = new String[] { syncServerTime, mid, ownerUid };
			dbHelper.getWritableDatabase().execSQL(SQL, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更新好友信息
	 * @param entity
	 */
	private void updateFriendUserInfo(DBChatLstEntity entity) {
		synchronized (LOCK_OBJECT) {
			// Matches on chat_mid alone, like updateChatLstContent, and sets owner_uid from the
			// entity.
			String SQL = "UPDATE chatroom_list_table set face=?,nickname=?,distance=?,age=?,sex=?,height=?,good=?,one_extend_filed=?,two_extend_field=?,owner_uid=? WHERE chat_mid=?";
			String[] argObjs = new String[11];
			argObjs[0] = entity.getFace() == null?"":entity.getFace();
			argObjs[1] = entity.getNickname() == null?"":entity.getNickname();
			argObjs[2] = entity.getDistance()==null?"":entity.getDistance();
			argObjs[3] = entity.getAge()==null?"":entity.getAge();
			argObjs[4] = entity.getSex()==null?"":entity.getSex();
			argObjs[5] = entity.getHeight()==null?"":entity.getHeight();
			argObjs[6] = entity.getGood()==null?"":entity.getGood();
			argObjs[7] = entity.getVip()==null ? "" : entity.getVip();
			argObjs[8] = entity.getCredit()==null?"":entity.getCredit();
			argObjs[9] = entity.getOwnerUid() + "";
			argObjs[10] = entity.getMid();
			dbHelper.getWritableDatabase().execSQL(SQL, argObjs);
			dbHelper.close();
		}
	}

	
	/**
	 * 获取会话的新消息数
	 * @param mid
	 * @param ownerUid
	 * @return
	 */
	public int getChatRoomNewMsgTotal(String mid, int ownerUid) {
		// A blank mid has no row and counts as 0 unread.
		if (mid == null || mid.trim().length() <= 0) {
			return 0;
		}
		synchronized (LOCK_OBJECT) {
			int msgTotal = 0;
			String SQL = "select new_msg_total from chatroom_list_table where chat_mid=? and owner_uid=?";
			String[] selectionArgs = new String[] { mid, ownerUid + "" };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL,
					selectionArgs);
			if (cursor != null) {
				try {
					if (cursor.getCount() < 1) {
						return 0;
					}
					if (cursor.moveToFirst()) {
						msgTotal = cursor.getInt(0);
					}
				} catch (Exception e) {
					// 出错时返回已读取的数量
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return msgTotal;
		}
	}

	/**
	 * 获取未接手消息数量
	 * @param ownerUid
	 * @return
	 */
	public int getChatRoomAllMsgTotal(String ownerUid) {
		synchronized (LOCK_OBJECT) {
			int msgTotal = 0;
			String SQL = "select new_msg_total from chatroom_list_table where owner_uid=?";
			String[] args = new String[] { ownerUid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL, args);
			if (cursor != null) {
				try {
					if (cursor.getCount() < 1) {
						return 0;
					}
					// A new cursor sits before the first row, so moveToNext visits every row.
					// Example: rows holding 3, 0 and 5 give 8.
					while (cursor.moveToNext()) {
						msgTotal += cursor.getInt(0);
					}
				} catch (Exception e) {
					// 出错时返回已累加的数量
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return msgTotal;
		}
	}

	/**
	 * 检查消息是否为多余消息
	 * @param mid
	 * @param ownerUid
	 * @return
	 */
	public boolean checkDBChatLst(String mid, String ownerUid) {
		// A blank mid is reported as absent.
		if (mid == null || mid.trim().toString().length() <= 0) {
			Trace.d("mid is null");
			return false;
		}

		synchronized (LOCK_OBJECT) {
			String SQL = "select * from chatroom_list_table where chat_mid=? and owner_uid=?";
			String[] bingArgs = new String[] { mid,ownerUid};
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL,
					bingArgs);
			if (cursor != null) {
				try {
					// True when at least one row exists for this mid and owner. A read error
					// counts as absent.
					if (cursor.getCount() >= 1) {
						return true;
					}
				} catch (Exception e) {
					// 出错时视为不存在
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return false;
		}
	}

	
	/**
	 * 检查消息是否为多余消息(不区分拥有者)
	 * @param mid
	 * @return
	 */
	public boolean checkDBChatLst(String mid) {
		if (mid == null || mid.trim().toString().length() <= 0) {
			Trace.d("mid is null");
			return false;
		}

		synchronized (LOCK_OBJECT) {
			// Matches any owner. insertDBLstEntity uses this overload to choose between insert and
			// update.
			String SQL = "select * from chatroom_list_table where chat_mid=? ";
			String[] bingArgs = new String[] { mid};
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQL,
					bingArgs);
			if (cursor != null) {
				try {
					if (cursor.getCount() >= 1) {
						return true;
					}
				} catch (Exception e) {
					// 出错时视为不存在
				} finally {
					cursor.close();
					dbHelper.close();
				}

			}
			return false;
		}
	}
}
