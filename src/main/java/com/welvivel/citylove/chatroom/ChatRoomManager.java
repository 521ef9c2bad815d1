/*
 * Keeps the state of the one joined chat room for the whole app as a lazily created singleton:
 * room details loaded over HTTP, a media list, a text and gift list, the online users, eight mic
 * seats, and a voice player that plays unheard clips one after another. initRoomData fetches a
 * room, announces entry on the socket and seeds the lists, and dealGroupData then applies each
 * socket group message to those lists and tells whichever listeners are registered. Playback runs
 * through initAudioData, playVoice and playCurrVoice, downloads missing clips into a local cache,
 * and moves through the unread queue when mHandler receives a completion. A static phone-state
 * receiver stops playback during calls and restarts it afterwards, while onCloseChatRoom and
 * onDestroy send the exit message and reset the room state so the next room starts empty.
 */
package com.welvivel.citylove.chatroom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.ActivityStackManager;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.entity.ChatRoomAnchorUserInfoEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomInitEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMediaContentEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMediaEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomUpGradeEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomUserEntity;
import com.welvivel.citylove.chatroom.entity.EnumGroupMsgType;
import com.welvivel.citylove.chatroom.entity.GroupBaseEntity;
import com.welvivel.citylove.chatroom.entity.GroupCallOpenRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupEnterRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupExitRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupKickOutRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupNoticeEntity;
import com.welvivel.citylove.chatroom.entity.GroupSentimentEntity;
import com.welvivel.citylove.chatroom.entity.GroupVoiceEntity;
import com.welvivel.citylove.chatroom.entity.GuestAllEntity;
import com.welvivel.citylove.chatroom.entity.RoomInfoEntity;
import com.welvivel.citylove.chatroom.listener.ChatRoomListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomMediaListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomOnlineListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomPublicChatListener;
import com.welvivel.citylove.chatroom.listener.GuestUserListener;
import com.welvivel.citylove.chatroom.listener.OnLinePlayCtrlListener;
import com.welvivel.citylove.chatroom.ui.ChatRoomActivity;
import com.welvivel.citylove.chatroom.windowui.ChatRoomWindowWidget;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.BroadCastDataEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements OnLinePlayCtrlListener through onShowChatRoom and onCloseChatRoom, and passes itself
 * to the floating widget's constructor.
 */
public class ChatRoomManager implements OnLinePlayCtrlListener {

    /**
     * Created by the first getInstance call and then kept for the process; that first call also
     * registers the phone receiver.
     */
    private static ChatRoomManager instance = null;

    private static final int VOICE_COMPLETION = 0; // 语音播完以后
    private static final int DELAY_PLAY_AUDIO = 1; // 播放音频前缓冲


    private static boolean isPlayerLastStatePlaying = false;// 电话监听的时候 最后一次的音频播放状态

    /** 是否弹层按钮操作窗 */
    private boolean isShowPlayerCtrl = false;
    /**
     * True while the app UI is in the background; onShowWindowCtrl draws nothing then but still
     * records that the control is wanted.
     */
    private boolean isUIOnBackground = false;
    private boolean isChatRoomNewIntent = false;// 是否是从群聊界面以新任务开启的聊天室
    private boolean isUpdateOnlineUser = false;// 在线聊天UI

    /**
     * One-shot flag: when set, the next VOICE_COMPLETION only clears it and does not advance the
     * unread queue.
     */
    private boolean isStartOther = false; // 播放下个音频段
    /**
     * Set when playVoice stops the clip that was already playing; initAudioData then queues
     * nothing after that clip.
     */
    private boolean isStopCurrAudio = false; // 停止 当前语音

    /**
     * Last call state seen by the receiver; it starts at 0, the value of
     * TelephonyManager.CALL_STATE_IDLE, so an idle broadcast before any call restarts nothing.
     */
    private static int phoneState = 0; // 电话状态
    private boolean isGuestShow = true;// 是否处于 麦上界面
    private boolean isVoiceUser = false;//是否是麦上用户
    private boolean isPausePlaying = false;// 播放器是否是暂停状态
    /**
     * Consumed by onCloseChatRoom, where it forces the leave steps even while the chat room screen
     * is in front.
     */
    private boolean isChangeRoom = false;// 确认切换房间 收到异常下退出

    /**
     * 0 means no room is joined; onDestroy sets it back to 0. The code also treats a uid equal to
     * this number as the room owner.
     */
    private int currRoomGid;// 当前 房间号

    /**
     * Only stored and read through its accessors here, and reset to 0 by onDestroy.
     */
    private int sendFlowerTime;// 赠送鲜花次数

    private ChatRoomAnchorUserInfoEntity userInfoEntity;// 主播信息


    private RoomInfoEntity roomInfoEntity;// 房间信息
    /**
     * Media entries in arrival order: saveMediaObject appends live entries, addShowMediaData puts
     * loaded ones in front.
     */
    private ArrayList<ChatRoomMediaEntity> showMediaEntities;// 要显示的 语音 图片 等 合集
    private ArrayList<ChatRoomMsgEntity> textEntities;// 要显示的 文字信息 礼物信息 等集合
    /**
     * Voices from other users not heard yet, in play order; playNextAudio takes from the front.
     */
    private ArrayList<ChatRoomMediaEntity> noReadVoiceEntities;// 连续播放多条音频 未播放信息集合
    /**
     * Clips to fetch ahead of playback, filled from the unread queue and drained from the front by
     * checkDownQueue.
     */
    private ArrayList<ChatRoomMediaEntity> voiceDownloadQueueEntities;// 语音下载队列
    /**
     * Users known to be in the room, matched by their uid string.
     */
    private ArrayList<ChatRoomUserEntity> onlineUsers;// 聊天室内所有用户信息
    /**
     * After initVoiceUser it holds exactly eight slots, with empty entities for free seats, where
     * the index is the seat number minus one.
     */
    private ArrayList<GroupVoiceEntity> voiceUsers;// 连麦的 用户

    /**
     * Non-null while a clip is loaded, including after onPuaseRecordPlay; stopPlaySpeex sets it
     * back to null, and isRecPlaying tests only this.
     */
    private SpeexPlayer sPlayer;
    /**
     * The clip last started or being downloaded; it stays set while paused so resuming or a
     * finished call can replay it.
     */
    private ChatRoomMediaEntity currPlayVoiceEntity;// 当前播放的语音

    private GuestUserListener guestUserListener;// 连麦窗口界面
    private ChatRoomListener hallListener;// 聊天室 实现类
    private ChatRoomMediaListener mediaListener;// 音视频界面
    private ChatRoomPublicChatListener publicChatListener;// 聊天列表 接口
    private ChatRoomOnlineListener onlineUserListener;// 在线用户 接口

    /**
     * Floating play control shown over other screens while a room is joined.
     */
    private ChatRoomWindowWidget windowWidget;// 弹窗

    private ChatRoomManager() {
        // The widget is built once with this manager and lives as long as the singleton.
        windowWidget = new ChatRoomWindowWidget(this);
    }

    public static ChatRoomManager getInstance() {
        if (instance == null) {
            instance = new ChatRoomManager();
            // Registered only on the call that creates the singleton, and on the application
            // context, so call-state broadcasts keep arriving after activities close.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
            filter.addAction("android.intent.action.PHONE_STATE");
            CityLoveApplication.getInstance().registerReceiver(phoneStateReceiver, filter);
        }
        return instance;
    }

    /**
     * 初始化房间信息
     *
     * @param roomId 房间号
     */
    public void initRoomData(final int roomId) {

        // 是否是 相同的 房间数据
        if (currRoomGid == roomId && ChatRoomManager.getInstance().getRoomInfoEntity() != null) {
            // Same room with room info still cached: nothing is fetched or re-sent, so reopening
            // the room keeps lists, player and seats as they are.
            Trace.d("当前房间 有缓存");
        } else {
            // A nonzero currRoomGid means a room is still joined (another one, or this one without
            // cached info); isChangeRoom makes onCloseChatRoom send the exit for the old gid and
            // call onDestroy, which zeroes currRoomGid and empties the lists before the new room
            // loads.
            if (currRoomGid != 0) {
                isChangeRoom = true;
                onCloseChatRoom();
            }
            // Only logs the unread queue size; it does not change state.
            if (noReadVoiceEntities != null) {
                Trace.d("noread voice size:" + noReadVoiceEntities.size());
            } else {
                Trace.d("noread voice  is null");
            }
            // The room number goes out as the gid query parameter of a GET request; results arrive
            // later in the callback, so nothing after execute may rely on the new room data.
            RequestInformation request = new RequestInformation("http://api.example/chat/room?gid=" + roomId, "GET");
            request.setCallback(new JsonCallback<ChatRoomInitEntity>() {
                @Override
                public void onCallback(ChatRoomInitEntity callback) {
                    // A null result is dropped without a message or any state change.
                    if (callback != null) {
                        if (callback.getStat() == 200) {
                            // currRoomGid changes only on success, so a refused or failed load
                            // leaves it as onCloseChatRoom left it, 0 after a switch.
                            currRoomGid = roomId;
                            LoginUserEntity userEntity = CityLoveApplication.getUserInfo();
                            GroupEnterRoomEntity enterRoomEntity = new GroupEnterRoomEntity();
                            enterRoomEntity.setFace(userEntity.getFace());
                            enterRoomEntity.setGid(roomId);
                            enterRoomEntity.setMsg_type(EnumGroupMsgType.enter);
                            enterRoomEntity.setNickname(userEntity.getNickname());
                            enterRoomEntity.setType(EnumMsgType.group);
                            // The stored uid is text and must parse as an int; otherwise
                            // Integer.parseInt throws and the rest of this callback does not run.
                            enterRoomEntity.setUid(Integer.parseInt(userEntity.getUid()));
                            enterRoomEntity.setVip(userEntity.getVip() + "");
                            enterRoomEntity.setCharm(userEntity.getCharm() + "");
                            enterRoomEntity.setGrade(userEntity.getGrade() + "");
                            // Tells the socket server that this user entered the room;
                            // reconnSocket sends the same message again.
                            SocketManager.getInstance(CityLoveApplication.mContext).sendMsg(JsonParser.serializeToJson(enterRoomEntity));
                            ArrayList<ChatRoomMediaEntity> infos = callback.getList();
                            // init 音频 图片信息
                            initShowMediaData(infos);
                            // init 聊天 送礼 信息
                            ArrayList<ChatRoomMsgEntity> chats = callback.getChat();
                            // initShowMediaData and initShowChatData only fill lists that are
                            // empty, which onDestroy ensures after a room switch.
                            initShowChatData(chats);
                            // 房间信息
                            setRoomInfoEntity(callback.getInfo());
                            // 主播信息
                            setUserInfoEntity(callback.getAnchor());
                            // Has to come after setUserInfoEntity, because it reads the anchor's
                            // face and does nothing while the anchor is null.
                            setWidgetFloatPic();

                            // Resetting these before auto-play makes the next playVoice take its
                            // fresh-start branch rather than treating the clip as a toggle or a
                            // switch.
                            isPausePlaying = false;
                            currPlayVoiceEntity = null;
                            noReadVoiceEntities = null;
                            sPlayer = null;
                            // Half a second later mHandler calls initAudioData(0), which starts at
                            // the first media entry and plays the first unheard voice from there.
                            mHandler.sendEmptyMessageDelayed(DELAY_PLAY_AUDIO, 500);

                            // 连麦用户
                            initVoiceUser();
                            // A newly loaded room starts with the user not muted; gag and
                            // cancelgag messages change this later.
                            isGagSelf = false;
                            if (hallListener != null) {
                                // The hall is told only after lists, room info, anchor and seats
                                // are in place.
                                hallListener.onInitDataComplete();
                            }
                        } else if (callback.getStat() == 502) {
                            // Status 502 refuses entry with the same non-cancelable dialog used
                            // for a kick-out, showing the server's message.
                            showKickoutDialog(callback.getMsg());
                        } else {
                            // Any other status only shows the server's message; a previous room
                            // has already been left by then.
                            Utils.showMessage(callback.getMsg());
                        }
                    }
                }

                @Override
                public void onFailure(AppException e) {
                    // A network failure only shows a toast; no room state changes.
                    Utils.showMessage(Utils.trans(R.string.get_info_fail));
                }
            }.setReturnType(ChatRoomInitEntity.class));
            request.execute();
        }
    }

