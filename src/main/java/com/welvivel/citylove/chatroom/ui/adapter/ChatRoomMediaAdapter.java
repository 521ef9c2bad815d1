/*
 * Binds a chat room's media messages (voice, red packet, picture, video and location) to list
 * rows, and updates those rows in place while audio plays or a video downloads. Each type has its
 * own row layout, and a recycled row is only reused when its holder already holds that type's
 * views. Shared row parts are the avatar, its background ring and a send-time label that is shown
 * only when enough time has passed since the previous message. Rows are tagged with the message id
 * plus a suffix, so the playback, download and send-state methods can find a row through the list
 * view without rebinding it. Clicks and long presses are passed to the RoomMediaEventListener, and
 * local video playback goes through PlayVideoListener.
 */
package com.welvivel.citylove.chatroom.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomMediaContentEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMediaEntity;
import com.welvivel.citylove.chatroom.entity.EnumGroupMsgType;
import com.welvivel.citylove.chatroom.listener.RoomMediaEventListener;
import com.welvivel.citylove.userinfo.view.CircularImage;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.userinfo.view.RoundProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatRoomMediaAdapter extends BaseAdapter {
	/**
	 * Suffixes added to a message id to build view tags. A row tagged id + suffix can then be
	 * found with listView.findViewWithTag, which only finds rows that are currently attached to
	 * the list.
	 */
	private final static String PROGRESS_SIGNAL = "_PROGRESS_SIGNAL";
	private final static String SEND_FAIL_SIGNAL = "_SEND_FAIL_SIGNAL";
	private final static String VOICE_POINT_SINAL = "_VOICE_POINT_SINAL";
	private final static String VOICE_SINGAL = "_VOICE_SINGAL";
	private final static String VIDEO_PLAY_STATE_SIGNAL = "_VIDEO_PLAY_STATE_SIGNAL";
	private final static String VIDEO_PROGRESS_SIGNAL = "_VIDEO_PROGRESS_SIGNAL";
	
	/**
	 * A single holder kept as a field and reassigned on every getView call. It is the holder of
	 * whichever row was bound most recently.
	 */
	private ViewHolder viewHolder = null;

	private ArrayList<ChatRoomMediaEntity> entities;
	private RoomMediaEventListener eventListener;
	private PlayVideoListener playVideoListener;
	private LayoutInflater mInflater;
	private Activity context;
	/**
	 * Number of minutes, within the same hour, that the time label stays hidden between
	 * consecutive messages.
	 */
	private final static int SHOW_TIME_GAP = 5;
	/**
	 * Scratch value that getView overwrites for every row: the previous message's time, or 0 when
	 * there is none.
	 */
	long oldTime = 0;
	private ListView listView;

	public ChatRoomMediaAdapter(Activity context, ListView listView) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.listView = listView;
	}

	/**
	 * Keeps the caller's list by reference, so the caller's later edits show up the next time the
	 * list redraws.
	 */
	public void setEntities(ArrayList<ChatRoomMediaEntity> entities) {
		this.entities = entities;
	}

	public void setListener(RoomMediaEventListener eventListener,
			PlayVideoListener playVideoListener) {
		this.eventListener = eventListener;
		this.playVideoListener = playVideoListener;
	}

	@Override
	public int getCount() {
		// A null or empty list both give 0 rows.
		if (entities != null && entities.size() > 0) {
			return entities.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Picks the layout from the message type. A type outside these five branches gets no new
		// inflation here.
		if (entities.get(position).getMsg_type()
				.equals(EnumGroupMsgType.voice)) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Inflates a fresh layout when there is no row to recycle, or when the recycled row
			// was built for another type. For example, a voice row recycled into a picture
			// position has a null chatting_content_mask_iv, so the picture layout is inflated
			// instead.
			if (convertView == null
					|| (viewHolder != null && viewHolder.chatting_audio_layout == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chat_room_audio_item,
						null);
				viewHolder.chatting_audio_layout = (RelativeLayout) convertView
						.findViewById(R.id.chatting_audio_layout);
				viewHolder.audioPlayImg = (ImageView) convertView
						.findViewById(R.id.audioPlayImg);
				viewHolder.audioTimeTv = (TextView) convertView
						.findViewById(R.id.audioTimeTv);
				viewHolder.chatAudioImg = (ImageView) convertView
						.findViewById(R.id.chatAudioImg);
				// 公用部分
				viewHolder.headImg = (CircularImage) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.headBgImg = (ImageView) convertView
						.findViewById(R.id.headBgImg);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.headBgImg = (ImageView) convertView
						.findViewById(R.id.headBgImg);

				convertView.setTag(viewHolder);
			}
		} else if (entities.get(position).getMsg_type()
				.equals(EnumGroupMsgType.redbag)) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.chattingRedbagLayout == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_room_redbag_item, null);

				// 公用部分
				viewHolder.headImg = (CircularImage) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.headBgImg = (ImageView) convertView
						.findViewById(R.id.headBgImg);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);

				viewHolder.chattingRedbagLayout = (LinearLayout) convertView
						.findViewById(R.id.chattingRedbagLayout);
				viewHolder.redBagImg = (ImageView) convertView
						.findViewById(R.id.redBagImg);
				viewHolder.titleTv = (TextView) convertView
						.findViewById(R.id.titleTv);
				viewHolder.redbagMemoTv = (TextView) convertView
						.findViewById(R.id.redbagMemoTv);

				convertView.setTag(viewHolder);
			}
		} else if (entities.get(position).getMsg_type()
				.equals(EnumGroupMsgType.pic)) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.chatting_content_mask_iv == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.chat_room_pic_item, null);

				viewHolder.chatting_content_mask_iv = (RoundImageView) convertView
						.findViewById(R.id.chattingPhotoImg);
				viewHolder.chatting_content_mask_iv.setRectAdius(4);
				// 公用部分
				viewHolder.headImg = (CircularImage) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.headBgImg = (ImageView) convertView
						.findViewById(R.id.headBgImg);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		} else if (entities.get(position).getMsg_type()
				.equals(EnumGroupMsgType.video)) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.videoThumbImg == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chat_room_video_item,
						null);

				viewHolder.videoThumbImg = (RoundImageView) convertView
						.findViewById(R.id.videoThumbImg);
				viewHolder.videoThumbImg.setRectAdius(4);
				viewHolder.playRecrodBtn = (ImageView) convertView
						.findViewById(R.id.playRecrodBtn);
				viewHolder.downProgressTv = (RoundProgressBar) convertView
						.findViewById(R.id.downProgressTv);
				// 公用部分
				viewHolder.headImg = (CircularImage) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.headBgImg = (ImageView) convertView
						.findViewById(R.id.headBgImg);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		} else if (entities.get(position).getMsg_type()
				.equals(EnumGroupMsgType.locate)) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.localtionImg == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chat_room_locate_item,
						null);

				viewHolder.localtionImg = (RoundImageView) convertView
						.findViewById(R.id.locationImg);
				viewHolder.localtionImg.setRectAdius(4);
				viewHolder.chattingLocationLayout = (RelativeLayout) convertView
						.findViewById(R.id.chattingLocationLayout);
				viewHolder.locationAdressTV = (TextView) convertView
						.findViewById(R.id.locationAdressTV);
				viewHolder.downMapProgress = (ProgressBar) convertView
						.findViewById(R.id.downMapProgress);
				// 公用部分
				viewHolder.headImg = (CircularImage) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.headBgImg = (ImageView) convertView
						.findViewById(R.id.headBgImg);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		}
		final ChatRoomMediaEntity entity = entities.get(position);
		// The holder can still be null when no branch ran and no holder was ever created. The row
		// is then returned unbound.
		if (viewHolder == null) {
			return convertView;
		}

		// 头像设置
		if (viewHolder.headImg != null && entity.getFace() != null) {
			ImageLoaderSync.getInstance().displayImage(
					Utils.getImgUrl(entity.getFace()), viewHolder.headImg,
					CityLoveApplication.getNoDefaultImgOptions());
		}
		viewHolder.headImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (eventListener != null) {
					eventListener.onLookFriendInfo(entity.getUid() + "",
							entity.getNickname());
				}
			}
		});
		// The head ring drawable is picked by whether this sender's uid equals the current room's
		// gid.
		if (ChatRoomManager.getInstance().getCurrRoomGid() == entity.getUid()) {
			viewHolder.headBgImg
					.setBackgroundResource(R.drawable.chat_room_cr_circle_head);
		} else {
			viewHolder.headBgImg
					.setBackgroundResource(R.drawable.chat_room_cr_circle_guest_head);
		}

		// 时间的展现
		if (position > 0 && entities.get(position - 1).getTime() > 0) {
			oldTime = entities.get(position - 1).getTime();
		} else {
			oldTime = 0;
		}

		// When isCompareTime is set, the cached showTime flag is kept and not recomputed.
		// Otherwise it is compared against the previous row's time. The first row, or a row after
		// one with time 0, always shows its time.
		if (!entity.isCompareTime()) {
			entity.setShowTime(isShowTime(entity.getTime(), oldTime));
		}
		if (entity.isShowTime()) {
			viewHolder.tvSendTime.setBackgroundResource(0);
			viewHolder.tvSendTime.setVisibility(View.VISIBLE);
			viewHolder.tvSendTime.setText(Utils.convertDate(entity.getTime()));
		} else {
			viewHolder.tvSendTime.setVisibility(View.GONE);
		}

		if (entity.getMsg_type().equals(EnumGroupMsgType.voice)) {
			// A voice message sent by the current user is marked as played (1), so it never shows
			// the unread dot.
			if (CityLoveApplication.getUserInfo().getUid()
					.equals(entity.getUid() + "")) {
				entity.setPlay_state(1);
			}

			// 未读状态的更新
			if (viewHolder.chatAudioImg != null) {
				// The unread dot is tagged so onStartPlayImgAnimation can hide it later without a
				// rebind. It is visible only while play_state is 0.
				viewHolder.chatAudioImg
						.setTag(entities.get(position).getId() + VOICE_POINT_SINAL);
				if (entities.get(position).getPlay_state() == 0) {
					viewHolder.chatAudioImg.setVisibility(View.VISIBLE);
				} else {
					viewHolder.chatAudioImg.setVisibility(View.GONE);
				}
			}

			if (viewHolder.audioPlayImg != null) {
				String key = entities.get(position).getId() + VOICE_SINGAL;
				viewHolder.audioPlayImg.setTag(key);
				// Rebinding a recycled row restores the animation from the entity's audioPlayState
				// (1 means playing). Without this, a scrolled row would show another message's
				// playback state.
				if(entity.getAudioPlayState() == 1){
					onStartPlayAnimation(viewHolder.audioPlayImg);
				}else{
					onStopAnimation(viewHolder.audioPlayImg);
				}
			}

			// A play time of 0 leaves the bubble at its minimum width with no handlers, as handled
			// in the else branch below.
			if (entity.getData().getPlay_time() != 0) {
				int time = entity.getData().getPlay_time();
				if (viewHolder.audioTimeTv != null) {
					viewHolder.audioTimeTv.setText(time + "s\"");
				}
				if (viewHolder.chatting_audio_layout != null) {
					viewHolder.chatting_audio_layout
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									eventListener.initAudioData(entity,
											position);
								}
							});

					viewHolder.chatting_audio_layout
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									if (eventListener != null) {
										eventListener.onDelItem(entity);
									}
									return false;
								}
							});

					// The bubble grows 4 units per second from a base of 120 and is capped at the
					// configured width minus 230. For example, 10 s gives 160. 60 s gives 360,
					// which is reduced to 250 when the width is 480.
					int width = time * 4 + 120;

					if (width > MobileConfig.getMobileConfig(context)
							.getWidth() - 230) {
						width = MobileConfig.getMobileConfig(context)
								.getWidth() - 230;
					}
					RelativeLayout.LayoutParams params = (LayoutParams) viewHolder.chatting_audio_layout
							.getLayoutParams();
					params.width = width;
					params.height = LayoutParams.WRAP_CONTENT;
					viewHolder.chatting_audio_layout.setLayoutParams(params);
				}
			} else {
				// Clears the text, the handlers and the width left over from a previously bound
				// voice message.
				if (viewHolder.audioTimeTv != null) {
					viewHolder.audioTimeTv.setText("");
				}
				if (viewHolder.chatting_audio_layout != null) {
					viewHolder.chatting_audio_layout.setOnClickListener(null);
					viewHolder.chatting_audio_layout.setOnLongClickListener(null);
					RelativeLayout.LayoutParams params = (LayoutParams) viewHolder.chatting_audio_layout
							.getLayoutParams();
					params.width = 120;
					viewHolder.chatting_audio_layout.setLayoutParams(params);
				}
			}

		} else if (entity.getMsg_type().equals(EnumGroupMsgType.redbag)) {

			if (viewHolder.chattingRedbagLayout != null) {
				viewHolder.chattingRedbagLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								eventListener.onBrowseWeb(entity);
							}
						});

				ImageLoaderSync
						.getInstance()
						.displayImage(
								entity.getData().getPic(),
								viewHolder.redBagImg,
								CityLoveApplication.getGlobalImgOptions());

				// 设置红包title
				viewHolder.redbagMemoTv.setText(entity.getData().getMsg());
				// A null title is set to empty text, so a recycled row does not keep the previous
				// packet's title.
				if (entity.getData().getTitle() != null) {
					viewHolder.titleTv.setText(entity.getData().getTitle());
				} else {
					viewHolder.titleTv.setText("");
				}
			}

		} else if (entity.getMsg_type().equals(EnumGroupMsgType.pic)) {
			if (viewHolder.chatting_content_mask_iv != null) {
				// An OutOfMemoryError raised while starting the image load is printed, and the row
				// is left without a picture.
				try {
					if (entity.getData().getSmall() != null) {
						ImageLoaderSync
								.getInstance()
								.displayImage(
										entity.getData().getSmall(),
										viewHolder.chatting_content_mask_iv,
										CityLoveApplication
												.getGlobalImgOptions());
											
					}
				} catch (OutOfMemoryError outofMemoryError) {
					outofMemoryError.printStackTrace();
				}
			}
			viewHolder.chatting_content_mask_iv
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (eventListener != null) {
								eventListener.onBrowseChatPhoto(entity);
							}
						}
					});

			viewHolder.chatting_content_mask_iv
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							if (eventListener != null) {
								eventListener.onDelItem(entity);
							}
							return false;
						}
					});

		} else if (entity.getMsg_type().equals(EnumGroupMsgType.video)) {

			// 播放按钮与下载进度条分别打上标记，便于下载时查找
			if (viewHolder.playRecrodBtn != null) {
				// Every bind resets the play button to visible and the progress ring to hidden at
				// 0. This stops a recycled row from showing another video's download. Both views
				// are tagged so that playServerVideoUrl can find them.
				viewHolder.playRecrodBtn.setVisibility(View.VISIBLE);
				viewHolder.playRecrodBtn.setTag(entity.getId()
						+ VIDEO_PLAY_STATE_SIGNAL);
			}
			if (viewHolder.downProgressTv != null) {
				viewHolder.downProgressTv.setVisibility(View.GONE);
				viewHolder.downProgressTv.setProgress(0);
				viewHolder.downProgressTv.setTag(entity.getId()
						+ VIDEO_PROGRESS_SIGNAL);
			}

			ImageLoaderSync.getInstance().displayImage(
					entity.getData().getThumb(), viewHolder.videoThumbImg,
					CityLoveApplication.getGlobalImgOptions());
			viewHolder.videoThumbImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (eventListener != null) {
						eventListener.onStartPlayVideo(entity);
					}
				}
			});

			viewHolder.videoThumbImg.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (eventListener != null) {
						eventListener.onDelItem(entity);
					}
					return false;
				}
			});

		} else if (entity.getMsg_type().equals(EnumGroupMsgType.locate)) {

			if (viewHolder.locationAdressTV != null) {
				viewHolder.locationAdressTV.setText(entity.getData()
						.getAddress());
			}

			if (viewHolder.localtionImg != null) {

				// Loads a static map image centred on the message's coordinates, using the image
				// loader directly.
				ImageLoader.getInstance().displayImage(
						getMapUrl(entity.getData().getLat() + "", entity
								.getData().getLon()
								+ ""),
						viewHolder.localtionImg,
						CityLoveApplication.getGlobalImgOptions());
				viewHolder.localtionImg.setVisibility(View.VISIBLE);
			}

			if (viewHolder.chattingLocationLayout != null) {
				viewHolder.chattingLocationLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								eventListener.onShowMap(entity);
							}
						});
				

				viewHolder.chattingLocationLayout
						.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								if (eventListener != null) {
									eventListener.onDelItem(entity);
								}
								return false;
							}
						});
			}
		}
		return convertView;
	}



	/**
	 * 开始声音动画
	 */
	public void onStartPlayImgAnimation(ChatRoomMediaEntity mediaEntity) {
		// Records the playing state (1) and the played state on the entity first, so that a later
		// getView redraws the row the same way. It then updates whichever views with this id are
		// on screen. If the row is off screen, only the entity changes.
		if(listView != null && mediaEntity != null){
			mediaEntity.setAudioPlayState(1);
			ImageView chatAudioImg = (ImageView) listView.findViewWithTag(mediaEntity.getId() +VOICE_POINT_SINAL);
			if(chatAudioImg != null){
				chatAudioImg.setVisibility(View.GONE);
			}
			mediaEntity.setPlay_state(1);
			ImageView playImg = (ImageView) listView.findViewWithTag(mediaEntity.getId() + VOICE_SINGAL);
			onStartPlayAnimation(playImg);
			
		}else{
			if(listView == null){
				Trace.d("listview is null");
			}
			if(mediaEntity == null){
				Trace.d("mediaEntity is null");
			}
		}
	}
	
	/**
	 * Setting the background to the frame animation resource and then casting it to
	 * AnimationDrawable is what lets start() run the frames.
	 */
	private void onStartPlayAnimation(ImageView playImg) {
		if(playImg != null){
			playImg.setBackgroundResource(R.drawable.chat_room_audio_play);
			AnimationDrawable frameAnimation = (AnimationDrawable) playImg
					.getBackground();
			frameAnimation.start();
		}	
	}

	/**
	 * 停止声音动画
	 */
	public void onStopPlayImgAnimation(ChatRoomMediaEntity mediaEntity) {
		// Sets audioPlayState to 0 and returns the on-screen icon, if any, to its static frame.
		if(listView != null && mediaEntity != null){
			mediaEntity.setAudioPlayState(0);
			String tag = mediaEntity.getId() + VOICE_SINGAL;
			ImageView playImg = (ImageView) listView.findViewWithTag(tag);
			onStopAnimation(playImg);
		}else{
			if(listView == null){
				Trace.d("listview is null");
			}
			if(mediaEntity == null){
				Trace.d("mediaEntity is null");
			}
		}
	}

	/**
	 * Replacing the background with the static frame drops the running frame animation drawable
	 * from the view.
	 */
	private void onStopAnimation(ImageView playImg) {
		if(playImg !=null){
			playImg.clearAnimation();
			playImg.setBackgroundResource(R.drawable.chat_room_voice_frame_a);
		}	
	}

	/**
	 * 更新消息发送状态
	 * 
	 * @param entity
	 */
	public void onUpdateSendState(ChatRoomMediaEntity entity) {
		// Only reflects the state stored on the entity. It does not change that state.
		updateMsgSendState(entity);
	}

	/**
	 * 开始播放视频，本地不存在时先下载
	 * 
	 * @param entity
	 */
	public void onStartPlayVideo(ChatRoomMediaEntity entity) {
		// The local path is the video directory plus the name built from the URL's last path
		// segment. If that file exists it is played straight away. Otherwise it is downloaded when
		// a URL is present.
		String videoFileName = FileUtil.CHATROOM_VIDEO_PATH + File.separator
				+ getVideoFileName(entity.getData());

		if (FileUtil.isFileExist(videoFileName)) {
			playVideoListener.playVideo(FileUtil.CHATROOM_VIDEO_PATH
					+ File.separator + getVideoFileName(entity.getData()));
		} else {
			if (entity.getData().getUrl() != null) {
				playServerVideoUrl(entity);
			} else {
				Utils.showMessage("不存在你播放的视频");
			}
		}
	}

	/**
	 * Downloads the video with a GET request to the same path that onStartPlayVideo checks, so a
	 * later call plays the local copy. While the download runs, the row's play button is hidden
	 * and its progress ring is shown. Both are found by tag when the download starts, so they are
	 * null when the row is off screen.
	 */
	private void playServerVideoUrl(final ChatRoomMediaEntity entity) {
		FileUtil.createDir(FileUtil.CHATROOM_VIDEO_PATH);
		RequestInformation request = new RequestInformation(
				entity.getData().getUrl(), "GET");
		final ImageView playImg = (ImageView) listView.findViewWithTag(entity
				.getId() + VIDEO_PLAY_STATE_SIGNAL);
		final RoundProgressBar progressBar = (RoundProgressBar) listView.findViewWithTag(entity
				.getId() + VIDEO_PROGRESS_SIGNAL);

		if (playImg != null) {
			playImg.setVisibility(View.GONE);
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// At progress 100 the controls are restored and the downloaded file is handed to
		// PlayVideoListener. Any lower value only moves the ring.
		request.setProgressChangeListener(new IProgressListener() {

			@Override
			public void progressChanged(int network, int progress,
					String message) {
				if (progress == 100) {
					if (playImg != null) {
						playImg.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					playVideoListener.playVideo(FileUtil.CHATROOM_VIDEO_PATH
							+ File.separator
							+ getVideoFileName(entity.getData()));
				} else {
					if (progressBar != null) {
						progressBar.setProgress(progress);
					}
				}
			}
		});

		// On failure the play button is shown again and the ring hidden, so the user can retry.
		// The success callback does nothing, because playback is started from the progress
		// listener.
		request.setCallback(new PathCallback() {

			@Override
			public void onFailure(AppException exception) {
				if (playImg != null) {
					playImg.setVisibility(View.VISIBLE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				Utils.showMessage("视频下载失败");
			}

			@Override
			public void onCallback(String result) {

			}
		}.setFilePath(FileUtil.CHATROOM_VIDEO_PATH + File.separator
				+ getVideoFileName(entity.getData())));
		request.execute();
	}

	/**
	 * Times are in seconds and are multiplied by 1000 for Date. The first 14 characters of the
	 * formatted string cover the date plus the hour and its colon, and characters 14 to 16 are the
	 * minutes.
	 */
	private boolean isShowTime(long currTime, long oldTime) {

		final String STR_MATCH = "yyyy-MM-dd HH:mm:ss";
		final int START_INDEX = 0;
		final int END_INDEX_FOR_DAY = 14;
		final int START_INDEX_FOR_MINUTE = 14;
		final int END_INDEX_FOR_MINUTE = 16;

		// A missing time on either side always shows the label.
		if (oldTime == 0 || currTime == 0) {
			return true;
		}
		String oldTimeStr = null;
		String currTimeStr = null;
		SimpleDateFormat sdfDetail = new SimpleDateFormat(STR_MATCH);
		oldTimeStr = sdfDetail.format(new Date(oldTime * 1000));

		currTimeStr = sdfDetail.format(new Date(currTime * 1000));

		// Different dates or hours always show the label. Within one hour, 10:03 then 10:07 gives
		// a gap of 4, which is at most 5, so the label is hidden. 10:03 then 10:09 gives 6, so it
		// is shown.
		String startCurrTimeStr = currTimeStr.substring(START_INDEX,
				END_INDEX_FOR_DAY);
		String startOldTimeStr = oldTimeStr.substring(START_INDEX,
				END_INDEX_FOR_DAY);

		if (startCurrTimeStr.equals(startOldTimeStr)) {
			String currMinStr = currTimeStr.substring(
					START_INDEX_FOR_MINUTE, END_INDEX_FOR_MINUTE);
			String oldMinStr = oldTimeStr.substring(
					START_INDEX_FOR_MINUTE, END_INDEX_FOR_MINUTE);

			int gap = Integer.parseInt(currMinStr) - Integer.parseInt(oldMinStr);
			if (gap <= SHOW_TIME_GAP) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Holds the views for every row type. Only the fields for the inflated layout are filled, and
	 * getView's reuse checks test exactly those per-type fields for null.
	 */
	class ViewHolder {
		// 公用
		CircularImage headImg;
		ImageView headBgImg;
		TextView tvSendTime;

		// 普通文本
		TextView tvContent;
		// 语音
		RelativeLayout chatting_audio_layout;
		ImageView audioPlayImg;
		TextView audioTimeTv;
		ImageView chatAudioImg;

		// 图片
		RoundImageView chatting_content_mask_iv;

		// 视频
		RoundImageView videoThumbImg;
		ImageView playRecrodBtn;
		RoundProgressBar downProgressTv;

		// 地理位置
		RoundImageView localtionImg;
		RelativeLayout chattingLocationLayout;
		TextView locationAdressTV;
		ProgressBar downMapProgress;

		// 红包
		LinearLayout chattingRedbagLayout;
		ImageView redBagImg;
		TextView titleTv;
		TextView redbagMemoTv;
	}

	private void updateMsgSendState(ChatRoomMediaEntity entity) {

		ImageView sendFailImg = null;
		ProgressBar sendingProgress = null;
		// Send state is shown by views tagged with the id plus the fail or progress suffix.
		// Without an id, or when the fail icon is not on screen, the method returns without
		// changing anything.
		if (entity.getId() != null) {
			sendFailImg = (ImageView) listView.findViewWithTag(entity.getId()
					+ SEND_FAIL_SIGNAL);
			sendingProgress = (ProgressBar) listView
					.findViewWithTag(entity.getId() + PROGRESS_SIGNAL);
		}

		if (sendFailImg == null) {
			Trace.d("sendfail img is null");
			return;
		}

		if (sendingProgress == null) {
			Trace.d("sending progress is null");
		}

		// 1：发送失败，2：发送中
		if (entity.getSendState() == 1) {
			// State 1 shows the fail icon, state 2 shows the sending spinner, and any other value
			// hides both.
			sendFailImg.setVisibility(View.VISIBLE);
			sendingProgress.setVisibility(View.GONE);
		} else if (entity.getSendState() == 2) {
			sendFailImg.setVisibility(View.GONE);
			sendingProgress.setVisibility(View.VISIBLE);
		} else {
			sendFailImg.setVisibility(View.GONE);
			sendingProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A null entity or a null URL gives an empty name.
	 */
	private String getVideoFileName(ChatRoomMediaContentEntity entity) {

		if (entity == null) {
			return "";
		}
		String url = null;

		if (entity.getUrl() != null) {
			url = entity.getUrl();
		}

		if (url == null) {
			Trace.d("url is null url:" + entity.getUrl());
			return "";
		} else {
			// Takes the text after the last slash and appends .mp4. For example, a URL ending in
			// /v/clip gives clip.mp4.
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			return fileName + ".mp4";
		}
	}

	/**
	 * 定义播放接口
	 * 
	 */
	public interface PlayVideoListener {
		/**
		 * Receives the local file path of a video that is ready to play.
		 */
		void playVideo(String url);
	}

	/**
	 * 定义展示地图回调接口
	 * 
	 */
	public interface ShowMapListener {
		void onShowMap(String lat, String lon, String address);
	}

	public void stopPlay() {
		ChatRoomManager.getInstance().stopPlayAudio();
	}

	/**
	 * Stops any audio and clears the manager's cached data. Calling stopPlay alone only stops the
	 * audio.
	 */
	public void ondestroy() {
		ChatRoomManager.getInstance().stopPlayAudio();
		ChatRoomManager.getInstance().clearCacheData();
	}

	/**
	 * Width and height are 180 by 120 scaled by the screen density and concatenated as floats. For
	 * example, density 2 gives 360.0 and 240.0. Longitude comes before latitude in both the centre
	 * and the marker.
	 */
	private String getMapUrl(String lat, String lon) {
		final float WIDTH = 180;
		final float HEIGHT = 120;
		String path = "http://api.map.baidu.com/staticimage?center=" + lon
				+ "," + lat + "&zoom=11&" + "width="
				+ WIDTH * MobileConfig.getMobileConfig(context).getDensity()
				+ "&" + "height="
				+ HEIGHT * MobileConfig.getMobileConfig(context).getDensity()
				+ "&markers=" + lon + "," + lat;

		return path;
	}
}
