/*
 * Stores and queries chat messages in the SQLite table msg_detail_table through one shared
 * ChatMsgDatabaseDBHelper, keyed by conversation id (mid) and per-message id (lid). Each database
 * operation runs inside a synchronized block on the static LOCK_OBJECT, opens the database through
 * the helper and closes the helper before returning, so no connection is kept between calls.
 * Writers set read and send states using the NO_READ/ALREADY_READ and SEND_FAIL/SEND_ING/SEND_SUCC
 * codes, and readers rebuild DBChatMsgEntity objects from rows by column position. Before a single
 * message is inserted or updated, checkIsChatMsg is called on its lid and mid pair to see whether
 * the row exists.
 */
package com.welvivel.citylove.msg.dbhelper;

import android.database.Cursor;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.msg.entity.ChatMsgCompare;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Used as a singleton obtained from getInstance; the private constructor builds the helper from
 * the application context.
 */
public class MsgDetailDBManager {
	/**
	 * Page size for getChatList and row limit for getNewChatList.
	 */
	public static final int CHAT_MSG_PAGE_NUM = 10;
	
	/**
	 * Values written to and read from the is_read column.
	 */
	public static final int NO_READ  = 0;
	public static final int ALREADY_READ = 1;
	
	/**
	 * Values of the send_state column; getChatList turns a SEND_ING row into SEND_FAIL once
	 * SEND_TIME_OUT has passed.
	 */
	public static final int SEND_FAIL = 0;
	public static final int SEND_ING = 1;
	public static final int SEND_SUCC = 2;
	
	/**
	 * Milliseconds (60 s) a message may stay SEND_ING, measured from the timestamp parsed from its
	 * lid.
	 */
	private static final long SEND_TIME_OUT = 60 * 1000;
	
	/**
	 * Static lock shared by the database blocks here; Java monitors are reentrant, so
	 * insertChatMsgToDb and getChatList can call checkIsChatMsg or updateSendMsgState while
	 * already holding it.
	 */
	private static final byte[] LOCK_OBJECT = new byte[0];
	
	private static MsgDetailDBManager instance = null;
	
	private ChatMsgDatabaseDBHelper dbHelper = null;
	
