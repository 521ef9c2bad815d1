/*
 * Column names of dates_table, shared by the CREATE statement in DatesDBHelper and every query in
 * DatesManager.
 */
package com.welvivel.citylove.ondate.dbhelper;

public class DatesField {
	public static final String DATES_MAIN_ID = "id";
	public static final String DATES_OWNER_ID = "dates_owner_id";
	public static final String DATES_ID = "date_id";
	public static final String DATES_JOIN_NUM = "dates_join_num";	
}
