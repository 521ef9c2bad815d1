/*
 * Contract for a recording player in the chat room: step to the next or previous recording, enable
 * or disable playback, toggle, seek, query position and duration, and release resources.
 */
package com.welvivel.citylove.chatroom.listener;

/**
 * Description:ChatRoom管理需要实现的接口
 */
public interface ChatRoomManagerInterface {
    public static final int ONLINEPLYAER_THREAD_SLEEP_TIME = 50;


    /**
     * The five play states are distinct values from 0 to 4, so an int can be compared against them
     * directly.
     */
    public static final int PLAY_STATE_NONE = 0;//无状态
    public static final int PLAY_STATE_PAUSE = 1;// 暂停
    public static final int PLAY_STATE_PLAY = 2;// 播放
    public static final int PLAY_STATE_OVER = 3;// 播放结束
    public static final int PLAY_STATE_LOADING = 4;// 加载中

    void onPlayNextRec();
    void onPlayPreRec();
    void setAbleToPlayRec();
    void setNoAbleToPlayRec();
    void onClickPlayBtn();
    int getOnlinePlayCurrRecCurrPos();
    int getOnlinePlayCurrRecDuration();
    void onSeekPlayer(int seek);
    boolean isRecPlaying();
    void releaseRes();
}
