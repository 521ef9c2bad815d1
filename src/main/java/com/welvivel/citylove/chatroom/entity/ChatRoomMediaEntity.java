/*
 * Describes one media message in a chat room. On top of the group message base it adds an id, a
 * time, a face, the media data and three client-side state fields for playback, sending and audio
 * animation. The display flags isShowTime and isCompareTime are linked, because setting the first
 * always marks the second.
 */
package com.welvivel.citylove.chatroom.entity;

public class ChatRoomMediaEntity extends GroupBaseEntity {

	/**
	 * The play, send and audio constants reuse the values 0, 1 and 2 across their groups, so
	 * compare each field only with its own group; NO_PLAY, SEND_SUCC and AUDIO_STOP, for example,
	 * are all 0.
	 */
	public final static int NO_PLAY = 0;// 未播放

	public final static int ALREAD_PLAY = 1;// 已播放

	public final static int SEND_SUCC = 0; // 发送成功

	public final static int SEND_FAIL = 1; // 发送失败

	public final static int SEND_ING = 2; // 发送中

	public final static int AUDIO_PLAYING_ONLY = 1; // 语音正在播放控制

	public final static int AUDIO_STOP = 0; // 语音停止播放控制

	private String id;

	private long time;

	private String face;

	private int play_state; // 0未播放 1 已播放

	/**
	 * New entries start as sent, so an entry shows as pending or failed only after a caller sets
	 * SEND_ING or SEND_FAIL.
	 */
	private int sendState = SEND_SUCC;

	private int audioPlayState = AUDIO_STOP; // 语音播放动画控制 0 不播放 1 播放

	private boolean isShowTime;// 判断是否显示时间，默认false为不显示

	private boolean isCompareTime;// 判断是否才比较时间，默认不比较

	public ChatRoomMediaEntity() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	private ChatRoomMediaContentEntity data;

	public ChatRoomMediaContentEntity getData() {
		return data;
	}

	public void setData(ChatRoomMediaContentEntity data) {
		this.data = data;
	}

	public int getPlay_state() {
		return play_state;
	}

	public void setPlay_state(int play_state) {
		this.play_state = play_state;
	}

	public int getAudioPlayState() {
		return audioPlayState;
	}

	public void setAudioPlayState(int audioPlayState) {
		this.audioPlayState = audioPlayState;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public boolean isShowTime() {
		return isShowTime;
	}

	/**
	 * No code here clears isCompareTime, so it stays true after the first call; setShowTime(false)
	 * still marks the time as compared.
	 */
	public void setShowTime(boolean isShowTime) {
		isCompareTime = true;
		this.isShowTime = isShowTime;
	}

	public boolean isCompareTime() {
		return isCompareTime;
	}
}
