/*
 * Binds a list of chat message records to a ListView. Each row gets one of many bubble layouts,
 * chosen by message type and by whether the other party sent the message or the user did. getView
 * inflates or reuses a row, caches its child views in a ViewHolder, then fills them from the
 * record's JSON payload. Views that need later updates are tagged with a message id or media file
 * name plus a fixed suffix. Audio callbacks, send-state updates and video downloads find them with
 * findViewWithTag on the ListView, so they only reach rows on screen. Video, map, photo and resend
 * actions are forwarded to listeners set through setListener.
 */
package com.welvivel.citylove.msg.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.ImageUtil;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.audio.ChatMsgAudioManager;
import com.welvivel.citylove.msg.audio.listener.ChatAudioListener;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.ChatGiftEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.listener.BrowsePhotoListener;
import com.welvivel.citylove.msg.listener.SendMsgAndLookUserInfoListener;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.userinfo.view.RoundProgressBar;
import com.welvivel.citylove.userinfo.wenda.QuestionAndAnswerView;
import com.welvivel.citylove.userinfo.wenda.entity.WendaEntity;
import com.welvivel.citylove.web.AdEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is its own ChatAudioListener: the constructor registers it with ChatMsgAudioManager,
 * and its two animation callbacks switch the speaker icon of the matching row between animated and
 * still.
 */
public class ChatMsgAdapter extends BaseAdapter implements ChatAudioListener {

	/**
	 * Only the message direction is encoded as a view type, so getView must still check whether a
	 * recycled row was built for the same message type.
	 */
	public static interface IMsgViewType {
		// 0来自对方的消息，1为本人发出去的消息
		public static final int IMVT_COM_MSG = 0;
		public static final int IMVT_TO_MSG = 1;
	}

	/**
	 * Minutes, within the same clock hour, under which consecutive messages share one visible
	 * timestamp; see isShowTime.
	 */
	private static final int SHOW_TIME_GAP = 5;
	/**
	 * Tag suffixes, appended to a message id or media file name so each tag is distinct per view
	 * role. Later code passes the same string to findViewWithTag to reach a row's views without
	 * keeping references to them.
	 */
	private static final String READ_SIGNAL = "_READ_SIGNAL";
	private static final String PROGRESS_SIGNAL = "_PROGRESS_SIGNAL";
	private static final String SEND_FAIL_SIGNAL = "_SEND_FAIL_SIGNAL";
	private static final String MAP_IMG_SINAL = "_MAP_IMG_SINAL";
	private static final String VOICE_SINGAL = "_VOICE_SINGAL";
	private static final String VOICE_POINT_SINAL = "_VOICE_POINT_SINAL";
	private static final String FACE_SIGNAL = "_FACE_SINGAL";
	private static final String VIDEO_PROGRESS_SIGNAL = "_VIDEO_PROGRESS_SIGNAL";
	private static final String VIDEO_PLAY_STATE_SIGNAL = "_VIDEO_PLAY_STATE_SIGNAL";
	private static final String MAP_STATIC_PROGRESSBAR_SIGNAL = "_MAP_STATIC_PROGRESSBAR";

	/**
	 * Held by reference as passed to setEntities; getView, the click handlers and the audio
	 * manager call all read this same list.
	 */
	private ArrayList<DBChatMsgEntity> entities = null;
	private LayoutInflater mInflater;
	/**
	 * Holder of the row most recently bound; every getView call overwrites it first and then works
	 * through it for the rest of that call.
	 */
	private ViewHolder viewHolder;
	private SendMsgAndLookUserInfoListener listener;
	private BrowsePhotoListener browsePhotoListener;
	private PlayVideoListener playVideoListener;
	private QuestionAndAnswerView.WendaListener wendaListener;
	private ShowMapListener mapListener;
	/**
	 * Used by MobileConfig to read the screen width and density for bubble and map sizes.
	 */
	private Activity context;
	/**
	 * Avatar reference for incoming messages; it is passed through Utils.getImgUrl before loading.
	 */
	private String friendFace;
	/**
	 * Searched with findViewWithTag by the audio callbacks, updateMsgSendState and the video
	 * download, so those updates reach only rows currently attached to it.
	 */
	private ListView listView = null;

	/**
	 * Time of the previous message in seconds, rewritten for each bound row; 0 means there is no
	 * usable predecessor, and isShowTime then always shows the time.
	 */
	long oldTime = 0;

	private ChatContentEntity currChatVoiceEntity = null;

	/**
	 * Registers the adapter with the audio manager singleton at construction, so playback state
	 * changes can be reflected in the visible rows.
	 */
	public ChatMsgAdapter(Activity context, ListView listView) {
		viewHolder = null;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.listView = listView;
		ChatMsgAudioManager.getInstance().setListener(this);
	}

	/**
	 * Replaces the list and friend avatar without calling notifyDataSetChanged, so the caller must
	 * trigger the refresh.
	 */
	public void setEntities(ArrayList<DBChatMsgEntity> entities,
			String friendFace) {
		this.entities = entities;
		this.friendFace = friendFace;
	}

	public void setFriendFace(String friendFace) {
		this.friendFace = friendFace;
	}

	/**
	 * The click handlers built in getView call these listeners without checking for null, so they
	 * need to be set before any row can be tapped.
	 */
	public void setListener(SendMsgAndLookUserInfoListener listener,
			BrowsePhotoListener browsePhotListener,
			PlayVideoListener playVideoListener, ShowMapListener mapListner,
			QuestionAndAnswerView.WendaListener wendaListener) {
		this.listener = listener;
		this.browsePhotoListener = browsePhotListener;
		this.playVideoListener = playVideoListener;
		this.mapListener = mapListner;
		this.wendaListener = wendaListener;
	}

	/**
	 * Returns 0 while no list has been set, so an adapter without entities shows an empty list.
	 */
	@Override
	public int getCount() {
		return entities != null && entities.size() > 0 ? entities.size() : 0;
	}

