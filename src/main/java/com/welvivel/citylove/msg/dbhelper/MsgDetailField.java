/*
 * Column names of msg_detail_table; MsgDetailDBManager builds its SQL from these, and none of its
 * queries use the three extend columns.
 */
package com.welvivel.citylove.msg.dbhelper;

public class MsgDetailField {
	
	/**
	 * Primary key column; getChatMsgPrimaryKey takes its maximum, and the paged readers order rows
	 * by it.
	 */
	public static final String ID = "msg_detail_id";
	public static final String LID = "lid";
	public static final String MID_FIELD = "mid";
	public static final String SEND_UID_FIELD = "send_uid";
	public static final String MSG_FIELD = "msg";
	public static final String ADD_TIME_FIELD = "add_time";
	public static final String TYPE_FIELD = "type";
	public static final String DISTANCE_FIELD = "distance";
	public static final String SEND_STATE = "send_state";
	public static final String IS_READ = "is_read";
	public static final String EXTEND_FIELD_ONE = "extend_field_one";
	public static final String EXTEND_FIELD_TWO = "extend_field_two";
	public static final String EXTEND_FIELD_THREE = "extend_field_three";
}
