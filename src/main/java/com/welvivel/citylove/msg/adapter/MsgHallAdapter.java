/*
 * Backs a ListView of broadcast hall messages and plays their voice clips with a Speex player.
 * getView fills each row with the sender's details and one of three bodies: text, voice, or an
 * event card. Voice row views are tagged with the clip's file name plus a suffix, so later
 * animation updates can find whichever row shows that clip. A tap on a voice row runs playVoice
 * and then playCurrVoice, which either plays a cached file or downloads it and plays it once the
 * download finishes. The end of playback arrives through mHandler, and the fields sPlayer,
 * currPlayVoiceEntity and isStartOther hold the playback state all of these share. setEntities
 * must be called before the list asks for rows; stopPlay lets the owner halt playback.
 */
package com.welvivel.citylove.msg.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.msg.listener.MsgHallListener;
import com.welvivel.citylove.msg.socket.entity.BroadCastDataEntity;
import com.welvivel.citylove.msg.socket.entity.BroadCastUserInfoEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;

import java.io.File;
import java.util.ArrayList;

public class MsgHallAdapter extends BaseAdapter {
	private Context context;
	private ListView listView;

	/**
	 * The caller's list is stored as given, not copied, so later changes to it show up the next
	 * time the list redraws.
	 */
	private ArrayList<SocketBroadcaseEntity> entities;
	/**
	 * Holds only the holder of the row most recently bound, so it is valid only inside a single
	 * getView call.
	 */
	private ViewHolder holder;
	private MsgHallListener msgHallListener;

	private static final int VOICE_COMPLETION = 0;
	private SpeexPlayer sPlayer;
	/**
	 * The entity whose clip is playing or still downloading; null when nothing is in progress. The
	 * download callbacks compare against it to tell whether their clip is still wanted.
	 */
	private BroadCastDataEntity currPlayVoiceEntity;
	/**
	 * True after a playing clip was replaced by a different one: the next completion message is
	 * then taken as belonging to the stopped player, so it only clears this flag and does not stop
	 * the new clip.
	 */
	private boolean isStartOther;
	/**
	 * Suffix for the tag on a row's play-animation image; the unplayed-dot image uses the suffix
	 * below.
	 */
	private static final String VOICE_SINGAL = "_VOICE_SINGAL";
	private static final String VOICE_POINT_SINAL = "_VOICE_POINT_SINAL";