	/**
	 * Returns the position itself rather than the entity; getItemId below returns 0 for every row.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Splits rows into two recycling pools: 0 for incoming and 1 for outgoing. A convertView
	 * therefore always comes from a row of the same direction, but possibly of another message
	 * type.
	 */
	@Override
	public int getItemViewType(int position) {
		DBChatMsgEntity entity = entities.get(position);

		return entity.isComMsg() ? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Works in two phases. First it picks the layout for the row's type and direction: a recycled
	 * convertView is reused only when its holder already has the views that layout needs,
	 * otherwise a new layout is inflated and its views are cached in a new holder stored as the
	 * view's tag. Then it fills the holder. Attention notices get only a time and text. Every
	 * other row gets an avatar, an optional timestamp, content for its type and, if outgoing, its
	 * send state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		/*************************** 确定item显示的布局 *******************************************/
		if ((entities.get(position).getType() == 0)
				&& entities.get(position).isComMsg()) {
			// Incoming text. A recycled row from another message type is recognised by its missing
			// tvContent and replaced.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.tvContent == null)) { // 文本消息
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}

		} else if ((entities.get(position).getType() == 0)
				&& !entities.get(position).isComMsg()) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Outgoing layouts also carry the send-state views, so a recycled row lacking either
			// the content view or sendFailLayout is discarded and the outgoing layout is inflated.
			if (convertView == null
					|| (viewHolder != null && ((viewHolder.sendFailLayout == null) || viewHolder.tvContent == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.sendFailLayout = (LinearLayout) convertView
						.findViewById(R.id.sendFailLayout);
				viewHolder.readStateTv = (TextView) convertView
						.findViewById(R.id.readStateTv);
				viewHolder.sendFailImg = (ImageView) convertView
						.findViewById(R.id.sendFailImg);
				viewHolder.sendingProgress = (ProgressBar) convertView
						.findViewById(R.id.sendingProgress);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 9)
				&& !entities.get(position).isComMsg()) {
			// Outgoing answer message (type 9); same rule: it needs both answerTv and the
			// send-state views.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && ((viewHolder.sendFailLayout == null) || viewHolder.answerTv == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_answer_right, null);
				viewHolder.answerTv = (TextView) convertView
						.findViewById(R.id.answerTv);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.sendFailLayout = (LinearLayout) convertView
						.findViewById(R.id.sendFailLayout);
				viewHolder.readStateTv = (TextView) convertView
						.findViewById(R.id.readStateTv);
				viewHolder.sendFailImg = (ImageView) convertView
						.findViewById(R.id.sendFailImg);
				viewHolder.sendingProgress = (ProgressBar) convertView
						.findViewById(R.id.sendingProgress);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 9)
				&& entities.get(position).isComMsg()) {
			// Incoming answer message; only answerTv is required because incoming layouts have no
			// send-state views.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.answerTv == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_answer_left, null);
				viewHolder.answerTv = (TextView) convertView
						.findViewById(R.id.answerTv);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 8)
				&& !entities.get(position).isComMsg()) {
			// Outgoing question message (type 8), shown through a QuestionAndAnswerView.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && ((viewHolder.sendFailLayout == null) || viewHolder.questionAndAnswerView == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_question_right, null);
				viewHolder.questionAndAnswerView = (QuestionAndAnswerView) convertView
						.findViewById(R.id.questionLl);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.sendFailLayout = (LinearLayout) convertView
						.findViewById(R.id.sendFailLayout);
				viewHolder.readStateTv = (TextView) convertView
						.findViewById(R.id.readStateTv);
				viewHolder.sendFailImg = (ImageView) convertView
						.findViewById(R.id.sendFailImg);
				viewHolder.sendingProgress = (ProgressBar) convertView
						.findViewById(R.id.sendingProgress);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 8)
				&& entities.get(position).isComMsg()) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.questionAndAnswerView == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_question_left, null);
				viewHolder.questionAndAnswerView = (QuestionAndAnswerView) convertView
						.findViewById(R.id.questionLl);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 3)
				&& entities.get(position).isComMsg()) { // 音频(左)
			// Incoming voice message; only this layout has chatAudioImg, the unread marker filled
			// in later.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.chatting_audio_layout == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_audio_left, null);
				viewHolder.chatting_audio_layout = (RelativeLayout) convertView
						.findViewById(R.id.chatting_audio_layout);
				viewHolder.audioPlayImg = (ImageView) convertView
						.findViewById(R.id.audioPlayImg);
				viewHolder.audioTimeTv = (TextView) convertView
						.findViewById(R.id.audioTimeTv);
				viewHolder.chatAudioImg = (ImageView) convertView
						.findViewById(R.id.chatAudioImg);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}

		} else if ((entities.get(position).getType() == 3)
				&& !entities.get(position).isComMsg()) { // 音频(右)
			// Outgoing voice message; its layout has the send-state views but no unread marker.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.chatting_audio_layout == null)
					|| viewHolder.sendFailLayout == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_audio_right, null);

				viewHolder.chatting_audio_layout = (RelativeLayout) convertView
						.findViewById(R.id.chatting_audio_layout);
				viewHolder.audioPlayImg = (ImageView) convertView
						.findViewById(R.id.audioPlayImg);
				viewHolder.audioTimeTv = (TextView) convertView
						.findViewById(R.id.audioTimeTv);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.sendFailLayout = (LinearLayout) convertView
						.findViewById(R.id.sendFailLayout);
				viewHolder.readStateTv = (TextView) convertView
						.findViewById(R.id.readStateTv);
				viewHolder.sendFailImg = (ImageView) convertView
						.findViewById(R.id.sendFailImg);
				viewHolder.sendingProgress = (ProgressBar) convertView
						.findViewById(R.id.sendingProgress);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 7)) { // 礼物消息
			// Gift message (type 7); direction is decided inside the branch, and only the outgoing
			// layout needs sendFailLayout.
			if (entities.get(position).isComMsg()) {// 礼物消息(左)
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				if (convertView == null
						|| (viewHolder != null && viewHolder.giftImg == null)) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.chat_gift_item_left, null);
					viewHolder.giftImg = (ImageView) convertView
							.findViewById(R.id.chat_gift_img);
					viewHolder.headImg = (RoundImageView) convertView
							.findViewById(R.id.iv_userhead);
					viewHolder.tvSendTime = (TextView) convertView
							.findViewById(R.id.tv_sendtime);
					viewHolder.giftNameTv = (TextView) convertView
							.findViewById(R.id.chat_gift_name_tv);
					viewHolder.diamondTv = (TextView) convertView
							.findViewById(R.id.chat_gift_diamond_tv);
					viewHolder.chameTv = (TextView) convertView
							.findViewById(R.id.chat_gift_cham_tv);
					convertView.setTag(viewHolder);
				}
			} else {// 礼物消息(右)
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				if (convertView == null
						|| (viewHolder != null && (viewHolder.giftImg == null || viewHolder.sendFailLayout == null))) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.chat_gift_item_right, null);
					viewHolder.giftImg = (ImageView) convertView
							.findViewById(R.id.chat_gift_img);
					viewHolder.headImg = (RoundImageView) convertView
							.findViewById(R.id.iv_userhead);
					viewHolder.tvSendTime = (TextView) convertView
							.findViewById(R.id.tv_sendtime);
					viewHolder.giftNameTv = (TextView) convertView
							.findViewById(R.id.chat_gift_name_tv);
					viewHolder.diamondTv = (TextView) convertView
							.findViewById(R.id.chat_gift_diamond_tv);
					viewHolder.chameTv = (TextView) convertView
							.findViewById(R.id.chat_gift_cham_tv);
					viewHolder.sendFailLayout = (LinearLayout) convertView
							.findViewById(R.id.sendFailLayout);
					viewHolder.readStateTv = (TextView) convertView
							.findViewById(R.id.readStateTv);
					viewHolder.sendFailImg = (ImageView) convertView
							.findViewById(R.id.sendFailImg);
					viewHolder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.sendingProgress);
					convertView.setTag(viewHolder);
				}

			}
		} else if ((entities.get(position).getType() == 1)
				&& entities.get(position).isComMsg()) { // 图片(左)
			// Incoming image. The corner radius is set once at inflation because a reused holder
			// keeps it.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.chatting_content_mask_iv == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_pic_text_left, null);
				viewHolder.chatting_content_mask_iv = (RoundImageView) convertView
						.findViewById(R.id.chatting_content_mask_iv);
				viewHolder.chatting_content_mask_iv.setRectAdius(4);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 1)
				&& !entities.get(position).isComMsg()) { // 图片(右)
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && ((viewHolder.chatting_content_mask_iv == null) || viewHolder.sendFailLayout == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_pic_text_right, null);
				viewHolder.chatting_content_mask_iv = (RoundImageView) convertView
						.findViewById(R.id.chatting_content_mask_iv);
				viewHolder.chatting_content_mask_iv.setRectAdius(4);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.sendFailLayout = (LinearLayout) convertView
						.findViewById(R.id.sendFailLayout);
				viewHolder.readStateTv = (TextView) convertView
						.findViewById(R.id.readStateTv);
				viewHolder.sendFailImg = (ImageView) convertView
						.findViewById(R.id.sendFailImg);
				viewHolder.sendingProgress = (ProgressBar) convertView
						.findViewById(R.id.sendingProgress);
				convertView.setTag(viewHolder);
			}

		} else if ((entities.get(position).getType() == 4)
				&& entities.get(position).isComMsg()) {
			// 视频(左)
			if (convertView != null) {
				// Incoming video. Besides the thumbnail it caches the play button and the round
				// download progress bar used by playServerVideoUrl.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && viewHolder.videoThumbImg == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_video_left, null);
				viewHolder.videoThumbImg = (RoundImageView) convertView
						.findViewById(R.id.videoThumbImg);
				viewHolder.videoThumbImg.setRectAdius(4);
				viewHolder.playRecrodBtn = (ImageView) convertView
						.findViewById(R.id.playRecrodBtn);
				viewHolder.downProgressTv = (RoundProgressBar) convertView
						.findViewById(R.id.downProgressTv);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 4)
				&& !entities.get(position).isComMsg()) {
			// 视频(右)
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null
					|| (viewHolder != null && (viewHolder.videoThumbImg == null || viewHolder.sendFailLayout == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_video_right, null);
				viewHolder.videoThumbImg = (RoundImageView) convertView
						.findViewById(R.id.videoThumbImg);
				viewHolder.videoThumbImg.setRectAdius(4);
				viewHolder.playRecrodBtn = (ImageView) convertView
						.findViewById(R.id.playRecrodBtn);
				viewHolder.downProgressTv = (RoundProgressBar) convertView
						.findViewById(R.id.downProgressTv);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);

				viewHolder.sendFailLayout = (LinearLayout) convertView
						.findViewById(R.id.sendFailLayout);
				viewHolder.readStateTv = (TextView) convertView
						.findViewById(R.id.readStateTv);
				viewHolder.sendFailImg = (ImageView) convertView
						.findViewById(R.id.sendFailImg);
				viewHolder.sendingProgress = (ProgressBar) convertView
						.findViewById(R.id.sendingProgress);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 2)
				&& !entities.get(position).isComMsg()) { // 地图消息(右)
			// Outgoing location message, with address text, static map image and a layout that
			// opens the map when tapped.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if ((convertView == null)
					|| (viewHolder != null && (viewHolder.localtionImg == null || viewHolder.sendFailLayout == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_location_right, null);
				viewHolder.localtionImg = (ImageView) convertView
						.findViewById(R.id.locationImg);
				viewHolder.chattingLocationLayout = (RelativeLayout) convertView
						.findViewById(R.id.chattingLocationLayout);
				viewHolder.locationAdressTV = (TextView) convertView
						.findViewById(R.id.locationAdressTV);
				viewHolder.downMapProgress = (ProgressBar) convertView
						.findViewById(R.id.downMapProgress);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.sendFailLayout = (LinearLayout) convertView
						.findViewById(R.id.sendFailLayout);
				viewHolder.readStateTv = (TextView) convertView
						.findViewById(R.id.readStateTv);
				viewHolder.sendFailImg = (ImageView) convertView
						.findViewById(R.id.sendFailImg);
				viewHolder.sendingProgress = (ProgressBar) convertView
						.findViewById(R.id.sendingProgress);
				convertView.setTag(viewHolder);
			}

		} else if ((entities.get(position).getType() == 2)
				&& entities.get(position).isComMsg()) { // 地图消息(左)
			// Incoming location message; same views as the outgoing one without the send-state
			// group.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if ((convertView == null)
					|| (viewHolder != null && viewHolder.localtionImg == null)) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_location_left, null);
				viewHolder.localtionImg = (ImageView) convertView
						.findViewById(R.id.locationImg);
				viewHolder.chattingLocationLayout = (RelativeLayout) convertView
						.findViewById(R.id.chattingLocationLayout);
				viewHolder.locationAdressTV = (TextView) convertView
						.findViewById(R.id.locationAdressTV);
				viewHolder.downMapProgress = (ProgressBar) convertView
						.findViewById(R.id.downMapProgress);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				convertView.setTag(viewHolder);
			}
		} else if ((entities.get(position).getType() == 6)
				&& entities.get(position).isComMsg()) { // 网页消息(左)
			// Incoming web card (type 6); both the image and the tappable webLayout must exist in
			// a reused row.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if ((convertView == null)
					|| (viewHolder != null && (viewHolder.webViewImg == null || viewHolder.webLayout == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chatting_item_web_left,
						null);
				viewHolder.webViewImg = (ImageView) convertView
						.findViewById(R.id.webviewImg);
				viewHolder.headImg = (RoundImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.webLayout = (LinearLayout) convertView
						.findViewById(R.id.webLayout);
				viewHolder.webMemoTv = (TextView) convertView
						.findViewById(R.id.webMemoTv);
				viewHolder.webTitleTv = (TextView) convertView
						.findViewById(R.id.webTitleTv);
				convertView.setTag(viewHolder);
			}
		} else if (entities.get(position).getType() == 101
				|| entities.get(position).getType() == 100) {
			// Types 100 and 101 are attention notices using one layout for both directions. They
			// land in whichever pool their direction picks, so the attentPromptTv check rejects
			// ordinary rows recycled from that pool.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if ((convertView == null)
					|| (viewHolder != null && (viewHolder.attentPromptTv == null))) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chat_item_attent, null);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.attentPromptTv = (TextView) convertView
						.findViewById(R.id.attentPromptTv);
				convertView.setTag(viewHolder);
			}
		}
		/**************************** 确定item显示的布局结束 *******************************************/

		/****************************** 初始化item的数据为后面的显示做准备 ***********************************/
		final DBChatMsgEntity entity = entities.get(position);
		// Attention notices skip the avatar, time comparison and send state, and always show their
		// time. Type 100 takes its text from the "msg" key of the JSON payload (an empty string if
		// the key is absent; nothing is set if the payload is not JSON). Type 101 shows fixed text
		// that depends on which side followed the other.
		if (viewHolder.attentPromptTv != null
				&& (entity.getType() == 101 || entity.getType() == 100)) {
			viewHolder.tvSendTime.setText(Utils.convertDate(Long.parseLong(entity.getAdd_time())));
			if (entity.getType() == 100) {
				try {
					JSONObject json = new JSONObject(entity.getMsg());
					viewHolder.attentPromptTv.setText(json.optString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (entity.isComMsg()) {
					viewHolder.attentPromptTv.setText("对方已关注了你");
				} else {
					viewHolder.attentPromptTv.setText("你已关注了对方");
				}
			}
		} else {
			/******************************* 显示item的头像 *******************************************************/
			if (entities.get(position).isComMsg()) {
				// Incoming rows load the friend's avatar and open the friend's profile on tap;
				// outgoing rows load the current user's own face with no click handler.
				ImageLoaderSync.getInstance().displayImage(
						Utils.getImgUrl(friendFace), viewHolder.headImg,
						CityLoveApplication.getNoDefaultImgOptions());
				viewHolder.headImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onLookFriendInfo();
					}
				});
			} else {
				ImageLoaderSync.getInstance().displayImage(
						CityLoveApplication.getUserInfo().getFace(),
						viewHolder.headImg,
						CityLoveApplication.getNoDefaultImgOptions());
			}
			/********************************** 头像显示设置结束 ***************************************************/

			/********************************** 设置item时间以及显示(本地) *******************************************************/
			if (position > 0
					&& entities.get(position - 1).getAdd_time() != null) {
				// The previous message's time is the reference. The first row, or one whose
				// predecessor has no time, uses 0, which forces this row's time to be shown.
				oldTime = Long.parseLong(entities.get(position - 1)
						.getAdd_time());
			} else {
				oldTime = 0;
			}

			// The decision is stored on the entity and computed only while isCompareTime is false,
			// so once that flag is set elsewhere the stored choice is reused as is.
			if (!entity.isCompareTime() && entity.getAdd_time() != null) {
				entity.setShowTime(isShowTime(
						Long.parseLong(entity.getAdd_time()), oldTime));
			}

			// Both branches set visibility because a recycled row may arrive with its previous
			// message's time shown or hidden.
			if (entity.isShowTime() && entity.getAdd_time() != null) {
				viewHolder.tvSendTime.setVisibility(View.VISIBLE);
				viewHolder.tvSendTime.setText(Utils.convertDate(Long
						.parseLong(entity.getAdd_time())));
			} else {
				viewHolder.tvSendTime.setVisibility(View.GONE);
			}
			/********************************** 时间显示设置结束(本地) ********************************************************************/

			/******************************* 文本消息、图片消息、音频消息、视频消息显示数据(本地) ******************************************/
			if (entity.getType() == 0) { // 文本消息
				// The payload is JSON deserialized into ChatContentEntity, and EmoticonManager
				// converts its emoticon codes into displayable text. When deserialization yields
				// null, no text is set.
				ChatContentEntity chatContentEntity = JsonParser
						.deserializeByJson(entity.getMsg(),
								ChatContentEntity.class);
				if (viewHolder.tvContent != null && chatContentEntity != null) {
					viewHolder.tvContent
							.setText(EmoticonManager
									.getInstance(context)
									.convertMsg(chatContentEntity.getMsg()));
				}
			} else if (entity.getType() == 9) { // 回答消息
				// The question and answer are inserted into a string resource, and the result is
				// parsed as HTML so its markup is shown as styled text.
				ChatContentEntity chatContentEntity = JsonParser
						.deserializeByJson(entity.getMsg(),
								ChatContentEntity.class);
				if (viewHolder.answerTv != null && chatContentEntity != null) {
					viewHolder.answerTv.setText(Html.fromHtml(Utils.trans(R.string.answer_simida_prompt, chatContentEntity.getQuestion(), chatContentEntity.getAnswer())));
				}
			} else if (entity.getType() == 8) { // 问题消息
				// A question card is built only when both the question and its answers are
				// present. The listener is attached before the data so the view has it when the
				// entity is applied.
				ChatContentEntity chatContentEntity = JsonParser
						.deserializeByJson(entity.getMsg(),
								ChatContentEntity.class);
				if (chatContentEntity != null) {
					if (chatContentEntity.getQuestion() != null
							&& chatContentEntity.getAnswers() != null) {
						WendaEntity wendaEntity = new WendaEntity();
						wendaEntity.setQuestion(chatContentEntity.getQuestion());
						wendaEntity.setAnswers(chatContentEntity.getAnswers());
						if (viewHolder.questionAndAnswerView != null) {
							viewHolder.questionAndAnswerView.setListener(wendaListener);
							viewHolder.questionAndAnswerView.setWendaEntity(wendaEntity);
						}
					}
				}
			} else if (entity.getType() == 1) { // 图片消息
				// Prefers the remote small thumbnail; otherwise an existing local file is decoded
				// with down-sampling toward 400 by 400. An OutOfMemoryError from either load is
				// caught and logged so the list keeps drawing. A tap sends the whole raw payload
				// to the photo browser.
				final ChatContentEntity contentEntity = JsonParser
						.deserializeByJson(entity.getMsg(),
								ChatContentEntity.class);
				if (viewHolder.chatting_content_mask_iv == null) {
					Trace.d("chatting_content_mask_iv is null type:"
							+ entity.getType());
				} else {
					try {
						if (contentEntity.getSmall() != null) {
							ImageLoaderSync.getInstance().displayImage(
									contentEntity.getSmall(),
									viewHolder.chatting_content_mask_iv,
									CityLoveApplication.getGlobalImgOptions());
						} else if (contentEntity.getLocalPhotoPath() != null
								&& FileUtil.isFileExist(contentEntity
										.getLocalPhotoPath())) {
							viewHolder.chatting_content_mask_iv
									.setImageDrawable(ImageUtil
											.createDrawableOfSampleSize(
													contentEntity
															.getLocalPhotoPath(),
													400, 400));
						}
					} catch (OutOfMemoryError error) {
						error.printStackTrace();
					}

				}
				viewHolder.chatting_content_mask_iv
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								browsePhotoListener.onBrowseChatPhoto(entity
										.getMsg());
							}
						});
			} else if (entity.getType() == 7) { // 礼物消息显示
				// Fills image, name, diamond price and charm. Charm gets a "+" prefix, so a charm
				// of 10 becomes "+10" inside an HTML-formatted resource string. Each view is
				// null-checked before use.
				Trace.d("gift msg:" + entity.getMsg());
				ChatGiftEntity giftEntity = JsonParser.deserializeByJson(
						entity.getMsg(), ChatGiftEntity.class);
				if (viewHolder.giftImg != null) {
					ImageLoaderSync.getInstance().displayImage(
							giftEntity.getImg(), viewHolder.giftImg,
							CityLoveApplication.getGlobalImgOptions());
				}
				if (viewHolder.giftNameTv != null) {
					viewHolder.giftNameTv.setText(giftEntity.getName());
				}

				if (viewHolder.diamondTv != null) {
					viewHolder.diamondTv.setText(Utils.trans(R.string.chat_gift_diamond_str, giftEntity.getDiamond()));
				}
				if (viewHolder.chameTv != null) {
					viewHolder.chameTv.setText(Html.fromHtml(Utils.trans(R.string.chat_gift_cham_str, "+" + giftEntity.getCharm())));
				}
			} else if (entity.getType() == 6) { // 网页消息
				// The card's JSON uses the keys img, title, url and memo, read with optString, so
				// missing keys become empty strings. The memo line is hidden when empty, and a tap
				// passes the built AdEntity to the listener. Malformed JSON is logged and the row
				// is left unfilled.
				Trace.d("msg:" + entity.getMsg());
				try {
					final JSONObject jsonObj = new JSONObject(entity.getMsg());
					final AdEntity adEntity = new AdEntity();
					adEntity.setImg(jsonObj.optString("img"));
					adEntity.setTitle(jsonObj.optString("title"));
					adEntity.setUrl(jsonObj.optString("url"));
					adEntity.setMemo(jsonObj.optString("memo"));
					if (viewHolder.webLayout != null) {
						viewHolder.webLayout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								listener.onOpenWebUrl(adEntity);
							}
						});
						if (adEntity.getMemo() != null && adEntity.getMemo().length() > 0) {
							viewHolder.webMemoTv.setVisibility(View.VISIBLE);
							viewHolder.webMemoTv.setText(adEntity.getMemo());
						} else {
							viewHolder.webMemoTv.setVisibility(View.GONE);
						}
						viewHolder.webTitleTv.setText(adEntity.getTitle());
						ImageLoaderSync
								.getInstance()
								.displayImage(
										adEntity.getImg(),
										viewHolder.webViewImg,
										CityLoveApplication
												.getGlobalImgOptions());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (entity.getType() == 3) { // 音频消息
				// The unread dot on incoming voice messages is tagged with the message id so
				// onStartPlayImgAnimation can hide it; it is visible while readState is 0.
				if (entities.get(position).isComMsg() && viewHolder.chatAudioImg != null ) {
					viewHolder.chatAudioImg.setTag(entities.get(position)
							.getLid() + VOICE_POINT_SINAL);
					if (entities.get(position).getReadState() == 0) {
						viewHolder.chatAudioImg.setVisibility(View.VISIBLE);
					} else {
						viewHolder.chatAudioImg.setVisibility(View.GONE);
					}
				}
				final ChatContentEntity contentEntity = JsonParser
						.deserializeByJson(entity.getMsg(),
								ChatContentEntity.class);
				if (contentEntity != null) {
					// The speaker icon is tagged with the audio file name. Because the icon view
					// may have been recycled from another row, temp_play_state decides on every
					// bind whether the frame animation should be running.
					String fileName = getFileName(contentEntity);
					if (viewHolder.audioPlayImg != null) {
						viewHolder.audioPlayImg.setTag(fileName + VOICE_SINGAL);
						if (entity.getTemp_play_state() == 1) {
							startPlayAudioAnima(viewHolder.audioPlayImg,
									entity.isComMsg());
						} else {
							stopPlayAudioAnim(viewHolder.audioPlayImg,
									entity.isComMsg());
						}
					}
				}

				if (contentEntity != null && contentEntity.getTime() != null) {
					// The duration in seconds comes from the payload as a string; 12 is shown as
					// 12s". A tap passes the whole list and this entity to the audio manager.
					int time = Integer.parseInt(contentEntity.getTime());
					if (viewHolder.audioTimeTv != null) {
						viewHolder.audioTimeTv.setText(time + "s\"");
					}
					if (viewHolder.chatting_audio_layout != null) {
						viewHolder.chatting_audio_layout
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										ChatMsgAudioManager
												.getInstance()
												.initAudioData(
														entities,
														entities.get(position));
									}
								});

						// Bubble width is 120 plus 4 per second, capped at screen width minus 200.
						// For example, 10 s gives 160 and 60 s gives 360, but on a 480-wide screen
						// the cap lowers 360 to 280.
						int width = time * 4 + 120;
						if (width > MobileConfig.getMobileConfig(context)
								.getWidth() - 200) {
							width = MobileConfig.getMobileConfig(context)
									.getWidth() - 200;
						}
						RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) (viewHolder.chatting_audio_layout
								.getLayoutParams());
						lp.width = width;
						lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
						viewHolder.chatting_audio_layout.setLayoutParams(lp);
					}
				}
			} else if (entity.getType() == 4) { // 视频消息
				// The play button and progress ring are tagged with the video file name so
				// playServerVideoUrl can find them; on each bind the ring is hidden and reset to
				// 0.
				final ChatContentEntity contentEntity = JsonParser
						.deserializeByJson(entity.getMsg(),
								ChatContentEntity.class);

				if (viewHolder.playRecrodBtn != null) {
					viewHolder.playRecrodBtn.setVisibility(View.VISIBLE);
					viewHolder.playRecrodBtn.setTag(getVideoFileName(contentEntity)
							+ VIDEO_PLAY_STATE_SIGNAL);
				} else {
					Trace.d("playrecordbtn is null");
				}
				if (viewHolder.downProgressTv != null) {
					viewHolder.downProgressTv.setVisibility(View.GONE);
					viewHolder.downProgressTv.setProgress(0);
					viewHolder.downProgressTv.setTag(getVideoFileName(contentEntity)
							+ VIDEO_PROGRESS_SIGNAL);
				} else {
					Trace.d("down progress is null");
				}

				// Three cases. If neither the recorded file nor a downloaded copy under VIDEO_PATH
				// exists, the network thumbnail is shown. If the recorded file exists, its local
				// thumbnail is used when present, else the network thumbnail when given. If only a
				// downloaded copy exists, the network thumbnail is shown.
				if (!FileUtil.isFileExist(contentEntity.getLocalVideoUrl())
						&& !FileUtil.isFileExist(FileUtil.VIDEO_PATH + getVideoFileName(contentEntity))) {
					//显示网络视频
					ImageLoaderSync.getInstance().displayImage(
							contentEntity.getThumb(),
							viewHolder.videoThumbImg,
							CityLoveApplication.getGlobalImgOptions());
				} else if (FileUtil.isFileExist(contentEntity
						.getLocalVideoUrl())) { // 根据聊天内容中的本地路径显示视频分页面
					Trace.d("show native video url");
					if (FileUtil.isFileExist(contentEntity
							.getLocalThumbPath())) {
						Trace.d("show native video thumb");
						viewHolder.videoThumbImg
								.setImageDrawable(ImageUtil
										.createDrawable(contentEntity
												.getLocalThumbPath()));
					} else {
						if (contentEntity.getThumb() != null) {
							ImageLoaderSync.getInstance().displayImage(
									contentEntity.getThumb(),
									viewHolder.videoThumbImg,
									CityLoveApplication
											.getGlobalImgOptions());
						}
						Trace.d("no native video thumb");
					}
				
				} else { // 从网络上下载视频缩率图
					Trace.d("show native video thum");
					ImageLoaderSync.getInstance().displayImage(
							contentEntity.getThumb(),
							viewHolder.videoThumbImg,
							CityLoveApplication.getGlobalImgOptions());
				}

				// The click mirrors those cases. With no local copy it downloads and then plays,
				// if a URL exists. Otherwise the recorded file is played first, else the
				// downloaded copy under VIDEO_PATH.
				viewHolder.videoThumbImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {										
						Trace.d("viewholder video onclick path:" + contentEntity.getLocalVideoUrl() + " server path:" + FileUtil.VIDEO_PATH + getVideoFileName(contentEntity));
						if (!FileUtil.isFileExist(contentEntity
								.getLocalVideoUrl())
								&& !FileUtil.isFileExist(FileUtil.VIDEO_PATH + getVideoFileName(contentEntity))) { // 播放的是网络视频
							if (contentEntity.getUrl() != null) {
								playServerVideoUrl(contentEntity);
							} else {
								Utils.showMessage("不存在你播放的视频");
							}
						} else if (FileUtil.isFileExist(contentEntity
								.getLocalVideoUrl())) { // 播放的是本地视频
							playVideoListener.playVideo(contentEntity
									.getLocalVideoUrl());
						} else {
							playVideoListener.playVideo(FileUtil.VIDEO_PATH + getVideoFileName(contentEntity));
						}
					}
				});

			} else if (entity.getType() == 2) { // 地图消息
				// The address is shown and the static map image is loaded from getMapUrl. A tap
				// passes longitude, latitude and address in the order ShowMapListener declares.
				final ChatContentEntity contentEntity = JsonParser
						.deserializeByJson(entity.getMsg(),
								ChatContentEntity.class);
				if (viewHolder.locationAdressTV != null) {
					viewHolder.locationAdressTV.setText(contentEntity.getAddress());
				}
				if (viewHolder.localtionImg != null) {
					Trace.d("viewholder.locationImg is not null");
					ImageLoader.getInstance().displayImage(
							getMapUrl(contentEntity.getLat(),
									contentEntity.getLon()),
							viewHolder.localtionImg,
							CityLoveApplication.getGlobalImgOptions());
					viewHolder.localtionImg.setVisibility(View.VISIBLE);
				} else {
					Trace.d("map chat content is null");
				}
				if (viewHolder.chattingLocationLayout != null) {
					viewHolder.chattingLocationLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mapListener.onShowMap(contentEntity.getLon(),
									contentEntity.getLat(),
									contentEntity.getAddress());
						}
					});
				}
			}
			/******************************* 文本消息、图片消息、音频消息、消息显示数据(本地)结束 **********************************/

			/******************************* 设置TextView的Tag以便于后期发送状态的变化从而更新发送状态**********************************/
			if (entity.getLid() != null && !entities.get(position).isComMsg()) {
				viewHolder.readStateTv.setTag(entity.getLid() + READ_SIGNAL);
				viewHolder.sendingProgress.setTag(entity.getLid() + PROGRESS_SIGNAL);
				viewHolder.sendFailImg.setTag(entity.getLid() + SEND_FAIL_SIGNAL);
			}
			// Send state 0 shows the failure icon and makes the failure layout ask the listener to
			// resend this entity. State 1 shows the progress spinner. Any other value counts as
			// delivered: readState 0 shows 送达 in the unread colour, else 已读 in the read colour.
			// Each branch sets all three visibilities because the row may be recycled.
			if (!entities.get(position).isComMsg()) {// 显示右边item的发送状态 0：失败、1：正在发送、其他：已送达或已读

				if (entity.getSendState() == 0) {// 发送失败显示感叹号
					viewHolder.sendFailLayout
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									listener.onSendMsgFailAgainSend(entities
											.get(position));
								}
							});

					viewHolder.sendFailImg.setVisibility(View.VISIBLE);
					viewHolder.sendingProgress.setVisibility(View.GONE);
					viewHolder.readStateTv.setVisibility(View.GONE);

				} else if (entity.getSendState() == 1) {// 显示发送中
					viewHolder.sendingProgress.setVisibility(View.VISIBLE);
					viewHolder.sendFailImg.setVisibility(View.GONE);
					viewHolder.readStateTv.setVisibility(View.GONE);

				} else {
					viewHolder.sendFailImg.setVisibility(View.GONE);
					viewHolder.sendingProgress.setVisibility(View.GONE);
					viewHolder.readStateTv.setVisibility(View.VISIBLE);
					if (entity.getReadState() == 0) {
						viewHolder.readStateTv.setText("送达");
						viewHolder.readStateTv.setTextColor(CityLoveApplication.mContext.getResources().getColor(R.color.no_read_font_color));
					} else {
						viewHolder.readStateTv.setText("已读");
						viewHolder.readStateTv.setTextColor(CityLoveApplication.mContext.getResources().getColor(R.color.already_read_font_color));
					}
				}
			}
		}

		return convertView;
	}

	/**
	 * Times are Unix seconds. Both are formatted as yyyy-MM-dd HH:mm:ss: the first 14 characters
	 * hold the date and hour, characters 14 to 16 the minutes. With the same hour and a minute
	 * difference of at most SHOW_TIME_GAP the time is hidden. For example, 10:02 then 10:06 differ
	 * by 4 and are hidden, and 10:00 then 10:06 are shown. 10:58 then 11:01 are shown despite
	 * being 3 minutes apart, because the hours differ.
	 */
	private boolean isShowTime(long currTime, long oldTime) {
		// 同一小时内且相差不超过SHOW_TIME_GAP分钟的消息不显示时间
		if (oldTime == 0 || currTime == 0) {
			return true;
		}
		// Formatting uses the device's default time zone, so the hour boundary follows local time.
		SimpleDateFormat sdfDetail = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String oldTimeStr = sdfDetail.format(new Date(oldTime * 1000L));
		String currTimeStr = sdfDetail.format(new Date(currTime * 1000L));
		String startCurrTimeStr = currTimeStr.substring(0, 14);
		String startOldTimeStr = oldTimeStr.substring(0, 14);
		if (startCurrTimeStr.equals(startOldTimeStr)) {
			String currMinStr = currTimeStr.substring(14, 16);
			String oldMinStr = oldTimeStr.substring(14, 16);
			if (Integer.parseInt(currMinStr) - Integer.parseInt(oldMinStr) <= SHOW_TIME_GAP) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}

	}

	/**
	 * Applies the same send-state mapping as getView to a row already on screen, without rebinding
	 * the list. The views are found by message-id tags; if the failure icon is not found, because
	 * the row is off screen or the id is null, it only logs.
	 */
	public void updateMsgSendState(DBChatMsgEntity dbChatMsgEntity) { // 更新数据
		ImageView sendFailImg = null;
		ProgressBar sendingProgress = null;
		TextView readStateTv = null;
		
		if (dbChatMsgEntity.getLid() != null) {
			sendFailImg = (ImageView) listView
					.findViewWithTag(dbChatMsgEntity.getLid() + SEND_FAIL_SIGNAL);
			sendingProgress = (ProgressBar) listView
					.findViewWithTag(dbChatMsgEntity.getLid() + PROGRESS_SIGNAL);
			readStateTv = (TextView) listView
					.findViewWithTag(dbChatMsgEntity.getLid() + READ_SIGNAL);
		}
		
		if (sendFailImg == null) {
			Trace.d("sendfail img is null");
		} else {

			if (sendingProgress == null) {
				Trace.d("sending progress is null");
			}

			if (readStateTv == null) {
				Trace.d("read state is null");
			}

			if (!dbChatMsgEntity.isComMsg()) {// 显示右边item的发送状态 0：失败、1：正在发送、其他：已送达或已读
				if (dbChatMsgEntity.getSendState() == 0) {// 发送失败显示感叹号
					sendFailImg.setVisibility(View.VISIBLE);
					sendingProgress.setVisibility(View.GONE);
					readStateTv.setVisibility(View.GONE);

				} else if (dbChatMsgEntity.getSendState() == 1) {// 显示发送中
					sendFailImg.setVisibility(View.GONE);
					sendingProgress.setVisibility(View.VISIBLE);
					readStateTv.setVisibility(View.GONE);
				} else {
					sendFailImg.setVisibility(View.GONE);
					sendingProgress.setVisibility(View.GONE);
					readStateTv.setVisibility(View.VISIBLE);
					if (dbChatMsgEntity.getReadState() == 0) {
						readStateTv.setText("送达");
						readStateTv.setTextColor(CityLoveApplication.mContext.getResources().getColor(R.color.no_read_font_color));

					} else {
						readStateTv.setText("已读");
						readStateTv.setTextColor(CityLoveApplication.mContext.getResources().getColor(R.color.already_read_font_color));
					}

				}
			}
		}
	}

	/**
	 * Marks the entity as playing so later binds keep the animation. For an incoming message it
	 * also hides the unread dot, stores the read state through MsgDetailDBManager and sets
	 * readState to 1 in memory. Then it finds the speaker icon by audio file name and starts its
	 * animation; off-screen rows give null lookups and only the entity changes.
	 */
	@Override
	public void onStartPlayImgAnimation(DBChatMsgEntity chatMsgEntity) {
		if (listView != null && chatMsgEntity != null) {
			chatMsgEntity.setTemp_play_state(1);
			if (chatMsgEntity.isComMsg()) {
				ImageView tipImg = ((ImageView) listView.findViewWithTag(chatMsgEntity.getLid() + VOICE_POINT_SINAL));
				if (tipImg != null) {
					tipImg.setVisibility(View.GONE);
				}
				MsgDetailDBManager.getInstance().updateReadState(chatMsgEntity.getLid());
				chatMsgEntity.setReadState(1);
			}
			ImageView playImg = (ImageView) listView.findViewWithTag(getFileName(JsonParser.deserializeByJson(chatMsgEntity.getMsg(), ChatContentEntity.class))  + VOICE_SINGAL);
			startPlayAudioAnima(playImg, chatMsgEntity.isComMsg());
		} else {
			if (listView == null) {
				Trace.d("listview is null");
			}
			if (chatMsgEntity == null) {
				Trace.d("chatmsgEntity is null");
			}
		}
	}

	@Override
	public void onStopPlayImgAnimation(DBChatMsgEntity chatMsgEntity) {
		if (listView != null && chatMsgEntity != null) {
			// Clears the playing flag so later binds show the still icon, then resets the visible
			// icon if it is found.
			chatMsgEntity.setTemp_play_state(0);
			ImageView playImg = (ImageView) listView.findViewWithTag(getFileName(JsonParser.deserializeByJson(chatMsgEntity.getMsg(), ChatContentEntity.class)) + VOICE_SINGAL);
			stopPlayAudioAnim(playImg, chatMsgEntity.isComMsg());
		} else {
			if (listView == null) {
				Trace.d("listview is null");
			}
			if (chatMsgEntity == null) {
				Trace.d("chatmsgEntity is null");
			}
		}
	}

	/**
	 * Returns the last path segment of the remote URL, or of the local recording path when there
	 * is no remote one; for example voice/abc.amr gives abc.amr. A null entity yields an empty
	 * string.
	 */
	private String getFileName(ChatContentEntity entity) {
		String fileName = "";
		if (entity == null) {
			return fileName;
		}
		String url = null;
		if (entity.getUrl() != null) {
			url = entity.getUrl();
		} else if (entity.getLocalRecordUrl() != null) {
			url = entity.getLocalRecordUrl();
		}
		fileName = url.substring(url.lastIndexOf("/") + 1);
		return fileName;
	}

	/**
	 * Same derivation for video: remote URL first, then the local video path. It returns an empty
	 * string, after logging, when the entity or both paths are null.
	 */
	private String getVideoFileName(ChatContentEntity entity) {
		String fileName = "";
		if (entity == null) {
			return fileName;
		}
		String url = null;
		if (entity.getUrl() != null) {
			url = entity.getUrl();
		} else if (entity.getLocalVideoUrl() != null) {
			url = entity.getLocalVideoUrl();
		}
		if (url == null) {
			Trace.d("url is null url:" + entity.getUrl() + " localurl:" + entity.getLocalVideoUrl());
		} else {
			Trace.d("filename:" + url
				.substring(url.lastIndexOf("/") + 1));
			fileName = url
				.substring(url.lastIndexOf("/") + 1);
		}
		return fileName;
	}

	/**
	 * Sets a direction-specific animation drawable as background and starts it; stopPlayAudioAnim
	 * ends it by swapping in a still frame drawable for the same direction.
	 */
	private void startPlayAudioAnima(ImageView img, boolean isComing) {
		if (img != null) {
			img.setBackgroundResource(isComing ? R.drawable.audio_play_left
					: R.drawable.audio_play_right);
			AnimationDrawable frameAnimation = (AnimationDrawable) img
					.getBackground();
			frameAnimation.start();
		}
	}

	private void stopPlayAudioAnim(ImageView img, boolean isComing) {
		if (img != null) {
			img.setBackgroundResource(isComing ? R.drawable.audio_play_left_00
					: R.drawable.audio_play_right_00);
		}
	}

	/**
	 * Caches the child views of one row. Fields stay null when the inflated layout lacks them, and
	 * getView relies on those nulls to tell which layout a recycled row came from.
	 */
	class ViewHolder
	{
		boolean isComMsg = true;
		ImageView playRecrodBtn;
		RoundImageView videoThumbImg;
		TextView chameTv;
		ImageView giftImg;
		TextView tvContent;
		TextView answerTv;
		QuestionAndAnswerView questionAndAnswerView;
		TextView tvSendTime;
		TextView attentPromptTv;
		
		TextView diamondTv;
		TextView giftNameTv;
		ProgressBar sendingProgress;
		ProgressBar downMapProgress;
		RelativeLayout chattingLocationLayout;
		LinearLayout webLayout;
		ImageView audioPlayImg;
		RelativeLayout chatting_audio_layout;
		RoundImageView chatting_content_mask_iv;
		LinearLayout sendFailLayout;
		RoundProgressBar downProgressTv;
		TextView readStateTv;
		ImageView webViewImg;
		TextView webTitleTv;
		TextView webMemoTv;
		RoundImageView headImg;
		TextView audioTimeTv;
		ImageView sendFailImg;
		ImageView chatAudioImg;
		ImageView localtionImg;
		TextView locationAdressTV;
	}
	/**
	 * Both stopPlay and ondestroy stop the audio manager's current playback.
	 */
	public void stopPlay() {
		ChatMsgAudioManager.getInstance().stopPlayAudio();
	}

	public void ondestroy() {
		ChatMsgAudioManager.getInstance().stopPlayAudio();
	}

	// 视频播放监听器
	public interface PlayVideoListener {
		/**
		 * Receives the full path of the file to play: either the recorded local path or the
		 * downloaded copy under VIDEO_PATH.
		 */
		void playVideo(String videoPath);
	}

	/**
	 * Downloads the remote video to VIDEO_PATH plus its file name, the same path getView and the
	 * click handler test, so after success later taps play the copy directly. While downloading,
	 * the play button is hidden and the progress ring shown. At progress 100 both are restored and
	 * playback starts; a failure only restores them. onCallback is empty because playback is
	 * started from the progress listener.
	 */
	private void playServerVideoUrl(final ChatContentEntity entity) {
		// Ensures the download directory exists before the request writes into it.
		FileUtil.createDir(FileUtil.VIDEO_PATH);
		RequestInformation request = new RequestInformation(entity.getUrl(),
				"GET");
		final ImageView playRecordImg = (ImageView) listView
				.findViewWithTag(getVideoFileName(entity) + VIDEO_PLAY_STATE_SIGNAL);
		final RoundProgressBar downProgress = (RoundProgressBar) listView
				.findViewWithTag(getVideoFileName(entity) + VIDEO_PROGRESS_SIGNAL);

		if (playRecordImg != null) {
			playRecordImg.setVisibility(View.GONE);
		}
		if (downProgress != null) {
			downProgress.setVisibility(View.VISIBLE);
		}
		request.setProgressChangeListener(new IProgressListener() {

			@Override
			public void progressChanged(int status, int progress,
					String operationName) {
				if (progress == 100) {
					if (playRecordImg != null) {
						playRecordImg.setVisibility(View.VISIBLE);
					}
					if (downProgress != null) {
						downProgress.setVisibility(View.GONE);
					}
					playVideoListener.playVideo(FileUtil.VIDEO_PATH + getVideoFileName(entity));
				} else {
					if (downProgress != null) {
						downProgress.setProgress(progress);
					}
				}

			}
		});
		request.setCallback(new PathCallback() {

			@Override
			public void onFailure(AppException error) {
				if (playRecordImg != null) {
					playRecordImg.setVisibility(View.VISIBLE);
				}
				if (downProgress != null) {
					downProgress.setVisibility(View.GONE);
				}
			}

			@Override
			public void onCallback(String path) {

			}
		}.setFilePath(FileUtil.VIDEO_PATH + getVideoFileName(entity)));

		request.execute();
	}

	/**
	 * Arguments arrive as longitude, latitude, address.
	 */
	public interface ShowMapListener {
		void onShowMap(String lon, String lat, String address);
	}

	/**
	 * Builds a lat_lon key, for example 31.2 and 121.5 give 31.2_121.5; an empty string if either
	 * part is null.
	 */
	private String getStaticMapImgName(String lat, String lon) {
		String imgName = "";
		if (lat != null && lon != null) {
			imgName = lat + "_" + lon;
		}
		return imgName;
	}

	/**
	 * Downloads the static map image for the given coordinates into the image folder under
	 * fileName and logs progress. The callback passes its content to Utils.showMessage, and
	 * failures are ignored.
	 */
	private void loadMapBitmap(String lat, String lon, String fileName) {
		RequestInformation request = new RequestInformation(
				getMapUrl(lat, lon), "GET");
		Trace.d("url:" + getMapUrl(lat, lon));
		request.setProgressChangeListener(new IProgressListener() {

			@Override
			public void progressChanged(int status, int progress,
					String operationName) {
				Trace.d("progress:" + progress);
			}
		});

		request.setCallback(new PathCallback() {
			@Override
			public void onFailure(AppException error) {
			}

			@Override
			public void onCallback(String content) {
				Utils.showMessage(content);
				Trace.d("callback:" + content);
			}
		}.setFilePath(FileUtil.getImageFolder() + fileName));

		request.execute();
	}

	/**
	 * Builds a static map request whose center and marker are both given as lon,lat at zoom 11.
	 * The size is 180 by 120 scaled by screen density; multiplication binds before concatenation,
	 * so a density of 2.0 yields width=360.0 and height=240.0, written as floats.
	 */
	private String getMapUrl(String lat, String lon) {
		String path = "http://api.map.baidu.com/staticimage?center="
				+ lon
				+ ","
				+ lat
				+ "&zoom=11"
				+ "&width="
				+ 180.0F
				* MobileConfig.getMobileConfig(context).getDensity()
				+ "&height="
				+ 120.0F
				* MobileConfig.getMobileConfig(context).getDensity()
				+ "&markers=" + lon + "," + lat;
		Trace.d("map path:" + path);
		return path;
	}
}
