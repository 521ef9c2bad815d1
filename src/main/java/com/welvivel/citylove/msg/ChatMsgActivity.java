/*
 * Runs a one-to-one chat screen around one list, entities, which the adapter displays and which
 * every path changes before calling notifyDataSetChanged. An outgoing message is first written to
 * the local database and appended with a lid equal to its send time in milliseconds. Text,
 * position, gift and question/answer payloads then go straight to the socket, while voice, photo
 * and video first upload a file and send only once the server returns URLs. Incoming messages and
 * receipts arrive through ChatMsgReceiver and are matched to rows by lid. initializeViews and
 * initializeData rely on the mid and conversation resolved in setContentView, and return early if
 * it already called finish.
 */
package com.welvivel.citylove.msg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gauss.recorder.SpeexRecorder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.lib.net.itf.IRequestListener;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageUtil;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.LoadAddress;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.baidumap.BaiduActivity;
import com.welvivel.citylove.camera.ui.record.VideoPlayerActivity;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.msg.adapter.ChatMsgAdapter;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.listener.BrowsePhotoListener;
import com.welvivel.citylove.msg.listener.EmotionMenuListener;
import com.welvivel.citylove.msg.listener.SendMsgAndLookUserInfoListener;
import com.welvivel.citylove.msg.listener.UpdateChatMsgListener;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.msg.socket.entity.SocketReadEntity;
import com.welvivel.citylove.userinfo.GiftActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.entity.GiftEntity;
import com.welvivel.citylove.userinfo.wenda.QuestionAndAnswerView;
import com.welvivel.citylove.web.AdEntity;
import com.welvivel.citylove.web.AdWebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 私聊界面：与一位用户的消息列表和输入栏（文字、表情、语音、图片、视频、位置、礼物、问答）。
 * <p>
 * 入口 startChatMsgActivity(context, mid, 会话)；通知栏也以 INTENT_MSG_ID_KEY / INTENT_FRIEND_USERINFO_KEY
 * 打开它。消息先存本地库(MsgDetailDBManager)并显示，在线时经 socket 以 priv 消息发出；服务器带回 lid
 * 的回执由 DealSocketMsg 改为已送达，并以 update.chatmsg 广播通知这里。对方的新消息也经该广播到达，
 * 显示后回一个 read 消息。标题右侧打开 ChatDetailActivity（聊天详情），返回时按其 isSetBg / isCleanMsg
 * 更新背景或清空列表。
 */