    /**
     * Forwards the anchor's face only when anchor info exists; otherwise the widget keeps its
     * previous picture.
     */
    public void setWidgetFloatPic() {
        if (userInfoEntity != null) {
            windowWidget.setFaceUrl(userInfoEntity.getFace());
        }
    }

    public void setChangeRoom(boolean isChangeRoom) {
        this.isChangeRoom = isChangeRoom;
    }

    public void reconnSocket() {
        // Re-sends the enter message for the current room without reloading it, and only when a
        // room has loaded, currRoomGid is set and a user is logged in; lists and playback are
        // untouched.
        if (roomInfoEntity != null && currRoomGid != 0) {
            if (CityLoveApplication.getUserInfo() != null) {
                LoginUserEntity userEntity = CityLoveApplication.getUserInfo();
                GroupEnterRoomEntity enterRoomEntity = new GroupEnterRoomEntity();
                enterRoomEntity.setFace(userEntity.getFace());
                enterRoomEntity.setGid(currRoomGid);
                enterRoomEntity.setMsg_type(EnumGroupMsgType.enter);
                enterRoomEntity.setNickname(userEntity.getNickname());
                enterRoomEntity.setType(EnumMsgType.group);
                enterRoomEntity.setUid(Integer.parseInt(userEntity.getUid()));
                enterRoomEntity.setVip(userEntity.getVip() + "");
                enterRoomEntity.setCharm(userEntity.getCharm() + "");
                enterRoomEntity.setGrade(userEntity.getGrade() + "");
                SocketManager.getInstance(CityLoveApplication.mContext).sendMsg(JsonParser.serializeToJson(enterRoomEntity));
            }
        }
    }

    public boolean isVoiceUser() {
        return isVoiceUser;
    }

    public void setVoiceUser(boolean isVoiceUser) {
        this.isVoiceUser = isVoiceUser;
    }

    /**
     * Set true by a gag message naming the logged-in uid and false by cancelgag; also reset on
     * each successful room load and in onDestroy.
     */
    private boolean isGagSelf = false;// 用户是否处在 被禁言 状态

    public boolean isGagSelf() {
        return isGagSelf;
    }

    /** 初始化连麦用户 */
    private void initVoiceUser() {
        // Always eight empty seats in a new list; updateOnlineVoiceUser ignores updates unless the
        // size is exactly eight. Runs on room load and before a full guests list is applied.
        voiceUsers = new ArrayList<>();
        voiceUsers.add(0, new GroupVoiceEntity());
        voiceUsers.add(1, new GroupVoiceEntity());
        voiceUsers.add(2, new GroupVoiceEntity());
        voiceUsers.add(3, new GroupVoiceEntity());
        voiceUsers.add(4, new GroupVoiceEntity());
        voiceUsers.add(5, new GroupVoiceEntity());
        voiceUsers.add(6, new GroupVoiceEntity());
        voiceUsers.add(7, new GroupVoiceEntity());
        // The guest screen, if registered, redraws the now empty seats.
        if (guestUserListener != null) {
            guestUserListener.onUpdateVoiceUser();
        }
    }

    public boolean isChatRoomNewIntent() {
        return isChatRoomNewIntent;
    }

    public void setChatRoomNewIntent(boolean isChatRoomNewIntent) {
        this.isChatRoomNewIntent = isChatRoomNewIntent;
    }

    /** 切换房间 */
    public void onChangeRoom(final int currRoomId) {
        // Hides the floating control first, then loads the new room; initRoomData itself leaves
        // the old room when currRoomGid is set.
        onCloseWindowCtrl();
        initRoomData(currRoomId);
    }

    public void setPublicChatListener(ChatRoomPublicChatListener publicChatListener) {
        this.publicChatListener = publicChatListener;
    }

    public ChatRoomPublicChatListener getPublicChatListener() {
        return publicChatListener;
    }

    public GuestUserListener getGuestUserListener() {
        return guestUserListener;
    }

    public void setGuestUserListener(GuestUserListener listener) {
        this.guestUserListener = listener;
    }

    public void setHallListener(ChatRoomListener hallListener) {
        this.hallListener = hallListener;
    }

    public void setMediaListener(ChatRoomMediaListener listener) {
        this.mediaListener = listener;
    }

    public void setOnlineUserListener(ChatRoomOnlineListener onlineUserListener) {
        this.onlineUserListener = onlineUserListener;
    }

    public ChatRoomAnchorUserInfoEntity getUserInfoEntity() {
        return userInfoEntity;
    }

    public void setUserInfoEntity(ChatRoomAnchorUserInfoEntity userInfoEntity) {
        this.userInfoEntity = userInfoEntity;
    }

    public ArrayList<GroupVoiceEntity> getVoiceUsers() {
        return voiceUsers;
    }

    public void setVoiceUsers(ArrayList<GroupVoiceEntity> voiceUsers) {
        this.voiceUsers = voiceUsers;
    }

    public boolean isGuestShow() {
        return isGuestShow;
    }

    public void setGuestShow(boolean isGuestShow) {
        this.isGuestShow = isGuestShow;
    }

