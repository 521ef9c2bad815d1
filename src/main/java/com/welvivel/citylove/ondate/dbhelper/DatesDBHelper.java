/*
 * Opens the SQLite database dates_db at version 1 and creates its one table. Each row stores an
 * owner id, a date id and a join count under an autoincrement key.
 */
package com.welvivel.citylove.ondate.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatesDBHelper extends SQLiteOpenHelper {

	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "dates_db";
	public static final String DB_DATES_TABLE = "dates_table";

	public DatesDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_DATES_TABLE 
				+ " (" + DatesField.DATES_MAIN_ID
				+ " integer primary key AUTOINCREMENT,  "
				+ DatesField.DATES_OWNER_ID + " integer, "		
				+ DatesField.DATES_ID + " integer, "
				+ DatesField.DATES_JOIN_NUM + " integer"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// CREATE TABLE IF NOT EXISTS does nothing when the table already exists, so an upgrade
		// keeps its rows and its old columns.
		onCreate(db);
	}

}