public class ChatMsgActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		View.OnClickListener, EmotionMenuListener, EmtionMenuFragment.SendMsgListener,
		SendMsgAndLookUserInfoListener, BrowsePhotoListener, ChatMsgAdapter.PlayVideoListener,
		ChatMsgAdapter.ShowMapListener, QuestionAndAnswerView.WendaListener, UpdateChatMsgListener,
		SpeexRecorder.VolumeListener, AbsListView.OnScrollListener {

	public static final String INTENT_MSG_ID_KEY = "INTENT_MSG_ID_KEY";
	public static final String INTENT_FRIEND_USERINFO_KEY = "INTENT_FRIEND_USERINFO_KEY";

	/**
	 * Request codes for the three capture or pick intents. onActivityResult switches on them, so
	 * they must stay distinct.
	 */
	private static final int START_CAMERA_REQUESTCODE = 4020;
	private static final int START_ALBUM_REQUESTCODE = 4021;
	private static final int START_VIDEO_REQUESTCODE = 4022;

	private static final int TIMER_INCREASE_TASK = 0;
	/** 语音最长60秒 */
	private static final int MAX_VOICE_TIME = 60;
	/**
	 * Must be identical in the Content-Type header and in the body MultipartFileListener writes,
	 * or the server cannot split the parts.
	 */
	private static final String BOUNDARY = "7d4a6d158c9";

	private String mid;
	/**
	 * Derived from mid by Utils.getFriendUid, not taken from the conversation entity.
	 */
	private String friendUid;
	private String myUid;
	/**
	 * Conversation row for this chat. updateConversation rewrites it on each send and broadcasts
	 * it to refresh the list screen.
	 */
	private DBChatLstEntity chatLstEntity;

	private TitleNavView titleNavView;
	private ListView chatMsgLst;
	private ImageView chatBgImg;
	private EditText contentEt;
	private TextView chatVoiceTv;
	private TextView recordHintTv;
	private TextView sendTv;
	private ImageButton voiceSwitchBtn;
	private View emtionMenuView;
	private EmtionMenuFragment emtionMenuFragment;

	private ChatMsgAdapter adapter;
	/**
	 * Same list the adapter displays (see setEntities), so any change here must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<DBChatMsgEntity> entities = new ArrayList<DBChatMsgEntity>();
	/**
	 * 1 is the newest page. Scrolling to the top increments it to read older pages.
	 */
	private int currPage = 1;
	/**
	 * Set once a page adds nothing older, or after the chat is cleared, to stop further page
	 * loads.
	 */
	private boolean isLoadAll;
	private boolean isVoiceState;

	// 录音
	private SpeexRecorder recorderInstance;
	/**
	 * Recording state. isRecording guards start and stop, and isCancelRecord decides whether the
	 * file is sent or deleted on stop.
	 */
	private String speexVoicePath;
	private long startVoiceT;
	private int recordSecond;
	private boolean isRecording;
	private boolean isCancelRecord;
	private Handler mHandler;
	/**
	 * Per-second tick for the current recording, kept so stop and onDestroy can remove it from
	 * mHandler.
	 */
	private Runnable recordTick;

	/** 拍照时照片的输出文件 */
	private static String cameraFilePath;
	/** 问答：下一次取题的位置 */
	private int questionPos;

	private ChatMsgReceiver chatMsgReceiver;

	/**
	 * 打开与某人的私聊
	 * 
	 * @param context
	 * @param mid
	 *            会话id（Utils.getChatMid）
	 * @param entity
	 *            会话（对方的昵称、头像等）
	 */
	public static void startChatMsgActivity(Context context, String mid, DBChatLstEntity entity) {
		Intent intent = new Intent(context, ChatMsgActivity.class);
		intent.putExtra(INTENT_MSG_ID_KEY, mid);
		intent.putExtra(INTENT_FRIEND_USERINFO_KEY, entity);
		// Starting an activity from a non-Activity context, such as a service or receiver,
		// requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void setContentView() {
		mid = getIntent().getStringExtra(INTENT_MSG_ID_KEY);
		chatLstEntity = (DBChatLstEntity) getIntent().getSerializableExtra(INTENT_FRIEND_USERINFO_KEY);
		// Without a signed-in user or a mid there is no conversation. finish() here makes
		// initializeViews and initializeData return at their isFinishing checks, and no layout is
		// set.
		if (CityLoveApplication.getUserInfo() == null || mid == null) {
			finish();
			return;
		}
		myUid = CityLoveApplication.getUserInfo().getUid();
		friendUid = Utils.getFriendUid(mid);
		if (chatLstEntity == null) {
			// Falls back to the cached conversation row, then to an empty one, so chatLstEntity is
			// never null after this point.
			chatLstEntity = DBChatLstManager.getInstance().getCacheEntity(mid, myUid);
		}
		if (chatLstEntity == null) {
			chatLstEntity = new DBChatLstEntity();
		}
		chatLstEntity.setMid(mid);
		// myUid must be numeric text, or parseInt throws here; the same parse is repeated in every
		// send path.
		chatLstEntity.setOwnerUid(Integer.parseInt(myUid));
		setContentView(R.layout.activity_chat_msg);
	}

	@Override
	protected void initializeViews() {
		if (isFinishing()) {
			return;
		}
		titleNavView = new TitleNavView(findViewById(R.id.topLayout), chatLstEntity.getNickname(), this, true, false);
		titleNavView.setRightBtnText(getString(R.string.social_chat_detail));

		chatBgImg = (ImageView) findViewById(R.id.chatBgImg);
		chatMsgLst = (ListView) findViewById(R.id.chatMsgLst);
		chatMsgLst.setOnScrollListener(this);
		// Touching the list closes the emoticon and tool panels. Returning false lets the list
		// still scroll and handle taps.
		chatMsgLst.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setMenuGone();
				}
				return false;
			}
		});
		contentEt = (EditText) findViewById(R.id.editContent);
		contentEt.setOnClickListener(this);
		contentEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send is enabled only when the trimmed text is non-empty. Clearing the box after
				// sending disables it again.
				sendTv.setEnabled(s.toString().trim().length() > 0);
			}
		});
		chatVoiceTv = (TextView) findViewById(R.id.chatVoiceTv);
		chatVoiceTv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onVoiceTouch(v, event);
			}
		});
		recordHintTv = (TextView) findViewById(R.id.recordHintTv);
		sendTv = (TextView) findViewById(R.id.send);
		sendTv.setOnClickListener(this);
		sendTv.setEnabled(false);
		voiceSwitchBtn = (ImageButton) findViewById(R.id.voiceSwitchBtn);
		voiceSwitchBtn.setOnClickListener(this);
		findViewById(R.id.face_menu).setOnClickListener(this);
		findViewById(R.id.toolMenuBtn).setOnClickListener(this);

		// 表情和菜单
		emtionMenuView = findViewById(R.id.faceMenu);
		emtionMenuFragment = new EmtionMenuFragment();
		emtionMenuFragment.setListener(this);
		emtionMenuFragment.setSendMsgListener(this);
		// commitAllowingStateLoss lets the panel fragment be attached even if state was already
		// saved, accepting that it may be lost on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.faceMenu, emtionMenuFragment)
				.commitAllowingStateLoss();

		adapter = new ChatMsgAdapter(this, chatMsgLst);
		// Hands the adapter the same entities list plus the friend's avatar used for incoming
		// rows.
		adapter.setEntities(entities, chatLstEntity.getFace());
		adapter.setListener(this, this, this, this, this);
		chatMsgLst.setAdapter(adapter);
		setChatBg();
	}

	@Override
	protected void initializeData() {
		if (isFinishing()) {
			return;
		}
		// Created on the thread running initializeData. recordTick posts to it, so ticks and UI
		// updates run on that same thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIMER_INCREASE_TASK:
					// A tick queued just before the recording stopped arrives with isRecording
					// false and is ignored.
					if (isRecording) {
						// For example, the third tick while the finger is outside shows the cancel
						// prompt followed by "3s".
						recordHintTv.setText((isCancelRecord ? getString(R.string.chat_audio_send_cancel)
								: getString(R.string.chat_audio_send)) + "\n" + msg.arg1 + "s\"");
					}
					break;
				default:
					break;
				}
			}
		};
		chatMsgReceiver = new ChatMsgReceiver();
		IntentFilter filter = new IntentFilter();
		// Covers message and receipt updates, read state, server error prompts, and gifts sent
		// from GiftActivity.
		filter.addAction("com.welvivel.citylove.update.chatmsg");
		filter.addAction("com.welvivel.citylove.update.read_state");
		filter.addAction("com.welvivel.citylove.msg.prompt");
		filter.addAction("com.welvivel.citylove_update_send_gift_state");
		registerReceiver(chatMsgReceiver, filter);

		// Local messages are shown first, then the friend is told they have been read.
		loadChatMsg();
		sendReadState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mid == null) {
			return;
		}
		// Marks this conversation as the one on screen while resumed.
		CityLoveApplication.currChatMid = mid;
		// 聊天详情里设置了背景或清空了消息
		if (ChatDetailActivity.isSetBg) {
			ChatDetailActivity.isSetBg = false;
			setChatBg();
		}
		if (ChatDetailActivity.isCleanMsg) {
			ChatDetailActivity.isCleanMsg = false;
			entities.clear();
			currPage = 1;
			// After a clear, isLoadAll stops scrolling to the top from reloading messages that are
			// no longer there.
			isLoadAll = true;
			adapter.notifyDataSetChanged();
		}
		clearNewMsgTotal();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared only if it still names this chat, so a chat opened on top that has already set
		// its own mid is not undone.
		if (mid != null && mid.equals(CityLoveApplication.currChatMid)) {
			CityLoveApplication.currChatMid = null;
		}
		// Leaving mid-recording counts as a cancel, so the partial file is deleted rather than
		// sent.
		if (isRecording) {
			isCancelRecord = true;
			stopVoiceRecord();
		}
		if (adapter != null) {
			adapter.stopPlay();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when setContentView finished early, because the receiver is only registered in
		// initializeData.
		if (chatMsgReceiver != null) {
			unregisterReceiver(chatMsgReceiver);
		}
		if (adapter != null) {
			adapter.ondestroy();
		}
		if (mHandler != null && recordTick != null) {
			// Stops any pending tick from running after the activity is gone.
			mHandler.removeCallbacks(recordTick);
		}
		ChatRoomManager.getInstance().setPausePlaying(false);
	}

	/************************** 消息列表 **************************/

	/**
	 * 读一页本地消息（最新的一页先读），已读过的按库id去重，旧消息加在前面
	 */
	private void loadChatMsg() {
		// Reads page currPage from the database; page 1 holds the newest messages.
		ArrayList<DBChatMsgEntity> pageLst = MsgDetailDBManager.getInstance().getChatList(mid, currPage);
		int oldCount = entities.size();
		// Smallest positive id already shown. With no entities it stays Integer.MAX_VALUE, so the
		// whole page is taken.
		int minId = Integer.MAX_VALUE;
		for (DBChatMsgEntity e : entities) {
			// Ids of 0 or less are ignored when finding the minimum.
			if (e.getId() > 0 && e.getId() < minId) {
				minId = e.getId();
			}
		}
		ArrayList<DBChatMsgEntity> older = new ArrayList<DBChatMsgEntity>();
		for (DBChatMsgEntity e : pageLst) {
			// Keeps only messages older than everything shown. For example, with ids 41–60 shown
			// and a page of 35–54, only 35–40 are added.
			if (e.getId() < minId) {
				older.add(e);
			}
		}
		// Nothing older means the history is exhausted, so later scrolls to the top stop loading.
		if (older.size() == 0) {
			isLoadAll = true;
		}
		entities.addAll(0, older);
		adapter.notifyDataSetChanged();
		// The first load jumps to the newest message. Later loads select index older.size(), so
		// the row that was on top stays in view: after 20 are prepended, the old first row is at
		// index 20.
		if (oldCount == 0) {
			scrollBottom();
		} else {
			chatMsgLst.setSelection(older.size());
		}
	}

	private void scrollBottom() {
		// Posted so the selection is applied after the list has laid out its new items.
		chatMsgLst.post(new Runnable() {

			@Override
			public void run() {
				if (entities.size() > 0) {
					chatMsgLst.setSelection(entities.size() - 1);
				}
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚到顶部时读更早的消息
		if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && !isLoadAll
				&& entities.size() >= MsgDetailDBManager.CHAT_MSG_PAGE_NUM) {
			currPage++;
			loadChatMsg();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private DBChatMsgEntity findByLid(String lid) {
		// Linear scan by lid; a null lid never matches.
		if (lid == null) {
			return null;
		}
		for (DBChatMsgEntity e : entities) {
			if (lid.equals(e.getLid())) {
				return e;
			}
		}
		return null;
	}

	/** 本会话的未读数清零（总数和会话列表里这一行一起更新） */
	private void clearNewMsgTotal() {
		// Zeroes this conversation's unread count in the database, then broadcasts so totals and
		// the list row refresh.
		DBChatLstManager.getInstance().updateNewMsgTotal(mid, Integer.parseInt(myUid));
		sendBroadcast(new Intent("com.welvivel.citylove.update.chatmsg.total.msg"));
		DBChatLstEntity read = DBChatLstManager.getInstance().getCacheEntity(mid, myUid);
		if (read != null) {
			// 会话行的已读状态跟最后一条消息走，不沿用行里存着的上一次已读
			read.setIs_read(entities.isEmpty() ? 0 : entities.get(entities.size() - 1).getReadState());
			Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
			intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", read);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	/** 告诉对方：他发来的消息已读 */
	private void sendReadState() {
		// friendUid comes from mid and may be null; then no read notice is sent.
		if (friendUid == null) {
			return;
		}
		SocketReadEntity readEntity = new SocketReadEntity();
		readEntity.setType(EnumMsgType.read);
		readEntity.setUid(Integer.parseInt(myUid));
		readEntity.setRecv(Integer.parseInt(friendUid));
		SocketManager.getInstance(this).sendMsg(JsonParser.serializeToJson(readEntity));
	}

	/************************** 广播：新消息、回执、已读 **************************/

	private class ChatMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welvivel.citylove.update.chatmsg".equals(action)) {
				// A missing entity is ignored, since neither a receipt nor a new message can be
				// handled without one.
				DBChatMsgEntity chat = (DBChatMsgEntity) intent.getSerializableExtra("chat_entity");
				if (chat != null) {
					onUpdateChatSendState(chat);
				}
			} else if ("com.welvivel.citylove.update.read_state".equals(action)) {
				onUpdateChatReadState();
			} else if ("com.welvivel.citylove.msg.prompt".equals(action)) {
				onChatErrorMsg(intent.getStringExtra("INTENT_ERROR_MSG_KEY"));
			} else if ("com.welvivel.citylove_update_send_gift_state".equals(action)) {
				GiftEntity gift = (GiftEntity) intent.getSerializableExtra("RECIVER_CHAT_ENTITY");
				if (gift != null) {
					ChatContentEntity content = new ChatContentEntity();
					content.setImg(gift.getPic());
					content.setName(gift.getName());
					content.setDiamond(gift.getDiamond());
					content.setCharm(gift.getCharm());
					// A gift chosen in GiftActivity comes back here and is sent as message type 7
					// with its picture, name, diamond and charm values.
					sendChatMsg(7, content);
				}
			}
		}
	}

	/**
	 * 一条消息有了变化：自己发出的消息收到服务器回执（lid相同），或对方发来的新消息
	 */
	@Override
	public void onUpdateChatSendState(DBChatMsgEntity chat) {
		// A lid already in the list means this is a receipt for one of our messages, or a message
		// already shown.
		DBChatMsgEntity old = findByLid(chat.getLid());
		if (old != null) {
			if (!old.isComMsg()) {
				old.setSendState(MsgDetailDBManager.SEND_SUCC);
				// The server's time replaces the local send time when the receipt carries one.
				if (chat.getAdd_time() != null) {
					old.setAdd_time(chat.getAdd_time());
				}
				adapter.updateMsgSendState(old);
			}
			// Returns for any lid match, so an incoming message already shown is never appended
			// twice.
			return;
		}
		// Only the friend's messages are appended; our own never come in this way, since they were
		// added when sent.
		if (chat.isComMsg()) {
			entities.add(chat);
			adapter.notifyDataSetChanged();
			scrollBottom();
			// Each newly shown incoming message triggers a fresh read notice.
			sendReadState();
		}
	}

	@Override
	public void onChatErrorMsg(String content) {
		if (content != null && content.length() > 0) {
			Utils.showMessage(content);
		}
	}

	/** 对方已读：自己发出并已送达的消息都显示为已读 */
	@Override
	public void onUpdateChatReadState() {
		for (DBChatMsgEntity e : entities) {
			// Messages still sending or failed keep their read state; only delivered ones flip to
			// read.
			if (!e.isComMsg() && e.getSendState() == MsgDetailDBManager.SEND_SUCC) {
				e.setReadState(MsgDetailDBManager.ALREADY_READ);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 重发失败的消息：没有上传成功的语音、图片、视频先重新上传，其余以原lid再发一次
	 */
	@Override
	public void onAgainSendMsg(DBChatMsgEntity entity) {
		// Offline, the row is left unchanged and the user is only told.
		if (!isOnline()) {
			Utils.showMessage(getString(R.string.social_chat_offline));
			return;
		}
		entity.setSendState(MsgDetailDBManager.SEND_ING);
		adapter.updateMsgSendState(entity);
		// Rebuilds the payload from the stored JSON. If it cannot be parsed, an empty payload is
		// used.
		ChatContentEntity content = JsonParser.deserializeByJson(entity.getMsg(), ChatContentEntity.class);
		if (content == null) {
			content = new ChatContentEntity();
		}
		// A missing server URL means the earlier upload never finished, so the file is uploaded
		// again from its local path. Type 1 checks big, while types 3 and 4 check url.
		if (entity.getType() == 3 && content.getUrl() == null) {
			uploadMedia(entity, content, UrlHelper.UPLOAD_CHAT_VOICE + "?recv=" + friendUid + "&time=" + content.getTime(),
					content.getLocalRecordUrl());
		} else if (entity.getType() == 1 && content.getBig() == null) {
			uploadMedia(entity, content, UrlHelper.UPLOAD_PHOTO_MSG + "?recv=" + friendUid, content.getLocalPhotoPath());
		} else if (entity.getType() == 4 && content.getUrl() == null) {
			uploadMedia(entity, content, UrlHelper.UPLOAD_VIDEO_URL + friendUid, content.getLocalVideoUrl());
		} else {
			// Resent with the original lid, so the server's receipt matches the existing row
			// rather than adding a new one.
			sendSocketMsg(entity.getLid(), entity.getType(), content);
		}
	}

	@Override
	public void onSendMsgFailAgainSend(DBChatMsgEntity entity) {
		if (!BtnClickUtils.isFastDoubleClick()) {
			onAgainSendMsg(entity);
		}
	}

	/************************** 发送 **************************/

	private boolean isOnline() {
		// Both flags must be set: connected but not logged in still counts as offline.
		return Utils.isSocketLogin && Utils.isSocketConnected;
	}

	/**
	 * 发一条消息：存库、显示、更新会话列表，在线时经socket发出
	 * 
	 * @param msgType
	 *            0文字 1图片 2位置 3语音 4视频 7礼物 8问题 9回答
	 */
	private DBChatMsgEntity sendChatMsg(int msgType, ChatContentEntity content) {
		// Offline, the message is stored straight away as failed, so the user can resend it later.
		DBChatMsgEntity chatEntity = addLocalMsg(msgType, content, isOnline());
		if (isOnline()) {
			sendSocketMsg(chatEntity.getLid(), msgType, content);
		}
		return chatEntity;
	}

	/**
	 * 本地先存一条自己发出的消息并显示
	 */
	private DBChatMsgEntity addLocalMsg(int msgType, ChatContentEntity content, boolean isSending) {
		// Milliseconds since the epoch as text. It serves as the lid, and divided by 1000 as
		// add_time: "123456789" gives add_time "123456".
		String currTime = System.currentTimeMillis() + "";
		DBChatMsgEntity chatEntity = new DBChatMsgEntity();
		chatEntity.setAdd_time(String.valueOf(Long.parseLong(currTime) / 1000));
		chatEntity.setMsg(JsonParser.serializeToJson(content));
		chatEntity.setSendState(isSending ? MsgDetailDBManager.SEND_ING : MsgDetailDBManager.SEND_FAIL);
		chatEntity.setLid(currTime);
		chatEntity.setSend_uid(myUid);
		chatEntity.setType(msgType);
		chatEntity.setMsg_type(msgType + "");
		// Written to the database before it is shown, so the row survives even if sending never
		// completes.
		MsgDetailDBManager.getInstance().insertChatMsgToDb(chatEntity, mid);
		entities.add(chatEntity);
		adapter.notifyDataSetChanged();
		scrollBottom();
		// The conversation list shows this message as the latest one with the same send state.
		updateConversation(msgType, content, currTime, chatEntity.getSendState());
		return chatEntity;
	}

	/** 会话列表里这个会话的最后一条消息 */
	private void updateConversation(int msgType, ChatContentEntity content, String currTime, int sendState) {
		chatLstEntity.setMid(mid);
		chatLstEntity.setSendUid(Integer.parseInt(myUid));
		chatLstEntity.setOwnerUid(Integer.parseInt(myUid));
		chatLstEntity.setSendState(sendState);
		// Our own message resets the row to unread-by-friend with no new messages for us.
		chatLstEntity.setIs_read(0);
		chatLstEntity.setNewMsgTotal(0);
		chatLstEntity.setLstTime(String.valueOf(Long.parseLong(currTime) / 1000));
		chatLstEntity.setSyncNetTime(String.valueOf(Long.parseLong(currTime) / 1000));
		// Summary text for the list row, built by Utils.getShowConversationMsg from the type and
		// payload.
		chatLstEntity.setMsg(Utils.getShowConversationMsg(msgType, content, false));
		chatLstEntity.setMsgType(msgType);
		DBChatLstManager.getInstance().insertDBLstEntity(chatLstEntity);
		Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
		intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatLstEntity);
		// Limited to this app's package, so only its own receivers get the updated row.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** priv 消息：服务器以同一个lid带回回执 */
	private void sendSocketMsg(String lid, int msgType, ChatContentEntity content) {
		SocketPrivEntity privMsgEntity = new SocketPrivEntity();
		// The lid is what the server echoes back, which lets onUpdateChatSendState find this row.
		privMsgEntity.setLid(lid);
		privMsgEntity.setUid(Integer.parseInt(myUid));
		privMsgEntity.setType(EnumMsgType.priv);
		privMsgEntity.setData(content);
		privMsgEntity.setRecv(Integer.parseInt(friendUid));
		privMsgEntity.setMsg_type(msgType);
		// Sends our nickname along with each message.
		privMsgEntity.setNickname(CityLoveApplication.getUserInfo().getNickname());
		SocketManager.getInstance(this).sendMsg(JsonParser.serializeToJson(privMsgEntity));
	}

	private void sendTextMsg() {
		// The check uses trimmed text, but the untrimmed text is what gets sent.
		String text = contentEt.getText().toString();
		if (text.trim().length() == 0) {
			Utils.showMessage(getString(R.string.social_chat_input_empty));
			return;
		}
		ChatContentEntity content = new ChatContentEntity();
		content.setMsg(text);
		sendChatMsg(0, content);
		// Clearing the box also disables the send button through the TextWatcher.
		contentEt.setText("");
	}

	/**
	 * 语音、图片、视频：先存一条发送中的消息，上传文件拿到地址后再经socket发出
	 */
	private void sendMediaMsg(int msgType, ChatContentEntity content, String uploadUrl, String filePath) {
		// Always starts as sending, even offline; the upload callback checks the connection before
		// the socket send.
		DBChatMsgEntity chatEntity = addLocalMsg(msgType, content, true);
		uploadMedia(chatEntity, content, uploadUrl, filePath);
	}

	private void uploadMedia(final DBChatMsgEntity chatEntity, final ChatContentEntity content,
			String uploadUrl, final String filePath) {
		// A vanished local file fails the message at once, with no request made.
		if (filePath == null || !FileUtil.isFileExist(filePath)) {
			onSendFail(chatEntity);
			Utils.showMessage(getString(R.string.social_chat_file_missing));
			return;
		}
		RequestInformation request = new RequestInformation(uploadUrl, "POST");
		// Tags the request with the message's lid.
		request.lid = chatEntity.getLid();
		request.addHeader("Charset", "UTF-8");
		request.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		// The body is written by MultipartFileListener; no form parameters are added.
		request.setRequestListener(new MultipartFileListener(filePath));
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				JSONObject json = null;
				try {
					json = new JSONObject(callback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Unparsable JSON and a non-200 stat both fail the message. The server's msg is
				// shown only when the body parsed.
				if (json == null || json.optInt("stat") != 200) {
					onSendFail(chatEntity);
					Utils.showMessage(json == null ? Utils.trans(R.string.get_info_fail) : json.optString("msg"));
					return;
				}
				switch (chatEntity.getType()) {
				case 1:
					// Photo replies may give separate small and big URLs; each falls back to a
					// single url field.
					content.setSmall(json.optString("small", json.optString("url")));
					content.setBig(json.optString("big", json.optString("url")));
					content.setWidth(json.optString("width"));
					content.setHeight(json.optString("height"));
					break;
				case 4:
					content.setUrl(json.optString("url"));
					content.setThumb(json.optString("thumb"));
					break;
				default:
					content.setUrl(json.optString("url"));
					break;
				}
				String msg = JsonParser.serializeToJson(content);
				chatEntity.setMsg(msg);
				// Server URLs are saved with the message, so a later resend sees them and skips
				// the upload.
				MsgDetailDBManager.getInstance().updateSyncServerContent(chatEntity.getLid(), msg, mid);
				if (isOnline()) {
					sendSocketMsg(chatEntity.getLid(), chatEntity.getType(), content);
				} else {
					// Going offline during the upload still fails the message, but the saved URLs
					// mean a retry goes straight to the socket.
					onSendFail(chatEntity);
				}
			}

			@Override
			public void onFailure(AppException e) {
				onSendFail(chatEntity);
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	private void onSendFail(DBChatMsgEntity chatEntity) {
		// Database and in-memory state are both set to failed, then the row is redrawn with its
		// resend control.
		MsgDetailDBManager.getInstance().updateSendMsgState(chatEntity.getLid(), mid);
		chatEntity.setSendState(MsgDetailDBManager.SEND_FAIL);
		adapter.updateMsgSendState(chatEntity);
	}

	/**
	 * 把一个文件写成 multipart/form-data 请求体（字段名 uploadedfile，分隔串 BOUNDARY）。
	 * 请求头要带 "Content-Type: multipart/form-data;boundary=" + BOUNDARY。聊天室、约会、相册、资料、注册和人脸照片的上传也用它。
	 */
	public static class MultipartFileListener implements IRequestListener {
		/**
		 * Points at the same boundary string the activity uses, for other uploaders building their
		 * Content-Type header.
		 */
		public static final String BOUNDARY = ChatMsgActivity.BOUNDARY;
		private final String filePath;

		public MultipartFileListener(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public boolean onPrepareParams(OutputStream out) throws AppException {
			DataOutputStream outStream = new DataOutputStream(out);
			// Name after the last '/'. A path with no slash is used whole, because lastIndexOf
			// returns -1.
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			try {
				// Opening delimiter, part headers, then a blank line before the raw file bytes, as
				// multipart/form-data requires.
				outStream.writeBytes("--" + BOUNDARY + "\r\n");
				outStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + fileName
						+ "\"\r\n");
				outStream.writeBytes("\r\n");
				FileInputStream fis = new FileInputStream(new File(filePath));
				try {
					byte[] buffer = new byte[1024];
					int len;
					// Streams the file in 1 KB chunks instead of loading it into memory.
					while ((len = fis.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
				} finally {
					// The file stream is closed even if writing to the request fails.
					fis.close();
				}
				outStream.writeBytes("\r\n");
				// The closing delimiter ends with "--", marking the last part.
				outStream.writeBytes("--" + BOUNDARY + "--\r\n");
				outStream.flush();
			} catch (IOException e) {
				// IOException is rethrown as AppException with the cause kept, so the request
				// reports an upload failure.
				throw new AppException("上传失败: " + e.getMessage(), e);
			}
			return false;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute() {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onBeforeDoingBackground() {
		}

		@Override
		public Object onAfterDoingBackground(Object object) {
			return object;
		}
	}

	/************************** 语音 **************************/

	private boolean onVoiceTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Returning true on down is what makes the view receive the following move and up events.
		case MotionEvent.ACTION_DOWN:
			startVoiceRecord();
			return true;
		case MotionEvent.ACTION_MOVE:
			// 手指移出按钮上方即取消
			boolean cancel = event.getY() < 0;
			// The background changes only when the state flips, not on every move event.
			if (cancel != isCancelRecord) {
				isCancelRecord = cancel;
				chatVoiceTv.setBackgroundResource(cancel ? R.drawable.chat_bar_send_voice_bg_cancel
						: R.drawable.chat_bar_send_voice_bg_press);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture, for example the view losing the touch stream, counts as a user
			// cancel.
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				isCancelRecord = true;
			}
			stopVoiceRecord();
			return true;
		default:
			return false;
		}
	}

	private void startVoiceRecord() {
		// A second touch-down during a recording is ignored.
		if (isRecording) {
			return;
		}
		if (adapter != null) {
			// Stops any message being played back before recording starts.
			adapter.stopPlay();
		}
		FileUtil.createDir(FileUtil.RECORD_PATH);
		// A new file per recording, named by the current millisecond.
		speexVoicePath = FileUtil.RECORD_PATH + System.currentTimeMillis() + ".spx";
		recorderInstance = new SpeexRecorder(speexVoicePath);
		recorderInstance.setVolumeListener(this);
		ChatRoomManager.getInstance().onPuaseRecordPlay();
		// The recorder runs on its own thread. setRecording(false) in stopVoiceRecord is what ends
		// it.
		Thread recordThread = new Thread(recorderInstance);
		recordThread.start();
		recorderInstance.setRecording(true);
		isRecording = true;
		isCancelRecord = false;
		startVoiceT = System.currentTimeMillis();
		recordSecond = 0;
		chatVoiceTv.setBackgroundResource(R.drawable.chat_bar_send_voice_bg_press);
		chatVoiceTv.setText(R.string.chat_audio_send);
		recordHintTv.setText(R.string.chat_audio_send);
		recordHintTv.setVisibility(View.VISIBLE);
		// The first tick fires one second after starting, then again every second, on mHandler.
		recordTick = new Runnable() {

			@Override
			public void run() {
				if (!isRecording) {
					return;
				}
				recordSecond++;
				Message msg = mHandler.obtainMessage(TIMER_INCREASE_TASK, recordSecond, 0);
				mHandler.sendMessage(msg);
				// The 60th tick stops the recording and sends it, as if the finger had been
				// lifted.
				if (recordSecond >= MAX_VOICE_TIME) {
					stopVoiceRecord();
				} else {
					mHandler.postDelayed(this, 1000);
				}
			}
		};
		mHandler.postDelayed(recordTick, 1000);
	}

	private void stopVoiceRecord() {
		// Makes a second stop harmless, for example the finger lifting after the 60-second
		// auto-stop.
		if (!isRecording) {
			return;
		}
		isRecording = false;
		recorderInstance.setRecording(false);
		mHandler.removeCallbacks(recordTick);
		ChatRoomManager.getInstance().onRestartRecordPlay();
		chatVoiceTv.setBackgroundResource(R.drawable.chat_bar_send_voice_bg);
		chatVoiceTv.setText(R.string.chat_press_voice);
		recordHintTv.setVisibility(View.GONE);
		// Duration comes from the clock and is truncated to whole seconds. 0.8 s gives 0 and is
		// rejected as too short; 61.2 s gives 61 and is clamped to 60.
		int time = (int) ((System.currentTimeMillis() - startVoiceT) / 1000);
		if (time > MAX_VOICE_TIME) {
			time = MAX_VOICE_TIME;
		}
		// A cancelled recording is deleted silently; one under a second is deleted with a "too
		// short" message.
		if (isCancelRecord || time < 1) {
			if (!isCancelRecord) {
				Utils.showMessage(getString(R.string.social_chat_voice_short));
			}
			FileUtil.deleteFile(speexVoicePath);
			return;
		}
		ChatContentEntity content = new ChatContentEntity();
		content.setLocalRecordUrl(speexVoicePath);
		content.setTime(time + "");
		// The duration goes both into the payload and into the upload URL.
		sendMediaMsg(3, content, UrlHelper.UPLOAD_CHAT_VOICE + "?recv=" + friendUid + "&time=" + time, speexVoicePath);
	}

	@Override
	public void onRecordVolume(double volume) {
	}

	/************************** 菜单 **************************/

	@Override
	public void onUploadCameraPhoto() {
		setMenuGone();
		try {
			FileUtil.createDir(FileUtil.getImageFolder());
			// The photo is written to this file, which onActivityResult checks first.
			cameraFilePath = FileUtil.getImageFolder() + "chat_" + System.currentTimeMillis() + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
			startActivityForResult(intent, START_CAMERA_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			Utils.showMessage("抱歉,您的手机不能拍照");
		}
	}

	@Override
	public void onUploadNativePhoto() {
		setMenuGone();
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, START_ALBUM_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			Utils.showMessage("抱歉，打开相册失败");
		}
	}

	@Override
	public void onUploadVideo() {
		setMenuGone();
		try {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// EXTRA_DURATION_LIMIT is in seconds, so clips are capped at 10 seconds.
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
			startActivityForResult(intent, START_VIDEO_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			Utils.showMessage("抱歉,您的手机不能录像");
		}
	}

	@Override
	public void onUploadPosition() {
		setMenuGone();
		// Sends whatever position LoadAddress currently holds, as a type 2 message with no upload.
		LoadAddress address = LoadAddress.getInstance();
		ChatContentEntity content = new ChatContentEntity();
		content.setLat(String.valueOf(address.getLatitude()));
		content.setLon(String.valueOf(address.getLongitude()));
		content.setAddress(address.getAddress());
		sendChatMsg(2, content);
	}

	@Override
	public void onSendGift() {
		setMenuGone();
		Intent intent = new Intent(this, GiftActivity.class);
		intent.putExtra(GiftActivity.INTENT_OTHER_UID_KEY, friendUid);
		intent.putExtra(GiftActivity.INTENT_USER_NAME_KEY, chatLstEntity.getNickname());
		intent.putExtra(GiftActivity.INTENT_IS_CHAT_KEY, true);
		startActivity(intent);
	}

	/**
	 * 取一道题发给对方（消息类型8），对方点选答案后回一条回答（类型9）
	 */
	@Override
	public void onSendQuestion() {
		setMenuGone();
		// questionPos picks which question the server returns next.
		RequestInformation request = new RequestInformation(UrlHelper.MSG_WENDA_QUESTION_URL + questionPos, "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				try {
					JSONObject json = new JSONObject(callback);
					if (json.optInt("stat") == 200) {
						questionPos = json.optInt("pos", questionPos + 1);
						ChatContentEntity content = new ChatContentEntity();
						content.setQuestion(json.optString("question"));
						ArrayList<String> answers = new ArrayList<String>();
						JSONArray arr = json.optJSONArray("answers");
						// A missing answers array yields an empty list, and the question is still
						// sent.
						for (int i = 0; arr != null && i < arr.length(); i++) {
							answers.add(arr.optString(i));
						}
						content.setAnswers(answers);
						sendChatMsg(8, content);
					} else {
						Utils.showMessage(json.optString("msg"));
					}
				} catch (JSONException e) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}

			@Override
			public void onFailure(AppException e) {
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	@Override
	public void onAnswer(String question, String answer) {
		ChatContentEntity content = new ChatContentEntity();
		content.setQuestion(question);
		content.setAnswer(answer);
		sendChatMsg(9, content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick sends nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case START_CAMERA_REQUESTCODE:
			// Prefers the file written through EXTRA_OUTPUT; some camera apps return a URI in the
			// result data instead.
			if (cameraFilePath != null && FileUtil.isFileExist(cameraFilePath)) {
				sendPhoto(cameraFilePath);
			} else if (data != null && data.getData() != null) {
				sendPhoto(copyToLocal(data.getData(), ".jpg"));
			}
			break;
		case START_ALBUM_REQUESTCODE:
			if (data != null && data.getData() != null) {
				sendPhoto(copyToLocal(data.getData(), ".jpg"));
			}
			break;
		case START_VIDEO_REQUESTCODE:
			if (data != null && data.getData() != null) {
				String path = copyToLocal(data.getData(), ".mp4");
				// For video, a null path sends nothing and shows no message. Photos go through
				// sendPhoto, which reports the failure.
				if (path != null) {
					ChatContentEntity content = new ChatContentEntity();
					content.setLocalVideoUrl(path);
					sendMediaMsg(4, content, UrlHelper.UPLOAD_VIDEO_URL + friendUid, path);
				}
			}
			break;
		default:
			break;
		}
	}

	private void sendPhoto(String path) {
		if (path == null) {
			Utils.showMessage("获取照片失败");
			return;
		}
		ChatContentEntity content = new ChatContentEntity();
		content.setLocalPhotoPath(path);
		sendMediaMsg(1, content, UrlHelper.UPLOAD_PHOTO_MSG + "?recv=" + friendUid, path);
	}

	/************************** 消息行里的点击 **************************/

	@Override
	public void onLookFriendInfo() {
		UserSpaceActivity.startUserSpaceUI(this, friendUid, chatLstEntity.getNickname());
	}

	@Override
	public void onOpenWebUrl(AdEntity adEntity) {
		// 消息里的网页卡片(广告：图、标题、链接、说明)在广告页打开
		Intent intent = new Intent(this, AdWebViewActivity.class);
		intent.putExtra(AdWebViewActivity.KEY_AD_ENTITY, adEntity);
		startActivity(intent);
	}

	/**
	 * 浏览本会话的所有图片，从点中的那张开始
	 * 
	 * @param msg
	 *            点中的图片消息的内容(json)
	 */
	@Override
	public void onBrowseChatPhoto(String msg) {
		ArrayList<String> photoLst = new ArrayList<String>();
		int pos = 0;
		// JSON payloads of this conversation's photo messages. If none are available, only the
		// tapped one is used.
		ArrayList<String> msgs = MsgDetailDBManager.getInstance().getChatPhotoList(mid);
		if (msgs == null) {
			msgs = new ArrayList<String>();
			msgs.add(msg);
		}
		for (String m : msgs) {
			ChatContentEntity c = JsonParser.deserializeByJson(m, ChatContentEntity.class);
			if (c == null) {
				continue;
			}
			// Prefers the server's big image and falls back to the local file as a file URI.
			// Entries with neither are skipped.
			String url = c.getBig() != null ? c.getBig()
					: (c.getLocalPhotoPath() != null ? Uri.fromFile(new File(c.getLocalPhotoPath())).toString() : null);
			if (url == null) {
				continue;
			}
			// The tapped photo is found by exact JSON equality; if none matches, browsing starts
			// at 0.
			if (m.equals(msg)) {
				pos = photoLst.size();
			}
			photoLst.add(url);
		}
		Intent intent = new Intent(this, ChatPicBrowseActivity.class);
		intent.putExtra(ChatPicBrowseActivity.INTENT_BROWSE_POS_KEY, pos);
		intent.putExtra(ChatPicBrowseActivity.INTENT_BROWSE_LST_KEY, photoLst);
		intent.putExtra(ChatPicBrowseActivity.INTENT_SHOW_TOP_KEY, true);
		startActivity(intent);
	}

	@Override
	public void playVideo(String videoPath) {
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		intent.putExtra("INTENT_PLAY_TYPE_KEY", 0);
		intent.putExtra(VideoPlayerActivity.INTENT_VIDEO_PATH_KEY, videoPath);
		startActivity(intent);
	}

	@Override
	public void onShowMap(String lon, String lat, String address) {
		Intent intent = new Intent(this, BaiduActivity.class);
		intent.putExtra(BaiduActivity.INTENT_ADDRESS_KEY, address);
		intent.putExtra(BaiduActivity.INTENT_LAT_KEY, lat);
		intent.putExtra(BaiduActivity.INTENT_LON_KEY, lon);
		intent.putExtra(BaiduActivity.INTENT_IS_SHOW_RIGHT_KEY, false);
		startActivity(intent);
	}

	/************************** 输入栏 **************************/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			sendTextMsg();
			break;
		case R.id.editContent:
			setMenuGone();
			break;
		case R.id.face_menu:
			// Leaving voice mode first brings the text box back before a panel opens.
			if (isVoiceState) {
				switchVoiceState();
			}
			// Tapping the emoticon button while the emoticon panel is open, and not the tool menu,
			// swaps it for the keyboard; in every other case it hides the keyboard and opens the
			// emoticon panel.
			if (emtionMenuView.getVisibility() == View.VISIBLE && emtionMenuFragment.isEmotionVisible()
					&& !emtionMenuFragment.isToolMenuVisible()) {
				setMenuGone();
				showSoftWare();
			} else {
				softHidden();
				emtionMenuView.setVisibility(View.VISIBLE);
				emtionMenuFragment.showEmtionView();
			}
			break;
		case R.id.toolMenuBtn:
			// Toggles the tool menu, hiding the keyboard when opening it.
			if (emtionMenuView.getVisibility() == View.VISIBLE && emtionMenuFragment.isToolMenuVisible()) {
				setMenuGone();
			} else {
				softHidden();
				emtionMenuView.setVisibility(View.VISIBLE);
				emtionMenuFragment.showMenuView();
			}
			break;
		case R.id.voiceSwitchBtn:
			switchVoiceState();
			break;
		default:
			break;
		}
	}

	/** 文字输入与按住说话之间切换 */
	private void switchVoiceState() {
		isVoiceState = !isVoiceState;
		// Any open panel is closed on each switch.
		setMenuGone();
		if (isVoiceState) {
			softHidden();
			contentEt.setVisibility(View.GONE);
			sendTv.setVisibility(View.GONE);
			chatVoiceTv.setVisibility(View.VISIBLE);
			voiceSwitchBtn.setBackgroundResource(R.drawable.citylove_chat_keyborad);
		} else {
			contentEt.setVisibility(View.VISIBLE);
			sendTv.setVisibility(View.VISIBLE);
			chatVoiceTv.setVisibility(View.GONE);
			voiceSwitchBtn.setBackgroundResource(R.drawable.citylove_chat_sound);
			contentEt.requestFocus();
		}
	}

	@Override
	public void onEmotionDrawableId(int resId) {
		CharSequence emo = EmoticonManager.getInstance(this).getEmo(resId);
		int index = contentEt.getSelectionStart();
		Editable etb = contentEt.getText();
		// Inserts at the cursor. A cursor at the end (index equal to length) or no cursor (-1)
		// appends instead.
		if (index >= 0 && index < etb.length()) {
			etb.insert(index, emo);
		} else {
			contentEt.append(emo);
		}
	}

	private void setMenuGone() {
		// Does nothing when the panel is already hidden.
		if (emtionMenuView != null && emtionMenuView.getVisibility() == View.VISIBLE) {
			emtionMenuView.setVisibility(View.GONE);
			emtionMenuFragment.setMenuGone();
			emtionMenuFragment.setEmotionAnimationGone();
		}
	}

	private void softHidden() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentEt.getWindowToken(), 0);
	}

	private void showSoftWare() {
		contentEt.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(contentEt, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open panel first; only a second Back reaches the default handling and
		// leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && emtionMenuView != null
				&& emtionMenuView.getVisibility() == View.VISIBLE) {
			setMenuGone();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 聊天背景：聊天详情里选的图片，没有时为默认背景 */
	private void setChatBg() {
		// The path is shared through preferences under CHAT_BG_FILE_PATH; a file that no longer
		// exists falls back to no image.
		String path = SharedPreferenceTool.getInstance().getString("CHAT_BG_FILE_PATH", "");
		if (path != null && path.length() > 0 && FileUtil.isFileExist(path)) {
			try {
				chatBgImg.setImageDrawable(ImageUtil.createDrawable(path));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} else {
			chatBgImg.setImageDrawable(null);
		}
	}

	/************************** 标题栏 **************************/

	@Override
	public void onBack() {
		finish();
	}

	/** 聊天详情 */
	@Override
	public void onTopRightEvent() {
		// ChatDetailActivity reports changes through its static isSetBg and isCleanMsg flags,
		// which onResume reads on return.
		Intent intent = new Intent(this, ChatDetailActivity.class);
		intent.putExtra(ChatDetailActivity.INTENT_USER_ID_KEY, friendUid);
		intent.putExtra(ChatDetailActivity.INTENT_USER_NAME_KEY, chatLstEntity.getNickname());
		intent.putExtra(ChatDetailActivity.INTENT_USER_FACE_KEY, chatLstEntity.getFace());
		startActivity(intent);
	}
}
