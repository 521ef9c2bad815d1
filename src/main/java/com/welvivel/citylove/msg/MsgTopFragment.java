/*
 * Shows one pinned broadcast message at the top of a message hall, reusing the hall's item layout
 * with its background and bottom line removed and the top marker shown. The owner builds it with a
 * listener and a position, is told through InitFragmentListener once the views are bound, and
 * hands the message in with setMsgTopEntity, which fills the views by message type. Taps on the
 * avatar, nickname, voice bubble or card are passed back to MsgHallListener. Voice clips play from
 * a local cache file named after the last segment of their URL, and are downloaded first when that
 * file is missing. Each playback end reaches mHandler, which stops the animation and releases the
 * player.
 */
package com.welvivel.citylove.msg;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SpanContentParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.msg.listener.MsgHallListener;
import com.welvivel.citylove.msg.socket.entity.BroadCastDataEntity;
import com.welvivel.citylove.msg.socket.entity.BroadCastUserInfoEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;

import java.io.File;

public class MsgTopFragment extends BaseFragment {
	
	private ImageView headImg;
	private TextView nickNameTv;
	private ImageView userLevelImg;
	private ImageView vipImg;
	private TextView time_tv;
	private TextView msgTopStateTv;
	private TextView msgContentTv;
	private LinearLayout voiceLl;
	private ImageView audioPlayImg;// 声音播放图标：3个图片组
	private ImageView chatAudioImg;
	private TextView audioTimeTv;
	private LinearLayout contentLl;
	private ImageView contentImg;
	private TextView msgTitleTv;
	private TextView msgDataContentTv;
	private RelativeLayout chatting_audio_layout;
	/**
	 * The message last passed to setMsgTopEntity, kept so it can be rendered once the views exist.
	 */
	private SocketBroadcaseEntity msgTopEntity;
	private MsgHallListener msgHallListener;
	/**
	 * Position of this fragment among the pinned items, passed back in onInitComponentComplete and
	 * onPlayAudio.
	 */
	private int msgTopPos;
	private InitFragmentListener initListener;
	public MsgTopFragment(MsgHallListener msgHallListener, InitFragmentListener initListener, int pos) {
		super();
		this.msgTopPos = pos;
		this.msgHallListener = msgHallListener;
		this.initListener = initListener;
	}
	/**
	 * No-argument constructor, which Android uses when it recreates a fragment; an instance made
	 * this way has no listeners and position 0, so every listener call is skipped.
	 */
	public MsgTopFragment() {
		super();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.msg_hall_item, null);
		RelativeLayout msgHallRl = (RelativeLayout) view.findViewById(R.id.msgHallRl);
		// Resource 0 clears the item background, so the pinned message doesn't look like a hall
		// row.
		msgHallRl.setBackgroundResource(0);
		
		headImg = (ImageView) view.findViewById(R.id.head);
		nickNameTv = (TextView) view.findViewById(R.id.nickNameTv);
		userLevelImg = (ImageView) view.findViewById(R.id.userLevelImg);
		vipImg = (ImageView) view.findViewById(R.id.vipImg);
		time_tv = (TextView) view.findViewById(R.id.time_tv);
		msgTopStateTv = (TextView) view.findViewById(R.id.msgTopState);
		msgTopStateTv.setVisibility(View.VISIBLE);
		msgContentTv = (TextView) view.findViewById(R.id.msgContentTv);
		voiceLl = (LinearLayout) view.findViewById(R.id.voiceLl);
		chatting_audio_layout = (RelativeLayout) view.findViewById(R.id.chatting_audio_layout);
		audioTimeTv = (TextView) view.findViewById(R.id.audioTimeTv);
		audioPlayImg = (ImageView) view.findViewById(R.id.audioPlayImg);
		chatAudioImg = (ImageView) view.findViewById(R.id.chatAudioImg);
		contentLl = (LinearLayout) view.findViewById(R.id.contentLl);
		contentImg = (ImageView) view.findViewById(R.id.contentImg);
		msgTitleTv = (TextView) view.findViewById(R.id.msgTitleTv);
		msgDataContentTv = (TextView) view.findViewById(R.id.msgDataContentTv);
		