    public void dealGroupData(GroupBaseEntity entity, String content) {
        // Each message is decoded again from its raw JSON into the class matching its msg_type.
        // Only txt, pic, gif, voice, video, enter and out compare the gid with currRoomGid; the
        // other kinds are applied whatever room they name.
        switch (entity.getMsg_type()) {
            case txt: // 群消息 文本聊天
                if (entity.getGid() == currRoomGid) {
                    ChatRoomMsgEntity textEntity = JsonParser.deserializeByJson(content, ChatRoomMsgEntity.class);
                    // 聊天室内文本信息
                    textEntity.setParserType(0);
                    // Each kind stored in textEntities gets its own parser type: 0 here, 1 gift, 2
                    // enter, 3 kickout, 4 kiss, 5 lash, 6 upcharm, 7 upgrade, 8 flower, 9 spread.
                    saveTextGiftObj(textEntity);

                    // 通知 UI
                    BroadCastDataEntity noticeEntity = new BroadCastDataEntity();
                    String msg;
                    // Example: sender A, receiver B and text hi give A对B说:hi; without a receiver
                    // nickname the line is A说:hi.
                    if (textEntity.getData().getRecv_nickname() != null) {
                        msg = textEntity.getNickname() + "对" + textEntity.getData().getRecv_nickname() + "说:" + textEntity.getData().getMsg();
                    } else {
                        msg = textEntity.getNickname() + "说:" + textEntity.getData().getMsg();
                    }
                    noticeEntity.setMsg(msg);
                    SocketBroadcaseEntity socketBroadcaseEntity = new SocketBroadcaseEntity();
                    socketBroadcaseEntity.setData(noticeEntity);
                    // The text goes out as an app-wide broadcast with the notice action and a
                    // SocketBroadcaseEntity extra; gift, kiss and lash build the same broadcast.
                    Intent intent = new Intent("com.welvivel.citylove.system.notice");
                    intent.putExtra("RECEIVER_NOTICE_ENTITY_KEY", socketBroadcaseEntity);
                    CityLoveApplication.mContext.sendBroadcast(intent);
                }
                break;
            case pic: // 群图片
                Trace.d("group pic");
                // Media kinds go through saveMediaObject, which also queues other users' voices
                // for playback; messages for another gid are only logged.
                if (entity.getGid() == currRoomGid) {
                    ChatRoomMediaEntity picEntity = JsonParser.deserializeByJson(content, ChatRoomMediaEntity.class);
                    // 聊天室内图片信息
                    saveMediaObject(picEntity);
                } else {
                    Trace.d("not currGID ");
                }
                break;
            case gif: // 群GIF
                Trace.d("group gif");
                // Live gif messages are stored, though gif is not among the kinds
                // initShowMediaData and addShowMediaData keep from loaded history.
                if (entity.getGid() == currRoomGid) {
                    ChatRoomMediaEntity gifEntity = JsonParser.deserializeByJson(content, ChatRoomMediaEntity.class);
                    // 聊天室内GIF信息
                    saveMediaObject(gifEntity);
                } else {
                    Trace.d("not currGID ");
                }
                break;
            case voice: // 群语音
                Trace.d("group voice");
                if (entity.getGid() == currRoomGid) {
                    ChatRoomMediaEntity voiceEntity = JsonParser.deserializeByJson(content, ChatRoomMediaEntity.class);
                    // 聊天室内语音信息
                    saveMediaObject(voiceEntity);
                } else {
                    Trace.d("not currGID ");
                }
                break;
            case video: // 群视屏
                Trace.d("group video");
                if (entity.getGid() == currRoomGid) {
                    ChatRoomMediaEntity videoEntity = JsonParser.deserializeByJson(content, ChatRoomMediaEntity.class);
                    // 聊天室内视频信息
                    saveMediaObject(videoEntity);
                } else {
                    Trace.d("not currGID ");
                }
                break;
            case gift: // 群礼物
                Trace.d("group gift");
                // 聊天室内送礼信息
                ChatRoomMsgEntity giftEntity = JsonParser.deserializeByJson(content, ChatRoomMsgEntity.class);
                // Gifts are stored and broadcast whatever gid they carry.
                giftEntity.setParserType(1);
                saveTextGiftObj(giftEntity);

                // 通知 UI
                BroadCastDataEntity noticeEntity = new BroadCastDataEntity();
                // Example: A sends B a gift named rose, giving A送B一个rose; the gift name and
                // receiver come from the data part.
                noticeEntity.setMsg(giftEntity.getNickname() + "送" + giftEntity.getData().getRecv_nickname() + "一个" + giftEntity.getData().getName());
                SocketBroadcaseEntity socketBroadcaseEntity = new SocketBroadcaseEntity();
                socketBroadcaseEntity.setData(noticeEntity);
                Intent intent = new Intent("com.welvivel.citylove.system.notice");
                intent.putExtra("RECEIVER_NOTICE_ENTITY_KEY", socketBroadcaseEntity);
                CityLoveApplication.mContext.sendBroadcast(intent);
                break;
            case locate: // 位置
                Trace.d("group locate");
                ChatRoomMediaEntity locateEntity = JsonParser.deserializeByJson(content, ChatRoomMediaEntity.class);
                saveMediaObject(locateEntity);
                break;
            case enter: // 进入房间
                Trace.d("group enter");
                // Enter messages are dropped while no hall listener is registered, so neither the
                // welcome line nor the online list changes then.
                if (hallListener != null) {
                    if (entity.getGid() == currRoomGid) {
                        GroupEnterRoomEntity enterRoomEntity = JsonParser.deserializeByJson(content, GroupEnterRoomEntity.class);
                        // A uid equal to the room number is treated as the owner, here and in out,
                        // upgrade, upcharm and isOnlineVoiceUser; the owner entering sets is_live
                        // to 1.
                        if (entity.getUid() == currRoomGid) {
                            if (roomInfoEntity != null) {
                                roomInfoEntity.setIs_live(1);
                            }
                        }
                        // 状态 欢迎主播进入房间通知
                        ChatRoomMsgEntity enterNoticeEntity = new ChatRoomMsgEntity();
                        ChatRoomMsgDetailEntity contentEntity = new ChatRoomMsgDetailEntity();
                        // Example: the owner with nickname A yields 欢迎房主A进入房间, anyone else
                        // 欢迎A进入房间.
                        contentEntity.setMsg("欢迎" + (entity.getUid() == currRoomGid ? "房主" : "") + enterRoomEntity.getNickname() + "进入房间");
                        enterNoticeEntity.setData(contentEntity);
                        enterNoticeEntity.setUid(enterRoomEntity.getUid());
                        enterNoticeEntity.setNickname(enterRoomEntity.getNickname());
                        enterNoticeEntity.setVip(enterRoomEntity.getVip());
                        enterNoticeEntity.setCharm(enterRoomEntity.getCharm());
                        enterNoticeEntity.setGrade(enterRoomEntity.getGrade());
                        enterNoticeEntity.setParserType(2);
                        saveTextGiftObj(enterNoticeEntity);
                        // 在线用户
                        ChatRoomUserEntity onlineUserEntity = new ChatRoomUserEntity();
                        onlineUserEntity.setUid(enterRoomEntity.getUid() + "");
                        onlineUserEntity.setNickname(enterRoomEntity.getNickname());
                        onlineUserEntity.setFace(enterRoomEntity.getFace());
                        // Grade, charm and vip arrive as text and are parsed only when non-blank;
                        // non-numeric text makes Integer.parseInt throw.
                        if (enterRoomEntity.getGrade() != null && enterRoomEntity.getGrade().trim().length() > 0) {
                            onlineUserEntity.setGrade(Integer.parseInt(enterRoomEntity.getGrade()));
                        }
                        if (enterRoomEntity.getCharm() != null && enterRoomEntity.getCharm().trim().length() > 0) {
                            onlineUserEntity.setCharm(Integer.parseInt(enterRoomEntity.getCharm()));
                        }
                        if (enterRoomEntity.getVip() != null && enterRoomEntity.getVip().trim().length() > 0) {
                            onlineUserEntity.setVip(Integer.parseInt(enterRoomEntity.getVip()));
                        }
                        // A uid already listed (e.g. by the online list loaded from the server) is
                        // not added twice.
                        if (!isOnlineUser(onlineUserEntity.getUid())) {
                            addOnlineUser(onlineUserEntity);
                        }
                        // The hall is told after the welcome line and the online list have been
                        // updated.
                        hallListener.onEnterRoom(enterRoomEntity);
                    } else {
                        Trace.d("not currGID ");
                    }
                }
                break;
            case out: // 群离开
                Trace.d("group out currRoomGid");
                // The leaving user is removed from the online list and from any seat, and the
                // room's is_live goes to 0 when the owner leaves.
                if (entity.getGid() == currRoomGid) {
                    // 在线用户
                    removeOnlineUser(entity.getUid() + "");
                    // isOnlineVoiceUser is also true for the owner without a seat;
                    // removeOnlineVoiceUser then changes nothing unless a seat holds that uid.
                    if (isOnlineVoiceUser(entity.getUid() + "")) {
                        removeOnlineVoiceUser(entity.getUid() + "");
                    }
                    if (entity.getUid() == currRoomGid) {
                        if (roomInfoEntity != null) {
                            roomInfoEntity.setIs_live(0);
                        }
                    }
                    if (hallListener != null) {
                        GroupExitRoomEntity exitRoomEntity = JsonParser.deserializeByJson(content, GroupExitRoomEntity.class);
                        hallListener.onExitRoom(exitRoomEntity);
                    }
                } else {
                    Trace.d("not currGID ");
                }
                break;
            case kickout: // 群踢出
                Trace.d("group kickout");
                // Kick-outs need a hall listener and check no gid; the kicked uid, recv, loses its
                // seat and online entry before the hall is told.
                if (hallListener != null) {
                    GroupKickOutRoomEntity kickoutRoomEntity = JsonParser.deserializeByJson(content, GroupKickOutRoomEntity.class);
                    if (isOnlineVoiceUser(kickoutRoomEntity.getRecv() + "")) {
                        removeOnlineVoiceUser(kickoutRoomEntity.getRecv() + "");
                    }
                    removeOnlineUser(kickoutRoomEntity.getRecv() + "");
                    hallListener.onKickOutRoom(kickoutRoomEntity);
                    ChatRoomMsgDetailEntity contentEntity = new ChatRoomMsgDetailEntity();
                    contentEntity.setMsg(kickoutRoomEntity.getRecv_nickname() + "被" + kickoutRoomEntity.getNickname() + "踢出房间");
                    contentEntity.setRecv_vip(kickoutRoomEntity.getRecv_vip());
                    contentEntity.setRecv_grade(kickoutRoomEntity.getRecv_grade());
                    contentEntity.setRecv_charm(kickoutRoomEntity.getRecv_charm());
                    contentEntity.setRecv(kickoutRoomEntity.getRecv());
                    contentEntity.setRecv_nickname(kickoutRoomEntity.getRecv_nickname());
                    ChatRoomMsgEntity kickoutEntity = new ChatRoomMsgEntity();
                    kickoutEntity.setUid(kickoutRoomEntity.getUid());
                    kickoutEntity.setNickname(kickoutRoomEntity.getNickname());
                    kickoutEntity.setVip(kickoutRoomEntity.getVip());
                    kickoutEntity.setCharm(kickoutRoomEntity.getCharm());
                    kickoutEntity.setGrade(kickoutRoomEntity.getGrade());
                    kickoutEntity.setData(contentEntity);
                    kickoutEntity.setParserType(3);
                    ChatRoomMsgDetailEntity waitData = kickoutEntity.getData();
                    if (waitData == null) {
                        waitData = new ChatRoomMsgDetailEntity();
                    }
                    // data.type 3 marks the kick-out line; kiss, lash and flower use 1, 2 and 4.
                    waitData.setType(3);
                    kickoutEntity.setData(waitData);
                    saveTextGiftObj(kickoutEntity);
                    // Only the kicked user sees the dialog, and its confirm button is what leaves
                    // the room.
                    if (CityLoveApplication.getUserInfo().getUid().equals(kickoutRoomEntity.getRecv() + "")) {
                        showKickoutDialog("你被" + kickoutRoomEntity.getNickname() + "踢出房间");
                    }
                }
                break;
            case hoting: // 群hoting
                Trace.d("group hoting");
                if (hallListener != null) {
                    // Popularity and call messages are only decoded and handed to the hall;
                    // nothing is stored.
                    GroupSentimentEntity sentimentEntity = JsonParser.deserializeByJson(content, GroupSentimentEntity.class);
                    hallListener.onHotingPerson(sentimentEntity);
                }
                break;
            case call: // 群call
                Trace.d("group call content:" + content);
                if (hallListener != null) {
                    GroupCallOpenRoomEntity callEnterEntity = JsonParser.deserializeByJson(content, GroupCallOpenRoomEntity.class);
                    hallListener.onCallOpenRoom(callEnterEntity);
                }
                break;
            case spread: // 群广播
                Trace.d("spread");
                // A broadcast becomes a text entry holding only its message; one without a data
                // part is dropped.
                GroupNoticeEntity broadEntity = JsonParser.deserializeByJson(content, GroupNoticeEntity.class);
                if (broadEntity != null) {
                    if (broadEntity.getData() != null) {
                        // 广播通知
                        ChatRoomMsgEntity spreadEntity = new ChatRoomMsgEntity();
                        ChatRoomMsgDetailEntity detailEntity = new ChatRoomMsgDetailEntity();
                        detailEntity.setMsg(broadEntity.getData().getMsg());
                        spreadEntity.setData(detailEntity);
                        spreadEntity.setParserType(9);
                        saveTextGiftObj(spreadEntity);
                    }
                }
                break;
            case sitdown: // 群sitdown
                Trace.d("sitdown");
                // The seat number in the message picks the slot; a seat outside 1 to 8 is ignored
                // by updateOnlineVoiceUser.
                GroupVoiceEntity sitDownVoiceEntity = JsonParser.deserializeByJson(content, GroupVoiceEntity.class);
                if (sitDownVoiceEntity != null) {
                    // 添加到连麦中
                    updateOnlineVoiceUser(sitDownVoiceEntity);
                }
                if (hallListener != null) {
                    hallListener.onUpdateChatState(sitDownVoiceEntity.getUid() + "");
                }
                break;
            case rob: // 群rob
                // By the toast below, recv is the user losing the seat and uid with its nickname
                // is the one taking it.
                GroupVoiceEntity robVoiceEntity = JsonParser.deserializeByJson(content, GroupVoiceEntity.class);
                Trace.d("rob uid:" + robVoiceEntity.getRecv() + " seat uid:" + robVoiceEntity.getUid());
                // Clearing the taker's previous seat first keeps one user from holding two seats;
                // the new entry then overwrites the slot that held recv.
                if (isOnlineVoiceUser(robVoiceEntity.getUid() + "")) {
                    removeOnlineVoiceUser(robVoiceEntity.getUid() + "");
                }
                if (robVoiceEntity != null) {
                    // Only a positive seat number is applied, so a rob with seat 0 just frees the
                    // taker's old seat.
                    if (robVoiceEntity.getSeat() > 0) {
                        updateOnlineVoiceUser(robVoiceEntity);
                    }
                }
                if (CityLoveApplication.getUserInfo().getUid().equals(robVoiceEntity.getRecv() + "")) {
                    Utils.showMessage("你的座位已经被" + robVoiceEntity.getNickname() + "抢占了");
                }
                // Both users' seat states are refreshed in the hall.
                if (hallListener != null) {
                    hallListener.onUpdateChatState(robVoiceEntity.getRecv() + "");
                }
                if (hallListener != null) {
                    hallListener.onUpdateChatState(robVoiceEntity.getUid() + "");
                }
                break;
            case audit: // 群audit
                Trace.d("audit uid:" + entity.getUid());
                // The named user leaves their seat with no gid check, and gets a toast if it is
                // the logged-in user.
                removeOnlineVoiceUser(entity.getUid() + "");
                if (CityLoveApplication.getUserInfo().getUid().equals(entity.getUid() + "")) {
                    Utils.showMessage("你已经被房主设置旁听");
                }
                if (hallListener != null) {
                    hallListener.onUpdateChatState(entity.getUid() + "");
                }
                break;
            case gag: // 群禁言
                Trace.d("gag");
                // The entity replaces the slot of its seat number, so its gag field becomes the
                // mute state that isVoiceGag reads.
                GroupVoiceEntity gagVoiceEntity = JsonParser.deserializeByJson(content, GroupVoiceEntity.class);
                Trace.d("socket gag:" + gagVoiceEntity.getGag());
                if (gagVoiceEntity != null) {
                    updateOnlineVoiceUser(gagVoiceEntity);
                }
                if (CityLoveApplication.getUserInfo().getUid().equals(gagVoiceEntity.getUid() + "")) {
                    isGagSelf = true;
                    Trace.d("curr self is gag");
                }
                if (hallListener != null) {
                    // The UI refresh takes the uid from the base entity, decoded from the same
                    // message.
                    hallListener.onGagStateUpdateUI(entity.getUid() + "");
                }
                break;
            case cancelgag: // 群取消禁言
                Trace.d("cancelgag");
                GroupVoiceEntity cancelGagVoiceEntity = JsonParser.deserializeByJson(content, GroupVoiceEntity.class);
                Trace.d("socket cancelGagVoiceEntity:" + cancelGagVoiceEntity.getGag());
                if (cancelGagVoiceEntity != null) {
                    updateOnlineVoiceUser(cancelGagVoiceEntity);
                }
                if (CityLoveApplication.getUserInfo().getUid().equals(cancelGagVoiceEntity.getUid() + "")) {
                    isGagSelf = false;
                    Trace.d("curr self is cancelgag");
                }
                if (hallListener != null) {
                    hallListener.onGagStateUpdateUI(entity.getUid() + "");
                }
                break;
            case guests: // 群所有连麦用户
                Trace.d("guests content:" + content);
                // A full seat list: all eight seats are emptied and refilled from entries with a
                // nonzero seat.
                GuestAllEntity guestAllEntity = JsonParser.deserializeByJson(content, GuestAllEntity.class);
                if (guestAllEntity != null) {
                    // An empty or missing list leaves the current seats as they are rather than
                    // clearing them.
                    if (guestAllEntity.getList() != null && guestAllEntity.getList().size() > 0) {
                        // 初始化 麦上用户
                        initVoiceUser();
                        for (int i = 0; i < guestAllEntity.getList().size(); i++) {
                            if (guestAllEntity.getList().get(i).getSeat() != 0) {
                                updateOnlineVoiceUser(guestAllEntity.getList().get(i));
                            }
                        }
                    }
                }
                break;
            case redbag: // 群红包
                Trace.d("group redbag");
                // Red packets are stored as media with no gid check.
                ChatRoomMediaEntity redBagEntity = JsonParser.deserializeByJson(content, ChatRoomMediaEntity.class);
                saveMediaObject(redBagEntity);
                break;

            case kiss: // 群kiss
                Trace.d("group kiss");
                ChatRoomMsgEntity kissEntity = JsonParser.deserializeByJson(content, ChatRoomMsgEntity.class);
                // 聊天室内文本信息
                kissEntity.setParserType(4);

                // A kiss without a data part gets an empty one, so type 1 can be set and the
                // receiver nickname read for the broadcast.
                ChatRoomMsgDetailEntity waitData = kissEntity.getData();
                if (waitData == null) {
                    waitData = new ChatRoomMsgDetailEntity();
                }
                waitData.setType(1);
                kissEntity.setData(waitData);

                saveTextGiftObj(kissEntity);

                // 通知 UI
                BroadCastDataEntity noticeKissEntity = new BroadCastDataEntity();
                String msgKiss = kissEntity.getNickname() + "对" + kissEntity.getData().getRecv_nickname() + "充满爱意，献上深情一吻";
                noticeKissEntity.setMsg(msgKiss);
                SocketBroadcaseEntity kissBroadcaseEntity = new SocketBroadcaseEntity();
                kissBroadcaseEntity.setData(noticeKissEntity);
                Intent kissintent = new Intent("com.welvivel.citylove.system.notice");
                kissintent.putExtra("RECEIVER_NOTICE_ENTITY_KEY", kissBroadcaseEntity);
                CityLoveApplication.mContext.sendBroadcast(kissintent);
                break;
            case lash: // 群 lash
                Trace.d("group lash");
                // Handled like kiss, but with data.type 2 and parser type 5.
                ChatRoomMsgEntity lashEntity = JsonParser.deserializeByJson(content, ChatRoomMsgEntity.class);
                // 聊天室内文本信息
                lashEntity.setParserType(5);

                ChatRoomMsgDetailEntity lashData = lashEntity.getData();
                if (lashData == null) {
                    lashData = new ChatRoomMsgDetailEntity();
                }
                lashData.setType(2);
                lashEntity.setData(lashData);

                saveTextGiftObj(lashEntity);

                // 通知 UI
                BroadCastDataEntity noticeWaitEntity = new BroadCastDataEntity();
                String msgWait = lashEntity.getNickname() + "咬牙切齿的向" + lashEntity.getData().getRecv_nickname() + "的屁股抽了一鞭";
                noticeWaitEntity.setMsg(msgWait);
                SocketBroadcaseEntity waitBroadcaseEntity = new SocketBroadcaseEntity();
                waitBroadcaseEntity.setData(noticeWaitEntity);
                Intent waitintent = new Intent("com.welvivel.citylove.system.notice");
                waitintent.putExtra("RECEIVER_NOTICE_ENTITY_KEY", waitBroadcaseEntity);
                CityLoveApplication.mContext.sendBroadcast(waitintent);
                break;
            case upgrade: // 免费升级成功
                Trace.d("upgrade content:" + content);
                // Updates the anchor's cached grade when the upgraded uid is the owner, and always
                // adds a notice line carrying the user's new values.
                ChatRoomUpGradeEntity upGradeEntity = JsonParser.deserializeByJson(content, ChatRoomUpGradeEntity.class);
                // 房间内所有用户  同步修改 免费升级的 等级信息
                if (upGradeEntity.getUid() == currRoomGid) {
                    // Only the cached anchor is changed; online list and seat entries keep their
                    // old grade.
                    if (userInfoEntity != null) {
                        userInfoEntity.setGrade(upGradeEntity.getGrade());
                    }
                }
                ChatRoomMsgEntity upgradeNoticeEntity = new ChatRoomMsgEntity();
                upgradeNoticeEntity.setNickname(upGradeEntity.getNickname());
                upgradeNoticeEntity.setVip(upGradeEntity.getVip() + "");
                upgradeNoticeEntity.setCharm(upGradeEntity.getCharm() + "");
                upgradeNoticeEntity.setUid(upGradeEntity.getUid());
                upgradeNoticeEntity.setGrade(upGradeEntity.getGrade() + "");
                upgradeNoticeEntity.setParserType(7);
                saveTextGiftObj(upgradeNoticeEntity);
                break;
            case upcharm: // 魅力提升
                Trace.d("upcharm content:" + content);
                ChatRoomUpGradeEntity upCharmEntity = JsonParser.deserializeByJson(content, ChatRoomUpGradeEntity.class);
                // 房间内所有用户  同步修改 魅力信息
                if (upCharmEntity.getUid() == currRoomGid) {
                    // The owner's raised charm is copied into the cached anchor info, if loaded.
                    if (userInfoEntity != null) {
                        userInfoEntity.setCharm(upCharmEntity.getCharm());
                    }
                }
                ChatRoomMsgEntity upcharmNoticeEntity = new ChatRoomMsgEntity();
                upcharmNoticeEntity.setNickname(upCharmEntity.getNickname());
                upcharmNoticeEntity.setUid(upCharmEntity.getUid());
                upcharmNoticeEntity.setGrade(upCharmEntity.getGrade() + "");
                upcharmNoticeEntity.setCharm(upCharmEntity.getCharm() + "");
                upcharmNoticeEntity.setVip(upCharmEntity.getVip() + "");
                // The logged-in user's own charm is synced as well when they are the one raised.
                if (CityLoveApplication.getUserInfo().getUid().equals(upCharmEntity.getUid() + "")) {
                    CityLoveApplication.getUserInfo().setCharm(upCharmEntity.getCharm());
                }
                upcharmNoticeEntity.setParserType(6);
                saveTextGiftObj(upcharmNoticeEntity);
                break;
            case flower: // 赠送 鲜花
                // Flowers only add a text line: parser type 8, data.type 4, no broadcast and no
                // gid check.
                ChatRoomMsgEntity flowrEntity = JsonParser.deserializeByJson(content, ChatRoomMsgEntity.class);
                ChatRoomMsgDetailEntity waitFlowerData = flowrEntity.getData();
                if (waitFlowerData == null) {
                    waitFlowerData = new ChatRoomMsgDetailEntity();
                }
                waitFlowerData.setType(4);
                flowrEntity.setData(waitFlowerData);
                flowrEntity.setParserType(8);
                saveTextGiftObj(flowrEntity);
                break;
            case favorite: // 点赞
                // Only asks the hall to refresh; nothing here stores the like.
                if (hallListener != null) {
                    hallListener.onFavoriteUserUpdateUI();
                }
                break;
            default:
                break;
        }
    }

