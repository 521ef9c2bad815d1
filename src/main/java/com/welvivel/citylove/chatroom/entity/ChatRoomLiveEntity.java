/*
 * Holds media kind codes only; its VIDEO_TYPE of 3 differs from GroupBaseEntity's 5.
 */
package com.welvivel.citylove.chatroom.entity;

public class ChatRoomLiveEntity {

	public final static int RECORD_TYPE = 1;// 1：语音

	public final static int PIC_TYPE = 2;// 2：图片

	public final static int VIDEO_TYPE = 3;// 3：视频
}
