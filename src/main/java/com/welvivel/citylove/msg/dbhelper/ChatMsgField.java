/*
 * Column names of the older message table; CopyChatMsgManager selects these to fill
 * msg_detail_table, and MSG_ID_FIELD is not among the copied columns.
 */
package com.welvivel.citylove.msg.dbhelper;

public class ChatMsgField {
    public static final String MSG_ID_FIELD = "msg_id";
    public static final String MID_FIELD = "mid";
    public static final String SEND_UID_FIELD = "send_uid";
    public static final String MSG_FIELD = "msg";
    public static final String DISTANCE_FIELD = "distance";
    public static final String ADD_TIME_FIELD = "add_time";
    public static final String TYPE_FIELD = "type";
    public static final String SEND_STATE = "send_state";
    public static final String IS_READ = "is_read";
    public static final String LID = "lid";
}