    /** 设置被 踢出 按钮弹框 */
    private void showKickoutDialog(final String msg) {
        // Needs a current activity that is not finishing; otherwise no dialog appears and the room
        // stays joined.
        if (!ActivityStackManager.getInstance().getCurrentActivity().isFinishing()) {
            CustomDialog customDialog = new CustomDialog(ActivityStackManager.getInstance().getCurrentActivity(), new CustomDialogListener() {
                @Override
                public void onDialogClosed(int closeType) {
                    switch (closeType) {
                        case CustomDialogListener.BUTTON_POSITIVE:
                            // setChangeRoom(true) lets onCloseChatRoom leave even from the chat
                            // room screen; the widget closes and exits, and the chat room screen
                            // finishes if it is in front.
                            ChatRoomManager.getInstance().setChangeRoom(true);
                            onCloseWindowCtrlAndExitRoom();
                            if (ActivityStackManager.getInstance().currActivityisChatRoomActivity()) {
                                ActivityStackManager.getInstance().getCurrentActivity().finish();
                            }
                            break;
                        default:
                            break;
                    }

                }
            });
            customDialog.setCustomMessage(msg);
            // Cannot be dismissed with back, so it closes only through onDialogClosed.
            customDialog.setCancelable(false);
            customDialog.setType(1);
            customDialog.show();
        }
    }