		View bottomLine = view.findViewById(R.id.item_bottom_line);
		bottomLine.setVisibility(View.GONE);
		
		// Signals that every view field is bound, so a setMsgTopEntity call made after this
		// renders at once.
		if (initListener != null){
			initListener.onInitComponentComplete(msgTopPos);
		}
		return view;
	}
	
	public void setMsgTopEntity(SocketBroadcaseEntity msgTopEntity) {
		this.msgTopEntity = msgTopEntity;
		// time_tv stays null until onCreateView has run; before that the entity is only stored,
		// and onCreateView doesn't render it, so the views fill only on a call made after
		// onInitComponentComplete.
		if (time_tv != null){
			setViewData();
		}
	}
	
	/**
	 * Fills the user block only when userinfo is present, then shows one of three content areas
	 * chosen by msg_type and hides the other two.
	 */
	private void setViewData(){
		if (msgTopEntity != null){
			final BroadCastUserInfoEntity userInfoEntity = msgTopEntity.getUserinfo();
			Trace.d("top msg:"+(msgTopEntity.getData() != null ? msgTopEntity.getData().getMsg() : null));
			if (userInfoEntity != null){
				ImageLoaderSync.getInstance().displayImage(userInfoEntity.getFace(), headImg);
				headImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (msgHallListener != null){
							msgHallListener.onLookUserInfo(msgTopEntity.getUid()+"",userInfoEntity.getNickname());
						}
					}
				});
				nickNameTv.setText(userInfoEntity.getNickname());
				// 设置性别颜色
				if (userInfoEntity.getSex() == 2){
					nickNameTv.setTextColor(getActivity().getResources().getColor(R.color.sex_color_female));// 女
				}else{
					nickNameTv.setTextColor(getActivity().getResources().getColor(R.color.sex_color_man));// 男
				}
				nickNameTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (msgHallListener != null){
							msgHallListener.onClickName(userInfoEntity.getNickname());
						}
					}
				});
				int resId = Utils.getConsumeLevelResourceId(userInfoEntity.getGrade());
				userLevelImg.setImageResource(resId);
				// Any vip value above 0 shows the badge.
				if (userInfoEntity.getVip()>0){
					vipImg.setVisibility(View.VISIBLE);
				}else{
					vipImg.setVisibility(View.GONE);
				}
				time_tv.setText(msgTopEntity.getTime());
			}
			final BroadCastDataEntity dataInfoEntity = msgTopEntity.getData();
			if (dataInfoEntity != null){
				// txt, vip and diamond are all shown as span-parsed text with blue highlights;
				// voice gets the audio bubble; any other type falls through to the picture card.
				if (dataInfoEntity.getMsg_type().equals("txt")
						|| dataInfoEntity.getMsg_type().equals("vip")
						|| dataInfoEntity.getMsg_type().equals("diamond")){
					msgContentTv.setVisibility(View.VISIBLE);
					SpanContentParser spanContentParser = new SpanContentParser();
					msgContentTv.setText(spanContentParser.parse(dataInfoEntity.getMsg(), true, getActivity().getResources().getColor(R.color.blue)));
					voiceLl.setVisibility(View.GONE);
					contentLl.setVisibility(View.GONE);
				}else if (dataInfoEntity.getMsg_type().equals("voice")){
					msgContentTv.setVisibility(View.GONE);
					voiceLl.setVisibility(View.VISIBLE);
					contentLl.setVisibility(View.GONE);
				
					if (chatAudioImg != null){
						// A play state of 0 keeps the play icon visible; any other state hides it.
						if (dataInfoEntity.getVoicePlayState() == 0){
							chatAudioImg.setVisibility(View.VISIBLE);// 语音播放图标
						}else{
							chatAudioImg.setVisibility(View.GONE);// 语音播放图标
						}
					}
					// A length of 0 leaves the bubble with no click handler and no width change,
					// so such a clip can't be started here.
					if (dataInfoEntity.getLength() != 0){
						final int time = dataInfoEntity.getLength();
						if (audioTimeTv != null){
							audioTimeTv.setText(time+"s\"");
						}
						if (chatting_audio_layout != null){
							chatting_audio_layout.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									chatAudioImg.setVisibility(View.GONE);// 语音播放图标
									if (msgHallListener != null){
										msgHallListener.onPlayAudio(true,msgTopPos);
									}
									playCurrVoice(dataInfoEntity);
								}
							});
							// The bubble starts at 120 px and grows 4 px per second, capped at
							// screen width minus 200: 10 s gives 160, while 120 s gives 600, which
							// is cut to 520 on a 720-wide screen.
							int voiceShowLen = time*4+120;
							if (voiceShowLen > MobileConfig.getMobileConfig(getActivity()).getWidth() - 200){
								voiceShowLen = MobileConfig.getMobileConfig(getActivity()).getWidth() - 200;
							}
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chatting_audio_layout.getLayoutParams();
							layoutParams.width = voiceShowLen;
							layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
							chatting_audio_layout.setLayoutParams(layoutParams);
						}
					}
				}else{
					msgContentTv.setVisibility(View.GONE);
					voiceLl.setVisibility(View.GONE);
					contentLl.setVisibility(View.VISIBLE);
					
					// A tap anywhere on the card passes the full data entity to the listener.
					contentLl.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (msgHallListener != null){
								msgHallListener.onEventHall(dataInfoEntity);
							}
						}
					});
					ImageLoaderSync.getInstance().displayImage(dataInfoEntity.getPic(), contentImg);
					if (dataInfoEntity.getTitle() != null){
						msgTitleTv.setText(dataInfoEntity.getTitle());
						msgTitleTv.setVisibility(View.VISIBLE);
					}else{
						msgTitleTv.setVisibility(View.GONE);
					}
					if (dataInfoEntity.getMsg() != null){
						SpanContentParser spanContentParser = new SpanContentParser();
						msgDataContentTv.setText(spanContentParser.parse(dataInfoEntity.getMsg(), true, getResources().getColor(R.color.blue)));
						msgDataContentTv.setVisibility(View.VISIBLE);
					}else{
						msgDataContentTv.setVisibility(View.GONE);
					}
				}
			}
		}else{
			Trace.d("msgtop is null");
		}
	}
	
	/**
	 * Stops and drops the current player, if any; the play animation is not reset here.
	 */
	public void stopPlay(){
		stopPlaySpeex();
	}
	
	/**
	 * The single active player, replaced on each new start and cleared when it stops, so the
	 * handler can tell stale completions apart.
	 */
	private SpeexPlayer sPlayer;
	
	private void stopPlaySpeex() {
		if (sPlayer != null) {
			sPlayer.stopPlay();
			sPlayer = null;
		}
	}
	
	private void playCurrVoice(BroadCastDataEntity voiceEntity){
		// Without a URL there is neither a cache name nor a download, so nothing plays and the
		// animation never starts.
		if (voiceEntity == null || voiceEntity.getUrl() == null) return;
		onStartPlayAnimation();
		if (voiceEntity.getUrl() != null){
			Trace.d("服务端文件名称 fileName:"+getFileName(voiceEntity.getUrl()));
			// Cached clips live under CHATROOM_VOICE_PATH, named by the last segment of the URL,
			// so repeated plays of one URL reuse one file.
			if (FileUtil.isFileExist(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(voiceEntity.getUrl()))){
				Trace.d("播放服务端缓存的文件");
				String playUrl = FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(voiceEntity.getUrl());
				startPlaySpeexVoice(playUrl);
			}else{// 文件不存在，则下载播放
				// When the download reports completion, the progress listener calls this method
				// again, which then finds the file and plays it.
				downFile(voiceEntity);
			}
		}
	}
	
	private void downFile(final BroadCastDataEntity voiceEntity) {
		// The cache directory is created first, so the download has a place to write the file.
		FileUtil.createDir(FileUtil.CHATROOM_VOICE_PATH);
		RequestInformation request = new RequestInformation(voiceEntity.getUrl(), "GET");
		request.setProgressChangeListener(new IProgressListener() {
			
			@Override
			public void progressChanged(int progressType, int progress, String msg) {
				// Only a report of exactly 100 starts playback; every other progress value is
				// ignored.
				if (progress == 100) {// 下载完成后播放
					playCurrVoice(voiceEntity);
				}
			}
		});
		request.setCallback(new PathCallback() {
			
			@Override
			public void onFailure(AppException ex) {
				Trace.d("voice download failed:"+ex);
				// A failed download posts a completion with no player attached; the handler then
				// stops the animation only when no player is active, and ignores the message
				// otherwise.
				mHandler.sendEmptyMessage(VOICE_COMPLETION);
			}
			
			@Override
			public void onCallback(String string) {
			}
		
		}.setFilePath(FileUtil.CHATROOM_VOICE_PATH + File.separator + getFileName(voiceEntity.getUrl())));
		
		request.execute();
	}
	
	private void startPlaySpeexVoice(String localVoicePath){
		// Other chat room playback is paused before the clip starts, and any previous clip is
		// stopped, so only one player runs at a time.
		ChatRoomManager.getInstance().setPausePlaying(true);
		stopPlaySpeex();
		// This local final copy lets the completion callback tag its message with this exact
		// player, even after sPlayer has been replaced.
		final SpeexPlayer player = new SpeexPlayer(localVoicePath);
		sPlayer = player;
		sPlayer.startPlay();
		sPlayer.setSpeexCompletionListener(new SpeexDecoder.SpeexCompletionListener() {
			@Override
			public void onCompletion() {
				// The end of playback is posted to mHandler rather than handled here, so the
				// animation and the player are reset on the thread that created the handler.
				Message msg = new Message();
				msg.what = VOICE_COMPLETION;
				msg.obj = player;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VOICE_COMPLETION:
				// the end of a player already replaced by a newer one leaves the newer one playing
				if (sPlayer != null && msg.obj != sPlayer) break;
				onStopAnimation();
				stopPlaySpeex();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
	
		}
	};
	
	private static final int VOICE_COMPLETION = 0;
	
	/**
	 * Returns the text after the last '/': 'a/b/c.spx' gives 'c.spx', a URL with no '/' comes back
	 * whole, and null gives an empty string.
	 */
	private String getFileName(String voiceUrl) {
		String fileName = "";
		if (voiceUrl == null){
			return fileName;
		}else{
			Trace.d("filename:"+voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1));
			fileName = voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1);
		}
		return fileName;
	}
	
	private void onStartPlayAnimation() {
		if (chatAudioImg != null){
			chatAudioImg.setVisibility(View.GONE);
		}
		if (audioPlayImg != null){
			// 动画
			audioPlayImg.setBackgroundResource(R.drawable.chat_room_audio_play);
			AnimationDrawable frameAnimation = (AnimationDrawable) audioPlayImg.getBackground();
			frameAnimation.start();
		}
	}
	
	private void onStopAnimation() {
		if (audioPlayImg != null){
			audioPlayImg.clearAnimation();
			// Setting the static frame as the background replaces the running animation drawable,
			// which is what ends the visible animation.
			audioPlayImg.setBackgroundResource(R.drawable.chat_room_voice_frame_a);
		}
	}
	
	public interface InitFragmentListener{
		
		/**
		 * Called with the fragment's position once onCreateView has bound all of its views.
		 */
		public void onInitComponentComplete(int position);
	}
	
}
