/*
 * Plays chat voice clips one at a time through a SpeexPlayer, then steps through a queue of later
 * messages. initAudioData starts the tapped clip through playVoice, which either stops the clip
 * already playing or switches to the new one. playCurrVoice plays a local file, or a cached copy
 * under FileUtil.RECORD_PATH, or downloads the file first. A finished clip or a failed download
 * posts VOICE_COMPLETION to mHandler, which clears the current-clip fields and lets playNextAudio
 * pop the queue head. Player, queue, flags and listener all live in one shared instance, and the
 * listener is told when each message's animation starts and stops.
 */
package com.welvivel.citylove.msg.audio;

import android.os.Handler;
import android.os.Message;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.msg.audio.listener.ChatAudioListener;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;

import java.util.ArrayList;

public class ChatMsgAudioManager {
    /**
     * Non-null from startPlaySpeexVoice until stopPlaySpeex, and null while a download is pending;
     * playVoice uses this to choose between stopping and replaying a repeat tap.
     */
    private SpeexPlayer sPlayer;
    /**
     * Clips waiting to play after the current one, in list order; playNextAudio takes and removes
     * the head.
     */
    private ArrayList<DBChatMsgEntity> audioEntities;
    private boolean isStartOther;
    /**
     * Read by initAudioData right after playVoice returns, so it reflects only the latest tap.
     */
    private boolean isStopCurrAudio;
    /**
     * Together with currChatVoiceEntity, this is the clip last passed to playCurrVoice; null means
     * nothing is current, so playVoice takes its fresh-start branch.
     */
    private DBChatMsgEntity currChatMsgEntity;
    /**
     * The download callbacks compare this by reference with their own entity to tell whether the
     * user has moved to another clip.
     */
    private ChatContentEntity currChatVoiceEntity;
    private static ChatMsgAudioManager instance;
    private ChatAudioListener listener;
    /**
     * Posted both by the player's completion listener and by a failed download.
     */
    private static final int VOICE_COMPLETION = 0;
    /**
     * Creates the instance on first call; later callers share its queue, player and listener.
     */
    public static ChatMsgAudioManager getInstance() {
        if (instance == null) {
            instance = new ChatMsgAudioManager();
        }
        return instance;
    }

    private ChatMsgAudioManager() {

    }

    /**
     * One listener at a time; a later call replaces the earlier one, and null is allowed because
     * every use is guarded.
     */
    public void setListener(ChatAudioListener listener) {
        this.listener = listener;
    }