    public void setUpdateOnlineUser(boolean isUpdateOnlineUser) {
        this.isUpdateOnlineUser = isUpdateOnlineUser;
    }

    public ArrayList<ChatRoomUserEntity> getOnlineUsers() {
        return onlineUsers;
    }

    public void setOnlineUsers(ArrayList<ChatRoomUserEntity> onlineUser) {
        this.onlineUsers = onlineUser;
    }

    public int getSendFlowerTime() {
        return this.sendFlowerTime;
    }

    public void setSendFlowerTime(int sendFlowerTime) {
        this.sendFlowerTime = sendFlowerTime;
    }

    /** 用户进入房间 */
    private void addOnlineUser(ChatRoomUserEntity entity) {
        // The list is created on demand; the online-user listener is told only while
        // setUpdateOnlineUser(true) is in effect.
        if (onlineUsers == null) {
            onlineUsers = new ArrayList<>();
        }
        onlineUsers.add(entity);
        if (isUpdateOnlineUser) {
            if (onlineUserListener != null) {
                onlineUserListener.onUpdateOnlineUsers();
            }
        }
    }

    /** 用户离开房间 */
    private void removeOnlineUser(String uid) {
        // Removes entries whose uid string equals uid and notifies once per removal, under the
        // same isUpdateOnlineUser gate.
        if (onlineUsers != null && onlineUsers.size() > 0) {
            for (int i = 0; i < onlineUsers.size(); i++) {
                if (onlineUsers.get(i).getUid().equals(uid)) {
                    onlineUsers.remove(onlineUsers.get(i));
                    if (isUpdateOnlineUser) {
                        if (onlineUserListener != null) {
                            onlineUserListener.onUpdateOnlineUsers();
                        }
                    }
                }
            }
        }
    }