	private Handler mHandler = new Handler() {

		// Runs on the thread whose looper the Handler was bound to when the adapter was built, so
		// the animation reset here touches views from that thread, not from the decoder's.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VOICE_COMPLETION:
				if (!isStartOther) {
					onStopPlayImgAnimation(currPlayVoiceEntity);
					stopPlaySpeex();
					currPlayVoiceEntity = null;
				} else {
					Trace.d("other is already stop");
					isStartOther = false;
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	public MsgHallAdapter(Context context, ListView listView,
			MsgHallListener listener) {
		this.context = context;
		this.listView = listView;
		this.msgHallListener = listener;
	}

	public void setEntities(ArrayList<SocketBroadcaseEntity> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for rows before setEntities.
		return (entities != null && entities.size() > 0) ? entities.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the entity; callers must look rows up in their
		// own list.
		return position;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A recycled view is reused only when it carries a holder; otherwise the row layout is
		// inflated fresh.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.msg_hall_item, null);
			holder.headImg = (ImageView) convertView.findViewById(R.id.head);
			holder.nickNameTv = (TextView) convertView
					.findViewById(R.id.nickNameTv);
			holder.userLevelImg = (ImageView) convertView
					.findViewById(R.id.userLevelImg);
			holder.vipImg = (ImageView) convertView.findViewById(R.id.vipImg);
			holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.msgContentTv = (TextView) convertView
					.findViewById(R.id.msgContentTv);
			holder.voiceLl = (LinearLayout) convertView
					.findViewById(R.id.voiceLl);
			holder.chatting_audio_layout = (RelativeLayout) convertView
					.findViewById(R.id.chatting_audio_layout);
			holder.audioTimeTv = (TextView) convertView
					.findViewById(R.id.audioTimeTv);
			holder.audioPlayImg = (ImageView) convertView
					.findViewById(R.id.audioPlayImg);
			holder.chatAudioImg = (ImageView) convertView
					.findViewById(R.id.chatAudioImg);
			holder.contentLl = (LinearLayout) convertView
					.findViewById(R.id.contentLl);
			holder.contentImg = (ImageView) convertView
					.findViewById(R.id.contentImg);
			holder.msgTitleTv = (TextView) convertView
					.findViewById(R.id.msgTitleTv);
			holder.msgDataContentTv = (TextView) convertView
					.findViewById(R.id.msgDataContentTv);
			holder.charmTv = (TextView) convertView
					.findViewById(R.id.hall_charm_value);
			holder.gradeTv = (TextView) convertView
					.findViewById(R.id.hall_wealth_value);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SocketBroadcaseEntity entity = entities.get(position);
		if (entity != null) {
			final BroadCastUserInfoEntity userInfoEntity = entity.getUserinfo();
			// Assumes every entity carries user info; a null value would fail here.
			ImageLoaderSync.getInstance().displayImage(
					userInfoEntity.getFace(), holder.headImg);
			holder.headImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (msgHallListener != null) {
						msgHallListener.onLookUserInfo(entity.getUid() + "",
								userInfoEntity.getNickname());
					}
				}
			});

			holder.nickNameTv.setText(userInfoEntity.getNickname());
			// Sex value 2 picks the female colour; every other value, including unset ones, uses
			// the male colour.
			if (userInfoEntity.getSex() == 2) {
				holder.nickNameTv.setTextColor(context.getResources().getColor(
						R.color.sex_color_female));
			} else {
				holder.nickNameTv.setTextColor(context.getResources().getColor(
						R.color.sex_color_man));
			}
			holder.nickNameTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					msgHallListener.onClickName(userInfoEntity.getNickname());
				}
			});
			// The level image is hidden on every row, whatever the data holds.
			holder.userLevelImg.setVisibility(View.GONE);
			if (userInfoEntity.getVip() > 0) {
				holder.vipImg.setVisibility(View.VISIBLE);
			} else {
				holder.vipImg.setVisibility(View.GONE);
			}
			holder.time_tv.setText(entity.getTime());
			holder.charmTv.setText(entity.getUserinfo().getCharm() + "");
			holder.gradeTv.setText(entity.getUserinfo().getGrade() + "");
			final BroadCastDataEntity dataInfoEntity = entity.getData();

			if (dataInfoEntity != null) {
				// The three types txt, vip and diamond all render as plain text; the message type
				// must be non-null or these equals calls throw.
				if (dataInfoEntity.getMsg_type().equals("txt")
						|| dataInfoEntity.getMsg_type().equals("vip")
						|| dataInfoEntity.getMsg_type().equals("diamond")) { // 文字消息
					holder.msgContentTv.setVisibility(View.VISIBLE);
					holder.msgContentTv.setText(new SpanContentParser().parse(
							dataInfoEntity.getMsg(), true, 0xffa769f5));
					holder.voiceLl.setVisibility(View.GONE);
					holder.contentLl.setVisibility(View.GONE);
				} else if (dataInfoEntity.getMsg_type().equals("voice")) { // 语音消息
					holder.msgContentTv.setVisibility(View.GONE);
					holder.voiceLl.setVisibility(View.VISIBLE);
					holder.contentLl.setVisibility(View.GONE);
					if (holder.chatAudioImg != null) {
						// Recycled views are retagged on every bind, so a later findViewWithTag
						// lookup reaches the row that currently shows this clip.
						holder.chatAudioImg
								.setTag(getFileName(dataInfoEntity.getUrl())
										+ VOICE_POINT_SINAL);
						// Play state 0 means the clip has never been started, so the unplayed dot
						// shows; playVoice sets the state to 1, which keeps the dot hidden when
						// the row is bound again.
						if (dataInfoEntity.getVoicePlayState() == 0) {
							holder.chatAudioImg.setVisibility(View.VISIBLE);
						} else {
							holder.chatAudioImg.setVisibility(View.GONE);
						}
					}

					if (holder.audioPlayImg != null) {
						String tag = getFileName(dataInfoEntity.getUrl())
								+ VOICE_SINGAL;
						holder.audioPlayImg.setTag(tag);
					}
					if (holder.chatting_audio_layout != null) {
						// Clears any listener left from the view's last use, so a clip with length
						// 0 gets no tap handler and stays unplayable.
						holder.chatting_audio_layout.setOnClickListener(null);
					}
					if (dataInfoEntity.getLength() != 0) {
						int time = dataInfoEntity.getLength();

						if (holder.audioTimeTv != null) {
							holder.audioTimeTv.setText(time + "s\"");
						}

						if (holder.chatting_audio_layout != null) {
							final ImageView pointImg = holder.chatAudioImg;
							holder.chatting_audio_layout
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View arg0) {
											// Hides the dot at once; the row holding it is
											// captured here, so no tag lookup is needed.
											pointImg
													.setVisibility(View.GONE);
											if (msgHallListener != null) {
												msgHallListener.onPlayAudio(
														false, -1);
											}
											playVoice(dataInfoEntity);
										}
									});
							// Bubble width grows 4 px per second over a 120 px base: 10 s gives
							// 160. It is capped at screen width minus 200, so on a 720 px screen
							// 120 s would give 600 but is cut to 520.
							int width = time * 4 + 120;
							if (width > MobileConfig.getMobileConfig(context)
									.getWidth() - 200) {
								width = MobileConfig.getMobileConfig(context)
										.getWidth() - 200;
							}
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.chatting_audio_layout
									.getLayoutParams();
							params.width = width;
							params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
							holder.chatting_audio_layout.setLayoutParams(params);
						}
					}

				} else { // 活动消息
					// Any other message type, including unknown ones, is shown as an event card
					// that hands its data to the listener when tapped.
					holder.msgContentTv.setVisibility(View.GONE);
					holder.voiceLl.setVisibility(View.GONE);
					holder.contentLl.setVisibility(View.VISIBLE);
					holder.contentLl.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							msgHallListener.onEventHall(dataInfoEntity);
						}
					});
					ImageLoaderSync.getInstance().displayImage(
							dataInfoEntity.getPic(), holder.contentImg);
					// A null title or message hides its text view, so a recycled row keeps no
					// stale text.
					if (dataInfoEntity.getTitle() != null) {
						holder.msgTitleTv.setText(dataInfoEntity.getTitle());
						holder.msgTitleTv.setVisibility(View.VISIBLE);
					} else {
						holder.msgTitleTv.setVisibility(View.GONE);
					}
					if (dataInfoEntity.getMsg() != null) {
						holder.msgDataContentTv.setText(new SpanContentParser()
								.parse(dataInfoEntity.getMsg(), true,
										0xffa769f5));
						holder.msgDataContentTv.setVisibility(View.VISIBLE);
					} else {
						holder.msgDataContentTv.setVisibility(View.GONE);
					}

				}
			}

		}

		return convertView;
	}

	public void stopPlay() {
		// Only the player is stopped; the animation and currPlayVoiceEntity are left as they are,
		// so a later tap on the same clip finds sPlayer null and starts it again.
		stopPlaySpeex();
	}

	static class ViewHolder {
		ImageView headImg;
		TextView nickNameTv;
		ImageView userLevelImg;
		ImageView vipImg;
		TextView time_tv;
		// 消息
		TextView msgContentTv;
		// 语音
		LinearLayout voiceLl;
		RelativeLayout chatting_audio_layout;
		TextView audioTimeTv;
		ImageView audioPlayImg;
		// 活动
		LinearLayout contentLl;
		ImageView contentImg;
		TextView msgTitleTv;
		TextView msgDataContentTv;

		ImageView chatAudioImg;

		// charm grade
		TextView charmTv;
		TextView gradeTv;
	}

	private void stopPlaySpeex() {
		// Setting sPlayer to null is what the other methods read as nothing is playing.
		if (sPlayer != null) {
			sPlayer.stopPlay();
			sPlayer = null;
		}

	}

	/**
	 * Takes one of three paths. With nothing current, it plays the clip. With a different URL
	 * current, it stops that clip and plays the new one, marking isStartOther only if a player was
	 * really running. With the same URL, a running player is stopped (a toggle); otherwise, for
	 * example while downloading, playback is requested again.
	 */
	private void playVoice(BroadCastDataEntity voiceEntity) {
		if (voiceEntity == null || voiceEntity.getUrl() == null) {
			return;
		}
		// Marks the clip as played before anything else, so rebinding keeps its dot hidden even if
		// the download later fails.
		voiceEntity.setVoicePlayState(1);
		if (currPlayVoiceEntity == null) {
			isStartOther = false;
			playCurrVoice(voiceEntity);
		} else {
			if (currPlayVoiceEntity.getUrl() == null
					|| !voiceEntity.getUrl().equals(
							currPlayVoiceEntity.getUrl())) {
				isStartOther = sPlayer != null;
				onStopPlayImgAnimation(currPlayVoiceEntity);
				Trace.d("stop other");
				stopPlaySpeex();
				playCurrVoice(voiceEntity);
			} else {
				isStartOther = false;
				Trace.d("play is curr");
				if (sPlayer != null) {
					onStopPlayImgAnimation(voiceEntity);
					stopPlaySpeex();
				} else {
					playCurrVoice(voiceEntity);
				}
			}
		}
	}

	private void playCurrVoice(final BroadCastDataEntity voiceEntity) {
		if (voiceEntity == null || voiceEntity.getUrl() == null) {
			return;
		}
		voiceEntity.setVoicePlayState(1);
		onStartPlayImgAnimation(voiceEntity);

		if (voiceEntity.getUrl() != null) {
			Trace.d("服务端文件名称 fileName:" + getFileName(voiceEntity.getUrl()));

			// The cache path is CHATROOM_VOICE_PATH plus the URL's last segment; downFile writes
			// to that same path, so a second call after the download finds the file.
			if (FileUtil.isFileExist(FileUtil.CHATROOM_VOICE_PATH
					+ File.separator + getFileName(voiceEntity.getUrl()))) {
				Trace.d("播放服务端缓存的文件");
				String playUrl = FileUtil.CHATROOM_VOICE_PATH + File.separator
						+ getFileName(voiceEntity.getUrl());
				startPlaySpeexVoice(playUrl);
			} else {
				downFile(voiceEntity);
			}
		}
		// Set on both the cached and the download path, so the download callbacks can compare
		// against this entity.
		currPlayVoiceEntity = voiceEntity;

	}

	private void downFile(final BroadCastDataEntity voiceEntity) {
		FileUtil.createDir(FileUtil.CHATROOM_VOICE_PATH);
		RequestInformation request = new RequestInformation(
				voiceEntity.getUrl(), "GET");
		request.setProgressChangeListener(new IProgressListener() {
			@Override
			public void progressChanged(int max, int rate, String msg) {
				// Starts playback when the download reaches 100 only if this clip is still current
				// and nothing else is playing; if the user tapped another clip meanwhile, the file
				// is just cached.
				if (rate == 100 && voiceEntity == currPlayVoiceEntity
						&& sPlayer == null) {
					playCurrVoice(voiceEntity);

				}
			}
		});

		PathCallback callback = new PathCallback() {
			@Override
			public void onFailure(AppException e) {
				// A failure resets the animation and current entity only when this clip is still
				// the pending one, so another clip's playback is left alone.
				if (voiceEntity == currPlayVoiceEntity && sPlayer == null) {
					onStopPlayImgAnimation(voiceEntity);
					currPlayVoiceEntity = null;
				}
			}

			// Nothing happens here; playback is started from the progress listener instead.
			@Override
			public void onCallback(String callback) {
			}
		}.setFilePath(FileUtil.CHATROOM_VOICE_PATH + File.separator
				+ getFileName(voiceEntity.getUrl()));

		request.setCallback(callback);
		request.execute();

	}

	private void startPlaySpeexVoice(String localVoicePath) {
		// Pauses the chat room's own playback through its shared manager before this player
		// starts.
		ChatRoomManager.getInstance().setPausePlaying(true);

		sPlayer = new SpeexPlayer(localVoicePath);
		sPlayer.startPlay();
		// The listener is attached after startPlay. Completion is posted to mHandler rather than
		// handled here, so the view work runs on the handler's thread.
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
	 * Takes the text after the last '/': "a/b/c.spx" gives "c.spx". A URL with no slash comes back
	 * whole, since lastIndexOf returns -1 and the substring starts at 0.
	 */
	private String getFileName(String voiceUrl) {
		if (voiceUrl == null) {
			return "";
		}
		Trace.d("filename:"
				+ voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1));
		return voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1);
	}

	/**
	 * If the row has scrolled off screen, both lookups return null; only the play state changes,
	 * and the next bind applies it.
	 */
	public void onStartPlayImgAnimation(BroadCastDataEntity dataInfoEntity) {
		if (listView != null && dataInfoEntity != null) {
			// 播放时隐藏未播放提示图标
			ImageView chatAudioImg = (ImageView) listView
					.findViewWithTag(getFileName(dataInfoEntity.getUrl())
							+ VOICE_POINT_SINAL);
			if (chatAudioImg != null) {
				chatAudioImg.setVisibility(View.GONE);
			}
			dataInfoEntity.setVoicePlayState(1);
			ImageView playImg = (ImageView) listView
					.findViewWithTag(getFileName(dataInfoEntity.getUrl())
							+ VOICE_SINGAL);
			Trace.d("start play url:" + dataInfoEntity.getUrl());
			onStartPlayAnimation(playImg);
		} else {
			if (listView == null) {
				Trace.d("listview is null");
			}
			if (dataInfoEntity == null) {
				Trace.d("mediaEntity is null");
			}
		}
	}

	private void onStartPlayAnimation(ImageView playImg) {
		if (playImg != null) {
			// The cast assumes chat_room_audio_play is a frame-animation drawable; it is started
			// each time a clip begins.
			playImg.setBackgroundResource(R.drawable.chat_room_audio_play);
			AnimationDrawable frameAnimation = (AnimationDrawable) playImg
					.getBackground();
			frameAnimation.start();
		}
	}

	public void onStopPlayImgAnimation(BroadCastDataEntity dataInfoEntity) {

		if (listView != null && dataInfoEntity != null) {
			String tag = getFileName(dataInfoEntity.getUrl()) + VOICE_SINGAL;
			// The lookup returns the first view carrying the tag, so rows with the same file name
			// share one target.
			ImageView playImg = (ImageView) listView.findViewWithTag(tag);
			Trace.d("onStopPlayImgAnimation id:" + tag);
			onStopAnimation(playImg);

		} else {
			if (listView == null) {
				Trace.d("listview is null");
			}
			if (dataInfoEntity == null) {
				Trace.d("mediaEntity is null");
			}
		}
	}

	private void onStopAnimation(ImageView playImg) {
		if (playImg != null) {
			// Setting the static frame as the background replaces the frame animation, which is
			// what visibly stops it.
			playImg.clearAnimation();
			playImg.setBackgroundResource(R.drawable.chat_room_voice_frame_a);
		}
	}

}