    /**
     * The tapped message plays first. Others are queued only when that tap did not stop a playing
     * clip. A message is queued if it is incoming, type 3, has read state 0 and an add_time
     * strictly later than the tapped one. Both add_time values must parse as long. The queue keeps
     * the list's order; such a tap starts a new queue.
     */
    public void initAudioData(ArrayList<DBChatMsgEntity> entities, DBChatMsgEntity currPlayEntity) {
        // A null tapped entity does nothing and leaves any existing queue untouched.
        if (currPlayEntity != null) {
            playVoice(currPlayEntity, JsonParser.deserializeByJson(currPlayEntity.getMsg(), ChatContentEntity.class));

            if (!isStopCurrAudio) {
                audioEntities = new ArrayList<DBChatMsgEntity>();
                if (entities != null && entities.size() > 0) {
                    for (DBChatMsgEntity chatEntity : entities) {
                        if (chatEntity.isComMsg() && chatEntity.getType() == 3 && chatEntity.getReadState() == 0) {
                            // Example: tapped add_time "1000"; matching entries with "900", "1000"
                            // and "1200" give a queue holding only "1200".
                            if (Long.parseLong(chatEntity.getAdd_time()) > Long.parseLong(currPlayEntity.getAdd_time())) {
                                if (audioEntities == null) {
                                    audioEntities = new ArrayList<DBChatMsgEntity>();
                                }
                                audioEntities.add(chatEntity);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses among three cases: nothing current, so play; same clip as current, so stop it if
     * playing or else replay; a different clip, so stop the old one and play the new.
     */
    private void playVoice(DBChatMsgEntity chatMsgEntity, ChatContentEntity entity) {
        if (currChatVoiceEntity == null) {
            isStartOther = false;
            isStopCurrAudio = false;
            playCurrVoice(chatMsgEntity, entity);
        } else {
            // Same clip means equal non-null local paths or equal non-null server URLs.
            if ((entity.getLocalRecordUrl() != null && currChatVoiceEntity.getLocalRecordUrl() != null && entity.getLocalRecordUrl().equals(currChatVoiceEntity.getLocalRecordUrl()))
                    || (entity.getUrl() != null && currChatVoiceEntity.getUrl() != null && entity.getUrl().equals(currChatVoiceEntity.getUrl()))) {
                isStartOther = false;
                Trace.d("play is curr");
                if (sPlayer != null) {
                    //停止当前音频
                    if (listener != null) {
                        listener.onStopPlayImgAnimation(chatMsgEntity);
                    }
                    isStopCurrAudio = true;
                    // currChatVoiceEntity stays set, so a further tap on this clip finds sPlayer
                    // null and replays it, unless a VOICE_COMPLETION clears it first.
                    stopPlaySpeex();
                } else {
                    isStopCurrAudio = false;
                    playCurrVoice(chatMsgEntity, entity);
                }
            } else {//当前音频与上一个音频不一样
                // isStartOther is set when a playing clip is stopped here. While it is set, the
                // next VOICE_COMPLETION (that clip's) only clears the flag. It does not reset
                // state or advance the queue.
                isStartOther = sPlayer != null;
                isStopCurrAudio = false;
                if (listener != null) {
                    // Ends the animation of the previous message, not the tapped one.
                    listener.onStopPlayImgAnimation(currChatMsgEntity);
                }
                Trace.d("stop other");
                stopPlaySpeex();
                playCurrVoice(chatMsgEntity, entity);
            }
        }

    }


    /**
     * Nulling sPlayer is what marks "not playing" for playVoice; the call does nothing when no
     * player exists.
     */
    private void stopPlaySpeex() {
        if (sPlayer != null) {
            sPlayer.stopPlay();
            sPlayer = null;
        }
    }

    /**
     * Prefers an existing local recording, then a cached server file named by getFileName, and
     * downloads only when neither is on disk.
     */
    private void playCurrVoice(final DBChatMsgEntity chatMsgEntity, final ChatContentEntity entity) {
        //开始播放动画
        if (listener != null) {
            listener.onStartPlayImgAnimation(chatMsgEntity);
        }
        if (entity.getLocalRecordUrl() != null && FileUtil.isFileExist(entity.getLocalRecordUrl())) {
            Trace.d("本地录音文件存在");
            startPlaySpeexVoice(entity.getLocalRecordUrl());
        } else if (entity.getUrl() != null) {
            Trace.d("服务端文件名称 fileName:" + getFileName(entity));
            if (FileUtil.isFileExist(FileUtil.RECORD_PATH + getFileName(entity))) {
                Trace.d("播放服务端缓存的文件");
                String playUrl = FileUtil.RECORD_PATH + getFileName(entity);
                startPlaySpeexVoice(playUrl);
            } else {
                downFile(chatMsgEntity, entity);
            }
        }
        // Set even while a download is pending, so its callbacks can see this clip is still
        // current.
        currChatVoiceEntity = entity;
        currChatMsgEntity = chatMsgEntity;
    }

    private void downFile(final DBChatMsgEntity chatMsgEntity, final ChatContentEntity entity) {
        // Ensures the cache directory exists before the download writes into it.
        FileUtil.createDir(FileUtil.RECORD_PATH);
        RequestInformation request = new RequestInformation(entity.getUrl(), "GET");
        request.setProgressChangeListener(new IProgressListener() {
            @Override
            public void progressChanged(int taskKey, int progress, String taskName) {
                // At 100% progress this re-enters playCurrVoice, which now finds the cached file
                // and plays it, unless another clip was tapped meanwhile.
                if (progress == 100 && currChatVoiceEntity == entity) {
                    Trace.d("fileName:" + getFileName(entity));
                    playCurrVoice(chatMsgEntity, entity);
                }
            }
        });
        // The response is saved to RECORD_PATH plus the URL's last segment, the same path
        // playCurrVoice checks on re-entry; onCallback stays empty because the progress listener
        // starts playback.
        request.setCallback(new PathCallback() {
            @Override
            public void onCallback(String filePath) {
            }

            @Override
            public void onFailure(AppException e) {
                // The clip ends as if it had played, unless another clip was tapped meanwhile.
                if (currChatVoiceEntity == entity) {
                    mHandler.sendEmptyMessage(VOICE_COMPLETION);
                }
            }
        }.setFilePath(FileUtil.RECORD_PATH + getFileName(entity)));
        request.execute();
    }


    /**
     * Stops the player and empties the queue without notifying the listener or clearing the
     * current fields, so a later tap on the same clip replays it.
     */
    public void stopPlayAudio() {
        stopPlaySpeex();
        if (audioEntities != null) {
            audioEntities.clear();
        }
    }


    /**
     * The handler has already nulled currChatVoiceEntity, so playVoice takes its fresh-start
     * branch for the head; the head is then removed by reference.
     */
    private void playNextAudio() {
        if (audioEntities != null && audioEntities.size() > 0) {
            Trace.d("playnextaudio size:" + audioEntities.size());
            playVoice(audioEntities.get(0), JsonParser.deserializeByJson(audioEntities.get(0).getMsg(), ChatContentEntity.class));
            audioEntities.remove(audioEntities.get(0));
        } else {
            currChatVoiceEntity = null;
        }
    }

    /**
     * Pauses chat room playback through ChatRoomManager before starting. Completion is reported by
     * posting to mHandler, so the reset and advance run in handleMessage.
     */
    private void startPlaySpeexVoice(String localVoicePath) {
        ChatRoomManager.getInstance().setPausePlaying(true);
        sPlayer = new SpeexPlayer(localVoicePath);
        sPlayer.startPlay();
        sPlayer.setSpeexCompletionListener(new SpeexDecoder.SpeexCompletionListener() {

            @Override
            public void onCompletion() {
                Message msg = new Message();
                msg.what = VOICE_COMPLETION;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Unless isStartOther absorbs it, a completion ends the animation, releases the player, clears
     * the current clip and advances the queue.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case VOICE_COMPLETION:
                    if (isStartOther) {
                        Trace.d("other is already stop");
                        isStartOther = false;
                    } else {
                        if (listener != null) {
                            listener.onStopPlayImgAnimation(currChatMsgEntity);
                        }
                        stopPlaySpeex();
                        currChatMsgEntity = null;
                        currChatVoiceEntity = null;
                        playNextAudio();
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Returns the text after the last '/', taking the server URL over the local path; "a/b/c.spx"
     * gives "c.spx", a string without '/' is returned whole, and a null entity gives "".
     */
    private String getFileName(ChatContentEntity entity) {
        if (entity == null) {
            return "";
        }
        String url = null;
        if (entity.getUrl() != null) {
            url = entity.getUrl();
        } else if (entity.getLocalRecordUrl() != null) {
            url = entity.getLocalRecordUrl();
        }
        Trace.d("filename:" + url.substring(url.lastIndexOf("/") + 1));
        return url.substring(url.lastIndexOf("/") + 1);
    }

}