    public boolean isVoiceGag() {
        // True only when the logged-in user sits on a seat whose gag is 1; it expects the seat
        // list to exist, which it does once a room has loaded.
        for (int i = 0; i < voiceUsers.size(); i++) {
            if (CityLoveApplication.getUserInfo().getUid().equals(voiceUsers.get(i).getUid() + "")) {
                // 你已经被禁言
                GroupVoiceEntity voiceEntity = voiceUsers.get(i);
                if (voiceEntity.getGag() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateOnlineVoiceUser(GroupVoiceEntity entity) {
        if (voiceUsers != null) {
            // Example: seat 3 writes index 2, while seat 0 or 9 is ignored.
            if (entity.getSeat() <= 8 && entity.getSeat() > 0) {
                // Updates apply only with exactly eight slots, which initVoiceUser guarantees.
                if (voiceUsers.size() == 8) {
                    voiceUsers.set(entity.getSeat() - 1, entity);
                    if (guestUserListener != null) {
                        guestUserListener.onUpdateVoiceUser();
                    }
                }
            }
        }
    }

    private void removeOnlineVoiceUser(String uid) {
        // Each slot whose uid matches is handled, so a uid found on two seats frees both.
        if (voiceUsers != null && voiceUsers.size() > 0) {
            for (int i = 0; i < voiceUsers.size(); i++) {
                if (uid.equals(voiceUsers.get(i).getUid() + "")) {
                    // The slot gets an empty entity instead of being removed, keeping eight slots
                    // so the index still equals seat minus one.
                    voiceUsers.set(i, new GroupVoiceEntity());
                    if (guestUserListener != null) {
                        guestUserListener.onUpdateVoiceUser();
                    }
                }
            }
        }
    }

    public boolean isOnlineUser(String uid) {
        // Linear search comparing uid strings; a null or empty list gives false.
        if (onlineUsers != null && onlineUsers.size() > 0) {
            for (int i = 0; i < onlineUsers.size(); i++) {
                if (onlineUsers.get(i).getUid().equals(uid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isOnlineVoiceUser(String uid) {
        // The owner, whose uid equals the room number, counts as on mic whether or not seated.
        if (uid.equals(currRoomGid + "")) {
            Trace.d("is homeowners");
            return true;
        }
        if (voiceUsers != null && voiceUsers.size() > 0) {
            for (int i = 0; i < voiceUsers.size(); i++) {
                // Past the owner check, uid must be numeric text because it is parsed for the
                // comparison.
                if (Integer.parseInt(uid) == voiceUsers.get(i).getUid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 应用从后台唤起  不是直接点击 puaseView */
    public void onResume() {
        // Shows the floating control again only if it was shown before and the room was not opened
        // as a new task from the group chat.
        if (isShowPlayerCtrl && !isChatRoomNewIntent) {
            Trace.d("onResume show ctrl");
            onShowWindowCtrl();
        }
    }

    public void setIsUIOnBackGround(boolean isUIOnBackground) {
        // Going to the background hides the control but keeps isShowPlayerCtrl, so onResume can
        // bring it back.
        this.isUIOnBackground = isUIOnBackground;
        if (isUIOnBackground) {
            onCloseWindowCtrl();
        }
    }

    /** 获取 弹层的 显示状态 */
    public boolean isPlayerCtrlShow() {
        // Reports the widget's own state, not isShowPlayerCtrl.
        if (windowWidget != null) {
            return windowWidget.isShowWindow();
        }
        return false;
    }

    /** 显示 弹层播控 */
    public void onShowWindowCtrl() {
        // The flag is set even when nothing is drawn now, so onResume can restore the control
        // later.
        isShowPlayerCtrl = true;
        if (!isUIOnBackground) {
            // Inside the chat room screen the floating control is hidden instead of shown.
            if (ActivityStackManager.getInstance().currActivityisChatRoomActivity()) {
                Trace.d("curr chat room activity");
                onCloseWindowCtrl();
            } else {
                Trace.d("onShowWindowCtrl cur ac:" + ActivityStackManager.getInstance().getCurrentActivity());
                // Elsewhere it appears only once and only after room info has loaded.
                if (!isPlayerCtrlShow() && roomInfoEntity != null) {
                    if (windowWidget != null) {
                        windowWidget.show();
                    }
                }
            }
        }
    }

    /** 关闭 弹层播控 */
    public void onCloseWindowCtrl() {
        if (windowWidget != null) {
            windowWidget.closeWindowCtrl();
        }
    }

    /** 关闭 弹层播控 并退出房间 */
    public void onCloseWindowCtrlAndExitRoom() {
        // The widget's exit path; the kick-out dialog leaves the room through it.
        if (windowWidget != null) {
            windowWidget.closeWindowCtrlAndExit();
        }
    }

    @Override
    public void onShowChatRoom() {
        // Opens the chat room screen from the current activity with currRoomGid under
        // INTENT_ROOM_GID_KEY; without a current activity nothing happens.
        if (ActivityStackManager.getInstance().getCurrentActivity() != null) {
            Trace.d(" onShowOnlinePlayerUI currRoomId:" + currRoomGid);
            Intent intent = new Intent(ActivityStackManager.getInstance().getCurrentActivity(), ChatRoomActivity.class);
            intent.putExtra("INTENT_ROOM_GID_KEY", currRoomGid);
            ActivityStackManager.getInstance().getCurrentActivity().startActivity(intent);
        }
    }

    @Override
    public void onCloseChatRoom() {
        // Leaving means: send an out message for currRoomGid, pop the chat room screen if it is
        // not in front, call onDestroy and clear isShowPlayerCtrl; the message must be built
        // before onDestroy zeroes currRoomGid. With isChangeRoom set this always runs and the flag
        // is consumed.
        if (isChangeRoom) {
            isChangeRoom = false;
            // Without a logged-in user no exit message is sent; only local state is reset.
            if (CityLoveApplication.getUserInfo() == null) {
                onDestroy();
            } else {
                GroupExitRoomEntity exitRoomEntity = new GroupExitRoomEntity();
                exitRoomEntity.setFace(CityLoveApplication.getUserInfo().getFace());
                exitRoomEntity.setGid(currRoomGid);
                exitRoomEntity.setMsg_type(EnumGroupMsgType.out);
                exitRoomEntity.setNickname(CityLoveApplication.getUserInfo().getNickname());
                exitRoomEntity.setType(EnumMsgType.group);
                // The uid must parse as an int, the same rule as on entry.
                exitRoomEntity.setUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
                SocketManager.getInstance(CityLoveApplication.getInstance()).sendMsg(JsonParser.serializeToJson(exitRoomEntity));
                if (!ActivityStackManager.getInstance().currActivityisChatRoomActivity()) {
                    ActivityStackManager.getInstance().popActivityOfClass(ChatRoomActivity.class);
                }
                onDestroy();
                isShowPlayerCtrl = false;
            }
        } else {
            // Without isChangeRoom, closing while the chat room screen is current keeps the room
            // joined and changes nothing.
            if (ActivityStackManager.getInstance().currActivityisChatRoomActivity()) {
                Trace.d("当前是 chatroom ui");
            } else {
                if (CityLoveApplication.getUserInfo() == null) {
                    onDestroy();
                } else {
                    GroupExitRoomEntity exitRoomEntity = new GroupExitRoomEntity();
                    exitRoomEntity.setFace(CityLoveApplication.getUserInfo().getFace());
                    exitRoomEntity.setGid(currRoomGid);
                    exitRoomEntity.setMsg_type(EnumGroupMsgType.out);
                    exitRoomEntity.setNickname(CityLoveApplication.getUserInfo().getNickname());
                    exitRoomEntity.setType(EnumMsgType.group);
                    exitRoomEntity.setUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
                    SocketManager.getInstance(CityLoveApplication.getInstance()).sendMsg(JsonParser.serializeToJson(exitRoomEntity));
                    if (!ActivityStackManager.getInstance().currActivityisChatRoomActivity()) {
                        ActivityStackManager.getInstance().popActivityOfClass(ChatRoomActivity.class);
                    }
                    onDestroy();
                    isShowPlayerCtrl = false;
                }
            }
        }
    }

    /** 初始化数据 */
    private void initShowMediaData(ArrayList<ChatRoomMediaEntity> entities) {
        // Seeds the media list from a room load; a list that already holds items is left
        // unchanged.
        if (entities == null) {
            return;
        }
        if (showMediaEntities != null && showMediaEntities.size() > 0) {// 只初始化一次 其他从 socket中get 不用
            return;
        }
        if (showMediaEntities == null) {
            showMediaEntities = new ArrayList<ChatRoomMediaEntity>();
        }
        if (entities.size() > 0) {
            ArrayList<ChatRoomMediaEntity> tempList = new ArrayList<>();
            for (int i = 0; i < entities.size(); i++) {
                // Keeps voice, pic, video, redbag and locate entries; any other kind, gif
                // included, is skipped.
                if (entities.get(i).getMsg_type().equals(EnumGroupMsgType.voice) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.pic) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.video) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.redbag) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.locate)) {//
                    tempList.add(entities.get(i));
                }
            }
            // Loaded entries go after any existing ones, and the media listener redraws once for
            // the whole batch.
            showMediaEntities.addAll(tempList);
            if (mediaListener != null) {
                mediaListener.onUpdateMediaMsg();
            }
        }
    }

    public void addShowMediaData(ArrayList<ChatRoomMediaEntity> entities) {
        // Same filter as initShowMediaData, but kept entries go in front of the existing ones and
        // no listener is notified here.
        if (entities == null) {
            return;
        }
        if (showMediaEntities == null) {
            showMediaEntities = new ArrayList<ChatRoomMediaEntity>();
        }
        if (entities.size() > 0) {
            ArrayList<ChatRoomMediaEntity> tempList = new ArrayList<>();
            for (int i = 0; i < entities.size(); i++) {
                if (entities.get(i).getMsg_type().equals(EnumGroupMsgType.voice) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.pic) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.video) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.redbag) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.locate)) {//
                    tempList.add(entities.get(i));
                }
            }
            // Example: a list [C, D] with kept entries [A, B] becomes [A, B, C, D].
            showMediaEntities.addAll(0, tempList);
        }
    }

    /** 房间信息 */
    public RoomInfoEntity getRoomInfoEntity() {
        return roomInfoEntity;
    }

    /** 房间信息 */
    private void setRoomInfoEntity(RoomInfoEntity roomInfoEntity) {
        this.roomInfoEntity = roomInfoEntity;
    }

    /** 初始化数据 */
    private void initShowChatData(ArrayList<ChatRoomMsgEntity> entities) {
        // Seeds the text list once from a room load, keeping only txt, enter and gift entries.
        if (entities == null) {
            return;
        }
        if (textEntities != null && textEntities.size() > 0) {// 只初始化一次 其他从 socket中get 不用
            return;
        }
        if (textEntities == null) {
            textEntities = new ArrayList<ChatRoomMsgEntity>();
        }
        if (entities.size() > 0) {
            ArrayList<ChatRoomMsgEntity> tempList = new ArrayList<>();
            for (int i = 0; i < entities.size(); i++) {
                if (entities.get(i).getMsg_type().equals(EnumGroupMsgType.txt) || //
                        entities.get(i).getMsg_type().equals(EnumGroupMsgType.enter) || entities.get(i).getMsg_type().equals(EnumGroupMsgType.gift)) {//
                    tempList.add(entities.get(i));
                }
            }
            textEntities.addAll(tempList);
            if (publicChatListener != null) {
                publicChatListener.onUpdateChatMsg();
            }
        }
    }

    /** 删除 实体中的 item */
    public void onDelShowData(ChatRoomMediaEntity entity) {
        // Removes one entry and, for voice or video, its cached file; nothing happens while the
        // media list is empty.
        if (showMediaEntities != null && showMediaEntities.size() > 0) {
            if (entity.getMsg_type().equals(EnumGroupMsgType.voice)) {
                // The cached file name is the last segment of the URL; video names get .mp4
                // appended.
                if (FileUtil.isFileExist(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(entity.getData()))) {
                    FileUtil.deleteFile(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(entity.getData()));
                }
            } else if (entity.getMsg_type().equals(EnumGroupMsgType.video)) {
                if (FileUtil.isFileExist(FileUtil.CHATROOM_VIDEO_PATH + File.separator + getVideoFileName(entity.getData()))) {
                    FileUtil.deleteFile(FileUtil.CHATROOM_VIDEO_PATH + File.separator + getVideoFileName(entity.getData()));
                }
            }

            if (entity.getMsg_type().equals(EnumGroupMsgType.voice) && (entity.getPlay_state() == 0)) {// 只删除 未播内容
                if (noReadVoiceEntities != null && noReadVoiceEntities.size() > 0) {
                    noReadVoiceEntities.remove(entity);
                }
            }
            // ArrayList.remove(Object) finds the entry by equals, then the media listener redraws.
            showMediaEntities.remove(entity);
            if (mediaListener != null) {
                mediaListener.onUpdateMediaMsg();
            }
        }
    }

    /** 房间号 */
    public int getCurrRoomGid() {
        return currRoomGid;
    }

    /** 房间号 */
    public void setCurrRoomGid(int currRoomGid) {
        this.currRoomGid = currRoomGid;
    }

    /** 保存数据 */
    private void saveMediaObject(ChatRoomMediaEntity entity) {
        if (showMediaEntities == null) {
            showMediaEntities = new ArrayList<ChatRoomMediaEntity>();
        }
        // Live entries are appended, keeping the list in arrival order.
        showMediaEntities.add(entity);
        if (entity.getMsg_type().equals(EnumGroupMsgType.voice)) {
            if (!CityLoveApplication.getUserInfo().getUid().equals(entity.getUid() + "")) {// uid不同 则为语音接收方
                if (noReadVoiceEntities == null) {
                    noReadVoiceEntities = new ArrayList<ChatRoomMediaEntity>();
                }
                noReadVoiceEntities.add(entity);
                // Example: nothing playing, not paused, queue was empty, so the size is 1 and
                // initAudioData(last index) clears the queue and plays this entry directly; while
                // another clip plays, new voices just wait in the queue.
                if (currPlayVoiceEntity == null && !isPausePlaying && noReadVoiceEntities.size() == 1) {
                    initAudioData(showMediaEntities.size() - 1);
                }
            }
        }
        if (mediaListener != null) {
            mediaListener.onUpdateMediaMsg();
        }
    }

    /** 保存数据 */
    private void saveTextGiftObj(ChatRoomMsgEntity entity) {
        if (textEntities == null) {
            textEntities = new ArrayList<ChatRoomMsgEntity>();
        }
        // Entries are appended in arrival order.
        textEntities.add(entity);
        if (publicChatListener != null) {
            publicChatListener.onUpdateChatMsg();
        }
        if (hallListener != null) {
            // The hall gets the entry's data for every kind stored here, not only gifts.
            hallListener.onSendGift(entity.getData());
        }
    }

    public ArrayList<ChatRoomMediaEntity> getShowMediaEntities() {
        return showMediaEntities;
    }

    public ArrayList<ChatRoomMsgEntity> getTextEntities() {
        return textEntities;
    }

    /** 初始化播放数据 */
    public void initAudioData(int pos) {
        // Picks the clip at pos or the first unheard voice after it, rebuilds the unread queue
        // from the entries after that clip, and starts pre-downloading it.
        if (showMediaEntities == null || showMediaEntities.size() <= 0) {
            return;
        }
        if (noReadVoiceEntities != null) {
            // The queue is emptied before the range check, so an out-of-range pos still drops
            // queued voices.
            noReadVoiceEntities.clear();
        }
        if (pos > showMediaEntities.size() - 1) {
            return;
        }
        ChatRoomMediaEntity currPlayEntity = showMediaEntities.get(pos);
        // A voice at pos is played even if already heard; a non-voice at pos plays the first
        // unheard voice after it instead.
        if (currPlayEntity.getMsg_type().equals(EnumGroupMsgType.voice)) {
            playVoice(currPlayEntity);
        } else {
            if (pos < showMediaEntities.size() - 1) {
                for (int i = pos + 1; i < showMediaEntities.size(); i++) {
                    if (showMediaEntities.get(i).getMsg_type().equals(EnumGroupMsgType.voice)) {
                        if (showMediaEntities.get(i).getPlay_state() == 0) {
                            playVoice(showMediaEntities.get(i));
                            pos = i;
                            break;
                        }
                    }
                }
            }
        }
        // Example: [pic, heard voice, new voice, new voice] with pos 0 skips index 1, plays index
        // 2 and sets pos to 2, then queues index 3.
        if (pos < showMediaEntities.size() - 1) {
            // Skipped when playVoice just stopped the clip already playing, so toggling a voice
            // off does not line up the rest.
            if (!isStopCurrAudio) {
                for (int i = pos + 1; i < showMediaEntities.size(); i++) {
                    insertNoPlayVoice(showMediaEntities.get(i));
                }
            }
        }
        // Entries now queued are copied to the download queue and fetched ahead of playback.
        startDownLoadVoice();
    }

    /** 整理 未读音频信息 */
    private void insertNoPlayVoice(ChatRoomMediaEntity mediaEntity) {
        // Only unheard voice entries are queued; others are ignored.
        if (mediaEntity != null) {
            if (mediaEntity.getMsg_type().equals(EnumGroupMsgType.voice)) {
                if (mediaEntity.getPlay_state() == 0) {
                    if (noReadVoiceEntities == null) {
                        noReadVoiceEntities = new ArrayList<ChatRoomMediaEntity>();
                    }
                    noReadVoiceEntities.add(mediaEntity);
                }
            }
        }
    }

    /** 播放语音 */
    private void playVoice(ChatRoomMediaEntity voiceEntity) {
        // Marks the clip heard at once, then decides by the current clip: none means play it, the
        // same URL means toggle, another URL means switch.
        if (voiceEntity != null) {
            if (voiceEntity.getData() != null) {
                voiceEntity.setPlay_state(1);
                if (currPlayVoiceEntity == null) {// 未开始播放
                    isStartOther = false;
                    isStopCurrAudio = false;
                    playCurrVoice(voiceEntity);
                } else if (voiceEntity.getData().getUrl() != null && currPlayVoiceEntity.getData().getUrl() != null
                        && voiceEntity.getData().getUrl().equals(currPlayVoiceEntity.getData().getUrl())) {// 相同 url
                    isStartOther = false;
                    // isRecPlaying only checks for a player object, so a paused clip counts and is
                    // stopped here too.
                    if (isRecPlaying()) {// 正在播
                        if (mediaListener != null) {
                            mediaListener.onStopPlayImgAnimation(voiceEntity);
                        }
                        // Blocks initAudioData from queuing the clips after the one just stopped.
                        isStopCurrAudio = true;
                        stopPlaySpeex();
                    } else {
                        isStopCurrAudio = false;
                        playCurrVoice(voiceEntity);
                    }
                } else {// 不同的 播放
                    // When a player is being stopped, marks this as a switch so its completion is
                    // ignored by mHandler, instead of advancing the unread queue.
                    isStartOther = isRecPlaying();
                    isStopCurrAudio = false;
                    if (mediaListener != null) {
                        mediaListener.onStopPlayImgAnimation(currPlayVoiceEntity);
                    }
                    stopPlaySpeex();
                    playCurrVoice(voiceEntity);
                }
            }
        }
    }

    /** 是否播放语音 */
    private boolean isRecPlaying() {
        // True while a player object exists, whether it is playing or paused.
        return sPlayer != null;
    }

    public void stopPlaySpeex() {
        // Stopping also drops the player, which is what isRecPlaying and playCurrVoice test.
        if (sPlayer != null) {
            sPlayer.stopPlay();
            sPlayer = null;
        }
    }

    public boolean isPausePlaying() {
        return isPausePlaying;
    }

    public void setPausePlaying(boolean isPausePlaying) {
        // Pausing stops and drops the player; resuming replays the current clip from its start
        // through playCurrVoice, as no player is left to continue.
        this.isPausePlaying = isPausePlaying;
        if (isPausePlaying) {
            stopPlaySpeex();
        } else {
            playCurrVoice(currPlayVoiceEntity);
        }
    }

    /** 播放音频 */
    private void playCurrVoice(final ChatRoomMediaEntity voiceEntity) {
        // A null clip or one without data is ignored, which also covers resuming with no current
        // clip.
        if (voiceEntity == null) {
            return;
        }
        if (voiceEntity.getData() == null) {
            return;
        }
        // Starts only when there is no player or the player reports paused; a clip that is playing
        // is left alone.
        if (sPlayer == null || sPlayer.isPaused()) {
            voiceEntity.setPlay_state(1);
            if (mediaListener != null) {
                mediaListener.onStartPlayImgAnimation(voiceEntity);
            }
            if (voiceEntity.getData().getUrl() != null) {
                // Example: a URL ending in voice/42.spx plays the cached file 42.spx in the voice
                // folder when it exists.
                if (FileUtil.isFileExist(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(voiceEntity.getData()))) {// 文件存在直接播放
                    final String playUrl = FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(voiceEntity.getData());
                    startPlaySpeexVoice(playUrl);
                } else {
                    // A missing file is downloaded first; downFile calls this method again when
                    // the download reports 100 percent.
                    downFile(voiceEntity);
                }
            }
            // Set even while the file is still downloading, so a later playVoice of the same clip
            // is treated as a toggle.
            currPlayVoiceEntity = voiceEntity;
        }
    }

    private void downFile(final ChatRoomMediaEntity voiceEntity) {
        // Downloads one clip into the voice folder under the same name playCurrVoice looks for.
        if (voiceEntity == null || voiceEntity.getData() == null) {
            return;
        }
        FileUtil.createDir(FileUtil.CHATROOM_VOICE_PATH);
        RequestInformation request = new RequestInformation(voiceEntity.getData().getUrl(), "GET");
        request.setProgressChangeListener(new IProgressListener() {
            @Override
            public void progressChanged(int status, int progress, String operationName) {
                // Playback begins when the download reports 100 percent. A failed download never
                // plays; the queue moves on to the next unread voice instead.
                if (progress == 100) {
                    // The repeated call finds the file now and starts the player, unless a player
                    // exists and is not paused by then.
                    playCurrVoice(voiceEntity);
                }
            }
        });
        request.setCallback(new PathCallback() {
            @Override
            public void onFailure(AppException e) {
                // Only the clip still current reacts, so a late failure for an older clip does not
                // disturb a newer one; while paused the clip stays current.
                if (voiceEntity == currPlayVoiceEntity) {
                    if (mediaListener != null) {
                        mediaListener.onStopPlayImgAnimation(voiceEntity);
                    }
                    if (!isPausePlaying) {
                        currPlayVoiceEntity = null;
                        playNextAudio();
                    }
                }
            }

            @Override
            public void onCallback(String callback) {
            }
        }.setFilePath(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(voiceEntity.getData())));
        request.execute();
    }

    /** 下载未读音频 */
    private void startDownLoadVoice() {
        // Copies the unread queue into the download queue and starts fetching from its head;
        // playback never reads the download queue.
        if (noReadVoiceEntities == null || noReadVoiceEntities.size() <= 0) {
            return;
        }
        if (voiceDownloadQueueEntities == null) {
            voiceDownloadQueueEntities = new ArrayList<>();
        }

        // Appended, so clips still waiting from an earlier call stay ahead of these.
        voiceDownloadQueueEntities.addAll(noReadVoiceEntities);

        checkDownQueue();
    }

    /** 按队列下载音频 */
    private void queueDownload(final ChatRoomMediaContentEntity entity) {
        // Fetches one clip into the voice cache, then moves on to the next entry of the download
        // queue.
        if (entity == null) {
            return;
        }
        if (entity.getUrl() == null || entity.getUrl() == null) {
            return;
        }
        // An already cached file moves straight on to the next entry, so runs of cached clips are
        // passed over at once.
        if (FileUtil.isFileExist(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(entity))) {
            checkDownQueue();
        } else {
            FileUtil.createDir(FileUtil.CHATROOM_VOICE_PATH);
            RequestInformation request = new RequestInformation(entity.getUrl(), "GET");
            Trace.d("voice url:" + entity.getUrl());
            request.setProgressChangeListener(new IProgressListener() {
                @Override
                public void progressChanged(int status, int progress, String operationName) {
                    Trace.d("progress:" + progress);
                    // Every progress report pulls the next entry, so the next download starts
                    // while this one runs; a download that fails before any report does not move
                    // the queue on.
                    checkDownQueue();
                }
            });
            request.setCallback(new PathCallback() {
                @Override
                public void onFailure(AppException e) {
                }

                @Override
                public void onCallback(String callback) {
                }
            }.setFilePath(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(entity)));
            request.execute();
        }

    }

    private void checkDownQueue() {
        // Pops the head and hands its content to queueDownload; a null or empty queue ends the
        // chain.
        if (voiceDownloadQueueEntities != null && voiceDownloadQueueEntities.size() > 0) {
            final ChatRoomMediaContentEntity contentEntity = voiceDownloadQueueEntities.get(0).getData();
            voiceDownloadQueueEntities.remove(0);
            queueDownload(contentEntity);
        }
    }

    /**
     * 停止 当前播音列表 用于 切换房间
     */
    public void stopPlayAudio() {
        // Drops the unread queue and stops the player but keeps currPlayVoiceEntity, so
        // setPausePlaying(false) can still replay it.
        if (noReadVoiceEntities != null) {
            noReadVoiceEntities.clear();
        }
        if (currPlayVoiceEntity != null) {
            isStartOther = false;
            isStopCurrAudio = false;
            if (mediaListener != null) {
                mediaListener.onStopPlayImgAnimation(currPlayVoiceEntity);
            }
        }
        stopPlaySpeex();
    }

    /** 清除 缓存数据 */
    public void clearCacheData() {
        // Only the unread queue is emptied; lists, the download queue and the current clip stay.
        if (noReadVoiceEntities != null) {
            noReadVoiceEntities.clear();
        }
    }

    /** 关闭语音 */
    public void onPuaseRecordPlay() {
        // isPausePlaying also keeps completions and download failures from moving on to the next
        // clip.
        isPausePlaying = true;
        if (mediaListener != null) {
            mediaListener.onStopPlayImgAnimation(currPlayVoiceEntity);
        }
        // Unlike stopPlaySpeex, the player object is kept, so isRecPlaying stays true and
        // onRestartRecordPlay can reuse it.
        if (sPlayer != null) {
            sPlayer.stopPlay();
        }
    }

    /** 开启语音 */
    public void onRestartRecordPlay() {
        // Restarts only a kept player that reports paused; with no player only the flag is cleared
        // and nothing plays until another clip is chosen.
        isPausePlaying = false;
        if (sPlayer != null) {
            if (sPlayer.isPaused()) {
                if (mediaListener != null) {
                    mediaListener.onStartPlayImgAnimation(currPlayVoiceEntity);
                }
                sPlayer.startPlay();
            }
        }
    }

    /** 播放下一条 未读音频信息 */
    private void playNextAudio() {
        // Plays the queue head, then removes it; playVoice has already marked it heard.
        if (noReadVoiceEntities != null && noReadVoiceEntities.size() > 0) {
            playVoice(noReadVoiceEntities.get(0));
            noReadVoiceEntities.remove(noReadVoiceEntities.get(0));
        }
    }

    private void startPlaySpeexVoice(String localVoicePath) {
        // A new player per clip; the completion listener posts to mHandler, so queue handling runs
        // on the thread of that handler's looper.
        sPlayer = new SpeexPlayer(localVoicePath);
        sPlayer.startPlay();
        sPlayer.setSpeexCompletionListener(new SpeexDecoder.SpeexCompletionListener() {
            @Override
            public void onCompletion() {
                Message msg = new Message();
                msg.what = VOICE_COMPLETION;
                // A fresh Message is sent for each completion, keeping the player's callback out
                // of the queue logic.
                mHandler.sendMessage(msg);
            }
        });
    }

    /** 手机监听 */
    private static BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Outgoing-call broadcasts are received but skipped; only PHONE_STATE broadcasts
                // reach the call-state switch.
                if (!intent.getAction().contains("android.intent.action.NEW_OUTGOING_CALL")) {
                    switch (telephony.getCallState()) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            // Ringing records whether a clip was loaded and stops it; stopCurrRec
                            // sets isStartOther, so the stop is not taken as a finished clip.
                            if (getInstance().isRecPlaying()) {
                                isPlayerLastStatePlaying = true;
                                getInstance().stopCurrRec();
                            } else {
                                isPlayerLastStatePlaying = false;
                            }
                            phoneState = TelephonyManager.CALL_STATE_RINGING;
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            // 来电 或拨出
                            if (getInstance().isRecPlaying()) {
                                // Off-hook, for an incoming or outgoing call, stops a loaded clip
                                // the same way.
                                isPlayerLastStatePlaying = true;
                                getInstance().stopCurrRec();
                            } else if (phoneState != TelephonyManager.CALL_STATE_RINGING) {
                                // Answering after ringing keeps the flag recorded while ringing;
                                // only an off-hook state not preceded by ringing clears it.
                                isPlayerLastStatePlaying = false;
                            }
                            phoneState = TelephonyManager.CALL_STATE_OFFHOOK;
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:// 挂断
                            // Example: clip playing, RINGING sets the flag and stops it, OFFHOOK
                            // finds no player and keeps the flag, IDLE replays the current clip
                            // from its start.
                            if (phoneState != TelephonyManager.CALL_STATE_IDLE) {
                                phoneState = TelephonyManager.CALL_STATE_IDLE;
                                if (isPlayerLastStatePlaying) {
                                    getInstance().playCurrRec();
                                }
                            }
                            break;
                    }
                }
            } catch (SecurityException e) {
                // Both exceptions are printed and the broadcast is otherwise ignored.
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    };

    private String getFileName(final ChatRoomMediaContentEntity entity) {
        // Everything after the last slash of the URL, or empty without a URL; a URL without a
        // slash is used whole, since lastIndexOf gives -1.
        String fileName = "";
        if (entity != null && entity.getUrl() != null) {
            String url = null;
            if (entity.getUrl() != null) {
                url = entity.getUrl();
            }
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    private String getVideoFileName(final ChatRoomMediaContentEntity entity) {
        // Same as getFileName with .mp4 appended, so cached videos get that extension.
        String fileName = "";
        if (entity != null && entity.getUrl() != null) {
            String url = null;
            if (entity.getUrl() != null) {
                url = entity.getUrl();
            }
            if (url != null) {
                fileName = url.substring(url.lastIndexOf("/") + 1) + ".mp4";
            }
        }
        return fileName;
    }

    private void playCurrRec() {
        // Runs after a call ends; stopCurrRec dropped the player, so the current clip restarts
        // from its beginning.
        getInstance().playCurrVoice(currPlayVoiceEntity);
    }

    private void stopCurrRec() {
        // Used by the phone receiver; isStartOther makes mHandler ignore one completion, so a call
        // does not advance the unread queue.
        isStartOther = true;
        isStopCurrAudio = false;
        if (mediaListener != null) {
            mediaListener.onStopPlayImgAnimation(currPlayVoiceEntity);
        }
        stopPlaySpeex();
    }

    /** 处理语音播完与延时播放 */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VOICE_COMPLETION:// 通知音频播放完毕
                    // A completion after a switch or a call stop only clears the flag; the newer
                    // clip keeps playing.
                    if (isStartOther) {
                        isStartOther = false;
                    } else {
                        if (mediaListener != null) {
                            mediaListener.onStopPlayImgAnimation(currPlayVoiceEntity);
                        }
                        // While paused, the finished clip stays current; otherwise the player is
                        // released, the current clip cleared and the next unread clip started.
                        if (!isPausePlaying) {
                            stopPlaySpeex();
                            currPlayVoiceEntity = null;
                            playNextAudio();// 取未播中 下条数据
                        }
                    }
                    break;
                case DELAY_PLAY_AUDIO:
                    // Sent by initRoomData half a second after a successful load; it starts the
                    // search at the first media entry.
                    initAudioData(0);
                    break;
            }
            // The base Handler runs after both cases, as for any other message.
            super.handleMessage(msg);
        }
    };

    public void onDestroy() {
        // setPausePlaying(true) stops the player first; the pause flag itself is cleared again
        // further down.
        setPausePlaying(true);
        if (noReadVoiceEntities != null) {
            noReadVoiceEntities.clear();
            noReadVoiceEntities = null;
        }

        if (voiceDownloadQueueEntities != null) {
            voiceDownloadQueueEntities.clear();
            voiceDownloadQueueEntities = null;
        }
        // Cleared so that a later setPausePlaying(false) has no clip to resume.
        currPlayVoiceEntity = null;
        stopPlaySpeex();
        isChatRoomNewIntent = false;

        isGagSelf = false;
        isUpdateOnlineUser = false;
        isGuestShow = true;
        isVoiceUser = false;
        // Back to the state of a fresh room, so the next room's auto-play is not held back by a
        // pause.
        isPausePlaying = false;

        if (textEntities != null) {
            textEntities.clear();
            textEntities = null;
        }
        currPlayVoiceEntity = null;
        if (showMediaEntities != null) {
            showMediaEntities.clear();
            showMediaEntities = null;
        }
        // 0 marks no room: initRoomData will not try to leave it and reconnSocket sends nothing.
        currRoomGid = 0;
        sendFlowerTime = 0;

        roomInfoEntity = null;
        userInfoEntity = null;
        if (voiceUsers != null) {
            voiceUsers.clear();
            voiceUsers = null;
        }
        // Listeners, the widget, isShowPlayerCtrl, isChangeRoom and the static call-state fields
        // are not reset here.
        onlineUsers = null;
    }

    public void releaseRes() {

    }
}