	private MsgDetailDBManager() {
		dbHelper = new ChatMsgDatabaseDBHelper(CityLoveApplication.mContext);
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MsgDetailDBManager getInstance() {
		if (null == instance) {
			instance = new MsgDetailDBManager();
		}
		return instance;
	}
	
	/**
	 * Marks the row whose lid equals id as read, in whichever conversation it is stored; a null id
	 * does nothing.
	 */
	public void updateReadState(String id) {
		if (null != id) {
			
			synchronized (LOCK_OBJECT) {
				String sql = "UPDATE msg_detail_table set " 
						+ MsgDetailField.IS_READ + "=" + ALREADY_READ 
						+ " WHERE " + MsgDetailField.LID + "=?";
				Object[] bingArgs = new Object[1];
				bingArgs[0] = id;
				dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
				dbHelper.close();
			}
		}	
	}

	/**
	 * Marks every unread, successfully sent row of conversation mid as read; rows still sending or
	 * failed keep their is_read value.
	 */
	public void updatePartReadState(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE msg_detail_table set " 
					+ MsgDetailField.IS_READ + "=" + ALREADY_READ 
					+ " WHERE " + MsgDetailField.IS_READ + "=" + NO_READ
					+ " and " + MsgDetailField.SEND_STATE + "=" + SEND_SUCC
					+ " and " + MsgDetailField.MID_FIELD + "=?";
			Trace.d("update partreadstate sql:" + sql);
			Object[] bingArgs = new Object[1];
			bingArgs[0] = mid;
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
	}
	
	/**
	 * Sets one message to SEND_SUCC, but only after checkIsChatMsg confirms that a row with this
	 * lid and mid exists; otherwise nothing is written.
	 */
	public void updateSendState(String lid, String mid) {
		if (null != lid && null != mid) {
			if (checkIsChatMsg(lid, mid)) {
				synchronized (LOCK_OBJECT) {
					String sql = "UPDATE msg_detail_table set " 
							+ MsgDetailField.SEND_STATE + "=" + SEND_SUCC 
							+ " " + " WHERE " + MsgDetailField.MID_FIELD + "= ?" + " and "
							+ MsgDetailField.LID + "=?"; 
					Object[] bingArgs = new Object[2];
					bingArgs[0] = mid;
					bingArgs[1] = lid;
					dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
					dbHelper.close();
				}	
			}
		}
	}

	/**
	 * Turns every SEND_ING row of conversation mid into SEND_FAIL; rows in other states are left
	 * as they are.
	 */
	public void updateSendingState(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE msg_detail_table set " 
					+ MsgDetailField.SEND_STATE + "=" + SEND_FAIL 
					+ " WHERE " + MsgDetailField.SEND_STATE
					+ "=" + SEND_ING + " and " + MsgDetailField.MID_FIELD + "=?";
			String[] argObjs = { mid };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * Same as updateSendingState but limited to the one row matching lid and mid; getChatList
	 * calls it, while holding the lock, when a sending message has timed out.
	 */
	public void updateSendMsgState( String lid,String mid) {
		if (null != lid && null != mid) {
			synchronized (LOCK_OBJECT) {
				String sql = "UPDATE msg_detail_table set " 
						+ MsgDetailField.SEND_STATE + "=" + SEND_FAIL 
						+ " WHERE " + MsgDetailField.SEND_STATE
						+ "=" + SEND_ING + " and " + MsgDetailField.LID + "=?" + " and "
						+ MsgDetailField.MID_FIELD + "=?";
				String[] argObjs = { lid,mid };
				dbHelper.getWritableDatabase().execSQL(sql, argObjs);
				dbHelper.close();
			}
		} else {
			Trace.d("updateSendMsgState lid is null");
		}
	}

	/**
	 * Returns add_time of the newest row of conversation mid, taken as the first row of a
	 * descending sort, or null when the conversation has no rows or the read throws.
	 */
	public String getRecentTime(String mid) {
		synchronized (LOCK_OBJECT) {
			String time = null;
			String sql = "select " + MsgDetailField.ADD_TIME_FIELD
					+ " from msg_detail_table" 
					+ " where " + MsgDetailField.MID_FIELD + "=?" 
					+ " order by " + MsgDetailField.ADD_TIME_FIELD + " desc";
			String[] args = new String[1];
			args[0] = mid;
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					if (cursor.moveToFirst()) {
						time = cursor.getString(0);
					}
				}
			} catch (Exception e) {
				time = null;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return time;
		}
	}

	/**
	 * Returns the smallest add_time across all conversations (the first row of an ascending sort),
	 * or null when the table is empty.
	 */
	public String getLastTime() {
		String time = null;
		synchronized (LOCK_OBJECT) {
			String sql = "select " + MsgDetailField.ADD_TIME_FIELD
					+ " from msg_detail_table"
					+ " order by " + MsgDetailField.ADD_TIME_FIELD + " asc";
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					if (cursor.moveToFirst()) {
						time = cursor.getString(0);
					}
				}
			} catch (Exception e) {
				time = null;
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
		return time;
	}

	/**
	 * Forces each entity to SEND_SUCC before inserting it; an entry whose lid is already stored
	 * under mid is skipped by insertChatMsgToDb.
	 */
	public void inserChatMsgListToDB(ArrayList<DBChatMsgEntity> chatMsgEntities, String mid) {
		if (null != chatMsgEntities && chatMsgEntities.size() > 0) {
			for (int i = 0; i < chatMsgEntities.size(); i++) {
				chatMsgEntities.get(i).setSendState(SEND_SUCC);
				insertChatMsgToDb(chatMsgEntities.get(i),mid);
			}
		}
	}

	public void insertChatMsgToDb(DBChatMsgEntity chatEntity, String mid) {
		// Only the listed type codes are stored; a null entity, or one with any other type, is
		// dropped without notice.
		if (null != chatEntity && (chatEntity.getType() == 0
				|| chatEntity.getType() == 1
				|| chatEntity.getType() == 6
				|| chatEntity.getType() == 101
				|| chatEntity.getType() == 100
				|| chatEntity.getType() == 3
				|| chatEntity.getType() == 4
				|| chatEntity.getType() == 2
				|| chatEntity.getType() == 7
				|| chatEntity.getType() == 8
				|| chatEntity.getType() == 9)) {
			synchronized (LOCK_OBJECT) {
				// Duplicate guard: a lid already present for this mid is not inserted again.
				if (!checkIsChatMsg(chatEntity.getLid(), mid)) {
					Trace.d("insert chat msg:" + chatEntity.getMsg() + " msg lid:" + chatEntity.getLid() + " mid:" + mid);
					
					String sql = "INSERT INTO msg_detail_table(" + MsgDetailField.MID_FIELD
							+ ", " + MsgDetailField.SEND_UID_FIELD
							+ ", " + MsgDetailField.MSG_FIELD
							+ ", " + MsgDetailField.ADD_TIME_FIELD
							+ ", " + MsgDetailField.TYPE_FIELD
							+ ", " + MsgDetailField.DISTANCE_FIELD
							+ " , " + MsgDetailField.SEND_STATE
							+ " , " + MsgDetailField.IS_READ
							+ "," + MsgDetailField.LID
							+ ") VALUES (?, ?,?,?,?,?,?,?,?)";
					Object[] bingArgs = new Object[9];
					bingArgs[0] = mid;
					bingArgs[1] = chatEntity.getSend_uid();
					bingArgs[2] = chatEntity.getMsg();
					bingArgs[3] = chatEntity.getAdd_time();
					bingArgs[4] = chatEntity.getType();
					bingArgs[5] = chatEntity.getDistance();
					// A message keeps its own send state only when the sender is the logged-in
					// user; messages from other senders are stored as SEND_SUCC.
					bingArgs[6] = (chatEntity.getSend_uid().equals(CityLoveApplication.getUserInfo().getUid())) 
								   ? chatEntity.getSendState() : SEND_SUCC;
					bingArgs[7] = chatEntity.getReadState();
					bingArgs[8] = chatEntity.getLid();
					dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
					dbHelper.close();
				}
			}	
		}
	}

	/**
	 * Replaces the msg text of an existing row; a null mid makes checkIsChatMsg return false, so
	 * nothing is written.
	 */
	public void updateSyncServerContent(String lid, String content, String mid) {
		if (null != lid && null != content) {
			if (checkIsChatMsg(lid, mid)) {
				synchronized (LOCK_OBJECT) {
					String sql = "UPDATE msg_detail_table set "
							+ MsgDetailField.MSG_FIELD + "= ?"
							+ " WHERE " + MsgDetailField.LID + "= ?" + " and " 
							+ MsgDetailField.MID_FIELD + "=?";
					Object[] bingArgs = new Object[3];
					bingArgs[0] = content;
					bingArgs[1] = lid;
					bingArgs[2] = mid;
					dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
					dbHelper.close();
				}	
			}		
		}
	}
	
	/**
	 * Deletes every row of the conversation whose mid equals id.
	 */
	public void delCacheConversation(String id) {
		if (null != id) {
			
			synchronized (LOCK_OBJECT) {
				String sql = "DELETE FROM msg_detail_table"
					+" WHERE " + MsgDetailField.MID_FIELD + "=?";
				Object[] bingArgs = new Object[1];
				bingArgs[0] = id;
				dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
				dbHelper.close();
			}
		}
	}
	
	/**
	 * Returns the largest msg_detail_id in conversation mid; id starts at 0 and stays 0 when no
	 * value is read or the query throws.
	 */
	public int getChatMsgPrimaryKey(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "select max(" + MsgDetailField.ID + ") from msg_detail_table"
					+ " where " + MsgDetailField.MID_FIELD + "=?";
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, new String[] { mid });
			int id = 0;
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					if (cursor.moveToFirst()) {
						id = cursor.getInt(0);
					}
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			Trace.d("聊天id：" + id);
			return id;
		}
	}

	/**
	 * True when at least one row matches both lid and mid; null arguments, an empty result or an
	 * exception give false.
	 */
	public boolean checkIsChatMsg(String lid, String mid) {
		if (null != lid && null != mid) {
			synchronized (LOCK_OBJECT) {	
				String sql = "select * from msg_detail_table"
						+ " where " + MsgDetailField.LID + "=?" + " and "
						+ MsgDetailField.MID_FIELD + "=?";
				String bingArgs[] = { lid, mid };
				Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, bingArgs);
				try {
					if (null != cursor && cursor.getCount() >= 1) {
						Trace.d("checkIsChatMsg  true" + " mid:" + mid + " lid:" + lid);
						return true;
					} else {
						Trace.d("checkIsChatMsg  no exist" + " mid:" + mid + "lid:" + lid);
						return false;
					}
				} catch (Exception e) {
				} finally {
					cursor.close();
					dbHelper.close();
				}
				return false;
			}	
		} else {
			return false;
		}
	}

	/**
	 * Like checkIsChatMsg, but matches the lid in any conversation.
	 */
	public boolean checkIsLIDChatMsg(String lid) {
		if (null != lid) {
			synchronized (LOCK_OBJECT) {	
				String sql = "select * from msg_detail_table"
						+ " where " + MsgDetailField.LID + "=?";
				String bingArgs[] = { lid };
				Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, bingArgs);
				try {
					if (null != cursor && cursor.getCount() >= 1) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
				} finally {
					cursor.close();
					dbHelper.close();
				}
				return false;
			}	
		} else {
			return false;
		}
	}

	/**
	 * Removes all rows from msg_detail_table, across every conversation.
	 */
	public void clearChatMsgTable() {
		synchronized (LOCK_OBJECT) {
			String sql = "DELETE FROM msg_detail_table";
			dbHelper.getWritableDatabase().execSQL(sql);
			dbHelper.close();
		}
	}

	/**
	 * Returns one page of conversation mid in ascending id order: rows are read newest first and
	 * then reversed.
	 */
	public ArrayList<DBChatMsgEntity> getChatList(String mid, int page) {
		synchronized (LOCK_OBJECT) {
			// SQLite reads "limit a,b" as offset a, count b; page 1 gives "limit 0,10" (the ten
			// newest rows), page 2 gives "limit 10,20", which skips the ten newest and takes up to
			// twenty.
			String sql = "select * from msg_detail_table"
							+ " where " + MsgDetailField.MID_FIELD + "= ?" 
							+ " order by " + MsgDetailField.ID + " desc" 
							+ " limit " + (page - 1) * CHAT_MSG_PAGE_NUM + "," + page * CHAT_MSG_PAGE_NUM;
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
			ArrayList<DBChatMsgEntity> tempLst = new ArrayList<DBChatMsgEntity>();
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DBChatMsgEntity entity = new DBChatMsgEntity();
						// Fields are read by position, which relies on the table order 0 id, 1
						// mid, 2 send_uid, 3 msg, 4 add_time, 5 type, 6 distance, 7 send_state, 8
						// is_read, 9 lid.
						entity.setId(cursor.getInt(0));
						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						// the lid is read as the send time; a message still sending past the timeout is marked failed
						if (cursor.getInt(7) == SEND_ING) {
							// For a SEND_ING row with a null lid, no send state is set on the
							// entity.
							if (null != cursor.getString(9)) {
								if (isMsgTimeOut(Long.parseLong(cursor.getString(9)))) {
									// Writes SEND_FAIL back to the row so later reads see the
									// failure too; column 1 is passed as the mid.
									updateSendMsgState(cursor.getString(9),cursor.getString(1));
									entity.setSendState(SEND_FAIL);
								} else {
									entity.setSendState(SEND_ING);
								}
							}
						} else {
							entity.setSendState(cursor.getInt(7));
						}
						entity.setReadState(cursor.getInt(8));
						entity.setLid(cursor.getString(9));
						tempLst.add(entity);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
	
			// tempLst holds the newest row first, so walking it backwards puts the oldest message
			// first; an empty read gives an empty list, not null.
			if (tempLst.size() > 0) {
				for (int i = tempLst.size() - 1; i >= 0; i--) {
					entityList.add(tempLst.get(i));
				}
				return entityList;
			} else {
				return entityList;
			}
		}
	}
	
	/**
	 * Example: a lid of 1,000,000 checked when the clock reads 1,060,000 gives a difference of
	 * 60,000, which reaches SEND_TIME_OUT and returns true; at 1,059,999 it returns false.
	 */
	private boolean isMsgTimeOut(long time) {
		Trace.d("msg time:" + time);
		
		if (System.currentTimeMillis() - time >= SEND_TIME_OUT) {
			Trace.d("消息超时");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first row matching lid and mid, or null; unlike getChatList, it reports
	 * send_state as stored, with no timeout check.
	 */
	public DBChatMsgEntity getCurrChatEntity(String lid, String mid) {
		Trace.d(" getChatList lid:" + lid);
		synchronized (LOCK_OBJECT) {
			String sql = "select * from msg_detail_table"
							+ " where " + MsgDetailField.LID + "= ? " + " and " + MsgDetailField.MID_FIELD + "=?";
			Trace.d("select lid:" + lid + " mid=" + mid);
			String[] selectionArgs = { lid, mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			DBChatMsgEntity entity = null;
			try {
				if (null != cursor && cursor.getCount() >= 1) {	
					if (cursor.moveToFirst()) {
						entity = new DBChatMsgEntity();
						entity.setId(cursor.getInt(0));
						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						entity.setSendState(cursor.getInt(7));
						entity.setReadState(cursor.getInt(8));
						entity.setLid(cursor.getString(9));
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
	
	/**
	 * Returns up to CHAT_MSG_PAGE_NUM rows of conversation mid with the lowest ids, oldest first;
	 * returns null, not an empty list, when there are none.
	 */
	public ArrayList<DBChatMsgEntity> getNewChatList(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "select * from msg_detail_table"
					+ " where " + MsgDetailField.MID_FIELD + "= ?" 
					+ " order by " + MsgDetailField.ID + " asc" 
					+ " limit " + CHAT_MSG_PAGE_NUM;
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DBChatMsgEntity entity = new DBChatMsgEntity();
						entity.setId(cursor.getInt(0));
						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						entity.setSendState(cursor.getInt(7));
						entity.setReadState(cursor.getInt(8));
						entity.setLid(cursor.getString(9));
		
						entityList.add(entity);
						cursor.moveToNext();
					}
				} else {
					return null;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			
			return entityList;
		}
	}

	/**
	 * Returns every row of conversation mid in whatever order SQLite yields them, since there is
	 * no order by clause; null when there are none.
	 */
	public ArrayList<DBChatMsgEntity> getChatAllList(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "select * from msg_detail_table"
					+ " where " + MsgDetailField.MID_FIELD + "= ?";
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DBChatMsgEntity entity = new DBChatMsgEntity();
						entity.setId(cursor.getInt(0));
						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						entity.setSendState(cursor.getInt(7));
						entity.setReadState(cursor.getInt(8));
						entity.setLid(cursor.getString(9));
		
						entityList.add(entity);
						cursor.moveToNext();
					}
				} else {
					return null;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			
			return entityList;	
		}
	}

	/**
	 * Returns the rows of conversation mid that are SEND_FAIL or SEND_ING, with stored states and
	 * no timeout check; null when there are none.
	 */
	public ArrayList<DBChatMsgEntity> getSendFailEntity(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "select * from msg_detail_table"
					+ " where " + MsgDetailField.MID_FIELD + "= ?" + " and (" 
					+ MsgDetailField.SEND_STATE + "=" + SEND_FAIL + " or " + MsgDetailField.SEND_STATE + "=" +SEND_ING + ")";
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DBChatMsgEntity entity = new DBChatMsgEntity();
						entity.setId(cursor.getInt(0));
						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						entity.setSendState(cursor.getInt(7));
						entity.setReadState(cursor.getInt(8));
						entity.setLid(cursor.getString(9));
		
						entityList.add(entity);
						cursor.moveToNext();
					}
				} else {
					return null;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
				
			return entityList;
		}
	}

	/**
	 * Collects the msg values of type 1 rows in conversation mid; null when there are none.
	 */
	public ArrayList<String> getChatPhotoList(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "select " + MsgDetailField.MSG_FIELD + " from msg_detail_table"
					+ " where " + MsgDetailField.MID_FIELD + "= ?" + " and " 
					+ MsgDetailField.TYPE_FIELD + "=1";
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			ArrayList<String> photoLst = new ArrayList<String>();
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						photoLst.add(cursor.getString(0));
						cursor.moveToNext();
					}
				} else {
					return null;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			
			return photoLst;
		}
	}
	
	/**
	 * Sorts the given list in place using ChatMsgCompare.
	 */
	public void sortChatList(ArrayList<DBChatMsgEntity> entityList) {
		// Sets a process-wide system property that requests the legacy merge sort in
		// java.util.Arrays instead of TimSort.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		Collections.sort(entityList, new ChatMsgCompare());
	}
	
}
