/*
 * Stores join counts for dates in dates_table, one count per pair of date id and owner uid,
 * through a lazily created singleton. Every method takes the static LOCK_OBJECT around its
 * database work and closes the helper when done, so each call opens the database anew. Insert,
 * update and delete then broadcast the update.join.total action with the date id and the resulting
 * count, outside the lock.
 */
package com.welvivel.citylove.ondate.dbhelper;

import android.content.Intent;
import android.database.Cursor;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;

public class DatesManager {

	private static final byte[] LOCK_OBJECT = new byte[0];
	private DatesDBHelper dbHelper = null;
	private static DatesManager instance = null;

	private DatesManager() {
		dbHelper = new DatesDBHelper(CityLoveApplication.mContext);
	}

	public static DatesManager getInstance() {
		if (instance == null) {
			instance = new DatesManager();
		}
		return instance;
	}

	/**
	 * True when at least one row has the given date id and owner uid; any exception during the
	 * check yields false.
	 */
	public boolean checkIsDates(int datesId, int uid) {
		synchronized (LOCK_OBJECT) {
			boolean isExist = false;
			String sql = "select * from " + DatesDBHelper.DB_DATES_TABLE
					+ " where " + DatesField.DATES_ID + "=? and " + DatesField.DATES_OWNER_ID + "=?";
			String[] bingArgs = { String.valueOf(datesId), String.valueOf(uid) };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
					bingArgs);
			try {
				if (cursor == null || cursor.getCount() < 1) {
					Trace.d("checkIsChatMsg  no exist dates id:" + datesId + ":" + uid);
				} else {
					Trace.d("checkIsChatMsg  true  no exist dates id:" + datesId + ":" + uid);
					isExist = true;
				}
			} catch (Exception e) {
				isExist = false;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return isExist;
		}
	}
	
	/**
	 * Sets the count on every row matching the pair. If none match, no row changes, yet the
	 * broadcast still goes out with joinNum.
	 */
	public void updateDatesNum(int datesId, int uid, int joinNum) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE " + DatesDBHelper.DB_DATES_TABLE + " set " + DatesField.DATES_JOIN_NUM +
					"=? " + "WHERE "  + DatesField.DATES_ID + "=? and " + DatesField.DATES_OWNER_ID + "=?";
			
			Object[] bingArgs = { joinNum, datesId, uid };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
		// 发送广播
		Intent intent = new Intent("com.welvivel.citylove.update.join.total");
		// Receivers read the date id and the new count under these two extra keys.
		intent.putExtra("INTENT_ID_KEY", datesId);
		intent.putExtra("INTENT_NUM_KEY", joinNum);
		CityLoveApplication.mContext.sendBroadcast(intent);
	}

	/**
	 * The table has no unique constraint on the pair, so inserting the same date id and uid twice
	 * leaves two rows. getDatesJoinSum then counts both rows, and getDatesJoinNum reads only the
	 * first.
	 */
	public void insertDatesNumToDb(int datesId, int uid, int datesJoinNum) {
		synchronized (LOCK_OBJECT) {
			String sql = "INSERT INTO " + DatesDBHelper.DB_DATES_TABLE + "("
					+ DatesField.DATES_ID + 
					", " + DatesField.DATES_OWNER_ID + 
					", " + DatesField.DATES_JOIN_NUM + ") VALUES (?,?,?)";
			
			Object[] bingArgs = { datesId, uid, datesJoinNum };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
		// 发送广播
		Intent intent = new Intent("com.welvivel.citylove.update.join.total");
		intent.putExtra("INTENT_ID_KEY", datesId);
		intent.putExtra("INTENT_NUM_KEY", datesJoinNum);
		CityLoveApplication.mContext.sendBroadcast(intent);
	}

	public int getDatesJoinSum(int uid) {
		synchronized (LOCK_OBJECT) {
			int sum = 0;
			// SUM always yields one row; for example, counts of 3 and 5 for one owner give 8. With
			// no rows for the owner the value is NULL, and any exception while reading it falls
			// back to 0 through the catch.
			String sql = "select sum("
					+ DatesField.DATES_JOIN_NUM 
					+ ") from "
					+ DatesDBHelper.DB_DATES_TABLE 
					+ " where "
					+ DatesField.DATES_OWNER_ID + "=?";
			String[] bingArgs = { String.valueOf(uid) };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
					bingArgs);
			try {
				if (cursor != null && cursor.getCount() >= 1) {
					if (cursor.moveToFirst()) {
						sum = cursor.getInt(0);
					}
				}
			} catch (Exception e) {
				sum = 0;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			Trace.d("dates join sum：" + sum);
			return sum;
		}
	}

	public int getDatesJoinNum(int datesId, int uid) {
		synchronized (LOCK_OBJECT) {
			int num = 0;
			// Reads the count from the first matching row, or leaves 0 when the pair has no row.
			String sql = "select  "
					+ DatesField.DATES_JOIN_NUM
					+ " from "
					+ DatesDBHelper.DB_DATES_TABLE 
					+ " where "
					+ DatesField.DATES_ID 
					+ "=? and "
					+ DatesField.DATES_OWNER_ID
					+ "=?";
			
			String[] bingArgs = { String.valueOf(datesId), String.valueOf(uid) };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
					bingArgs);
			try {
				if (cursor != null && cursor.getCount() >= 1) {
					if (cursor.moveToFirst()) {
						num = cursor.getInt(0);
					}
				}
			} catch (Exception e) {
				num = 0;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			Trace.d("dates join num：" + num);
			return num;
		}
	}
	
	/**
	 * Removes every row for the pair and broadcasts a count of 0, whether or not a row existed.
	 */
	public void delDates(int datesId, int uid) {
		synchronized (LOCK_OBJECT) {
			String sql = "DELETE FROM " + DatesDBHelper.DB_DATES_TABLE + " WHERE " + 
					DatesField.DATES_ID + "=? and " + DatesField.DATES_OWNER_ID + "=?";
			
			Object[] bingArgs = { datesId, uid };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
		// 发送广播
		Intent intent = new Intent("com.welvivel.citylove.update.join.total");
		intent.putExtra("INTENT_ID_KEY", datesId);
		intent.putExtra("INTENT_NUM_KEY", 0);
		CityLoveApplication.mContext.sendBroadcast(intent);
	}

}
