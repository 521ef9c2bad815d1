/*
 * setContentView finishes the activity when the room number or logged-in user is missing, so
 * initializeViews, initializeData and onResume check isFinishing before touching views. Room state
 * lives in the ChatRoomManager singleton. This screen registers itself as the singleton's listener
 * and reuses cached data when the manager is already in this room. It builds the five tab
 * fragments once, on the first onInitDataComplete, and afterwards only shows or hides them.
 * Outgoing actions either go straight to the socket as serialized group entities, or go to an HTTP
 * endpoint first and act only on stat 200. Voice takes are driven by touch events plus a
 * one-second Handler tick.
 */
package com.welvivel.citylove.chatroom.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gauss.recorder.SpeexRecorder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.LoadAddress;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgEntity;
import com.welvivel.citylove.chatroom.entity.EnumGroupMsgType;
import com.welvivel.citylove.chatroom.entity.GroupCallOpenRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupEnterRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupExitRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupKickOutRoomEntity;
import com.welvivel.citylove.chatroom.entity.GroupSentimentEntity;
import com.welvivel.citylove.chatroom.entity.GroupVoiceEntity;
import com.welvivel.citylove.chatroom.entity.RoomInfoEntity;
import com.welvivel.citylove.chatroom.listener.ChatRoomHiddenListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomOperateListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomScrollListener;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.msg.ChatMsgActivity;
import com.welvivel.citylove.msg.EmtionMenuFragment;
import com.welvivel.citylove.msg.listener.EmotionMenuListener;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.ListDialog;
import com.welvivel.citylove.userinfo.view.listener.OnListDialogItemClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * 语音聊天室。房间号来自 extra INTENT_ROOM_GID_KEY；房间数据由 ChatRoomManager.initRoomData 取得
 * (chat/room)，本界面是它的 ChatRoomListener。五个标签页：聊天(ChatFragment)、动态(MediaFragment)、
 * 在线(OnlineUserFragment)、粉丝(FansFragment)、礼物(GiftFragment)。
 * <p>
 * 文字经 socket 以 group/txt 消息发到房间；房间菜单(EmtionMenuFragment.RoomSendMsgListener)里的图片、
 * 视频、语音上传到 chat/upimg、chat/upvideo、chat/upvoice，位置经 chat/locate，由服务器发到房间；
 * 上麦(chat/rob 给座位)后发 group/sitdown；发红包经 hall/redpacket。点用户头像弹出操作：看资料、送礼、
 * 对TA说，房主还可以踢出房间(chat/kickout + group/kickout)。
 * <p>
 * 返回键离开界面但留在房间里（ChatRoomManager 显示悬浮窗）；标题右侧"退出"才离开房间。
 */
public class ChatRoomActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		View.OnClickListener, ChatRoomListener, ChatRoomHiddenListener, ChatRoomScrollListener,
		ChatRoomOperateListener, EmotionMenuListener, EmtionMenuFragment.RoomSendMsgListener,
		SpeexRecorder.VolumeListener {

	/**
	 * Carries the room number as an int. The room number equals the owner's uid, which isOwner
	 * relies on.
	 */
	public static final String INTENT_ROOM_GID_KEY = "INTENT_ROOM_GID_KEY";

	/**
	 * Indexes into both tabTvs and fragments. Both arrays are built in this order, so a new tab
	 * needs the constants and both arrays updated together.
	 */
	private static final int TAB_CHAT = 0;
	private static final int TAB_MEDIA = 1;
	private static final int TAB_ONLINE = 2;
	private static final int TAB_FANS = 3;
	private static final int TAB_GIFT = 4;

	/**
	 * Request codes that onActivityResult switches on to pick the upload endpoint.
	 */
	private static final int START_CAMERA_REQUESTCODE = 5020;
	private static final int START_ALBUM_REQUESTCODE = 5021;
	private static final int START_VIDEO_REQUESTCODE = 5022;
	/**
	 * In seconds. The tick stops recording at this count, and stopVoiceRecord clamps the measured
	 * length to it.
	 */
	private static final int MAX_VOICE_TIME = 60;

	private int gid;
	private String myUid;

	private TitleNavView titleNavView;
	private TextView roomThemeTv;
	private TextView[] tabTvs;
	private TextView scrollBottomTv;
	private TextView recordHintTv;
	private LinearLayout loadingLayout;
	private EditText contentEt;
	private TextView chatVoiceTv;
	private TextView sendTv;
	private ImageButton voiceSwitchBtn;
	private View emtionMenuView;
	private EmtionMenuFragment emtionMenuFragment;

	private ChatFragment chatFragment;
	private MediaFragment mediaFragment;
	private OnlineUserFragment onlineUserFragment;
	private FansFragment fansFragment;
	private GiftFragment giftFragment;
	private Fragment[] fragments;
	/**
	 * Starts at -1 so that the first showTab(TAB_CHAT) is not taken for a repeat and skipped.
	 */
	private int currTab = -1;
	/**
	 * Guards against building the fragments twice when room data is delivered again.
	 */
	private boolean isFragmentInit;

	/** 对某人说（@）：不为空时文字消息带上接收者 */
	private ChatRoomMsgDetailEntity sayToEntity;
	/**
	 * True while the hold-to-talk button replaces the text field and the send button.
	 */
	private boolean isVoiceState;
	/**
	 * Set while a seat request is in flight so that a second tap does not send another. It is
	 * cleared in both callbacks.
	 */
	private boolean isRequest;

	private SpeexRecorder recorderInstance;
	private String speexVoicePath;
	/**
	 * Wall-clock start in ms. The uploaded length comes from this value, not from recordSecond.
	 */
	private long startVoiceT;
	private boolean isRecording;
	/**
	 * Set by sliding above the button, by ACTION_CANCEL or by onPause. A cancelled take is deleted
	 * instead of uploaded.
	 */
	private boolean isCancelRecord;
	/**
	 * Counts tick runs for the on-screen timer and for the 60-second cutoff.
	 */
	private int recordSecond;
	/**
	 * Posts the one-second tick on the main thread. onDestroy drops anything still queued.
	 */
	private Handler mHandler = new Handler();
	private Runnable recordTick;

	/**
	 * Static, so it outlives this instance. If the activity is recreated while the camera app is
	 * in front, onActivityResult still finds the path, as long as the process lives.
	 */
	private static String cameraFilePath;

	@Override
	protected void setContentView() {
		// A missing extra reads as 0. The activity then finishes before any layout is set, which
		// is why the later init methods check isFinishing.
		gid = getIntent().getIntExtra(INTENT_ROOM_GID_KEY, 0);
		if (gid == 0 || CityLoveApplication.getUserInfo() == null) {
			finish();
			return;
		}
		myUid = CityLoveApplication.getUserInfo().getUid();
		setContentView(R.layout.activity_chat_room);
	}

	@Override
	protected void initializeViews() {
		// In that case no layout was inflated, so every findViewById below would return null.
		if (isFinishing()) {
			return;
		}
		titleNavView = new TitleNavView(findViewById(R.id.topLayout), getString(R.string.social_room_title), this,
				true, false);
		titleNavView.setRightBtnText(getString(R.string.social_room_exit));
		roomThemeTv = (TextView) findViewById(R.id.roomThemeTv);
		roomThemeTv.setOnClickListener(this);
		// The order must match TAB_CHAT through TAB_GIFT, because showTab colours tabTvs[i] for
		// fragments[i].
		tabTvs = new TextView[] { (TextView) findViewById(R.id.chatTabTv), (TextView) findViewById(R.id.mediaTabTv),
				(TextView) findViewById(R.id.onlineTabTv), (TextView) findViewById(R.id.fansTabTv),
				(TextView) findViewById(R.id.giftTabTv) };
		int[] tabTexts = { R.string.social_room_tab_chat, R.string.social_room_tab_media,
				R.string.social_room_tab_online, R.string.social_room_tab_fans, R.string.social_room_tab_gift };
		for (int i = 0; i < tabTvs.length; i++) {
			tabTvs[i].setText(tabTexts[i]);
			tabTvs[i].setOnClickListener(this);
		}
		scrollBottomTv = (TextView) findViewById(R.id.scrollBottomTv);
		scrollBottomTv.setText(R.string.social_room_scroll_bottom);
		scrollBottomTv.setOnClickListener(this);
		recordHintTv = (TextView) findViewById(R.id.recordHintTv);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);

		contentEt = (EditText) findViewById(R.id.editContent);
		contentEt.setOnClickListener(this);
		chatVoiceTv = (TextView) findViewById(R.id.chatVoiceTv);
		chatVoiceTv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onVoiceTouch(event);
			}
		});
		sendTv = (TextView) findViewById(R.id.send);
		sendTv.setOnClickListener(this);
		voiceSwitchBtn = (ImageButton) findViewById(R.id.voiceSwitchBtn);
		voiceSwitchBtn.setOnClickListener(this);
		findViewById(R.id.face_menu).setOnClickListener(this);
		findViewById(R.id.toolMenuBtn).setOnClickListener(this);

		emtionMenuView = findViewById(R.id.faceMenu);
		emtionMenuFragment = new EmtionMenuFragment();
		emtionMenuFragment.setListener(this);
		emtionMenuFragment.setRoomSendMsgListener(this);
		// Allowing state loss avoids an IllegalStateException if the state was already saved, at
		// the cost of the commit being lost on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.faceMenu, emtionMenuFragment)
				.commitAllowingStateLoss();
	}

	@Override
	protected void initializeData() {
		if (isFinishing()) {
			return;
		}
		ChatRoomManager manager = ChatRoomManager.getInstance();
		manager.setHallListener(this);
		// Closes the floating window shown while the user is away from this screen. onBack reopens
		// it.
		manager.onCloseWindowCtrl();
		if (manager.getCurrRoomGid() == gid && manager.getRoomInfoEntity() != null) {
			// 已在这个房间里（从悬浮窗回来）：直接用缓存的数据
			onInitDataComplete();
		} else {
			// Loads asynchronously. The manager calls onInitDataComplete on this listener when
			// done, and the loading layout stays visible until then.
			manager.initRoomData(gid);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		// Registers again and closes the window again on every resume, not only at creation, so
		// returning from another screen restores both.
		ChatRoomManager.getInstance().setHallListener(this);
		ChatRoomManager.getInstance().setIsUIOnBackGround(false);
		ChatRoomManager.getInstance().onCloseWindowCtrl();
		// Static flag from the theme screen. It is cleared before redrawing, so the refresh runs
		// once per edit.
		if (ChatRoomThemeActivity.IS_EDIT_THEME) {
			ChatRoomThemeActivity.IS_EDIT_THEME = false;
			setRoomInfo();
		}
		// Null until room data has arrived. Otherwise the diamond balance is redrawn on each
		// return.
		if (giftFragment != null) {
			giftFragment.updateMyDiamond();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen mid-take counts as a cancel: the file is deleted and nothing is
		// uploaded.
		if (isRecording) {
			isCancelRecord = true;
			stopVoiceRecord();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes a pending recording tick so it cannot run against a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
	}

	/************************** 房间数据 **************************/

	/** 房间数据到了（或已有缓存）：显示房间信息，第一次时建好各个标签页 */
	@Override
	public void onInitDataComplete() {
		// Called by the manager, and directly from initializeData when cached data exists. The
		// loading layout is hidden either way.
		loadingLayout.setVisibility(View.GONE);
		setRoomInfo();
		if (!isFragmentInit) {
			isFragmentInit = true;
			chatFragment = new ChatFragment(this, this, this);
			mediaFragment = new MediaFragment(this, this, this);
			onlineUserFragment = new OnlineUserFragment(this);
			fansFragment = new FansFragment();
			giftFragment = new GiftFragment();
			fragments = new Fragment[] { chatFragment, mediaFragment, onlineUserFragment, fansFragment, giftFragment };
			// All five fragments are added hidden in one transaction, and showTab then reveals
			// chat. On later deliveries only the chat and media lists are refreshed.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			for (Fragment f : fragments) {
				ft.add(R.id.roomContentFl, f);
				ft.hide(f);
			}
			ft.commitAllowingStateLoss();
			showTab(TAB_CHAT);
		} else {
			if (chatFragment != null) {
				chatFragment.onUpdateChatMsg();
			}
			if (mediaFragment != null) {
				mediaFragment.onUpdateMediaMsg();
			}
		}
	}

	private void setRoomInfo() {
		RoomInfoEntity info = ChatRoomManager.getInstance().getRoomInfoEntity();
		if (info != null) {
			// The title shows the owner's nickname, or an empty name if the manager has no user
			// info yet.
			String owner = ChatRoomManager.getInstance().getUserInfoEntity() != null
					? ChatRoomManager.getInstance().getUserInfoEntity().getNickname() : "";
			titleNavView.updateTitle(Utils.trans(R.string.social_room_name, owner));
			roomThemeTv.setText(Utils.trans(R.string.social_room_theme, info.getName() == null ? "" : info.getName()));
		}
		updateOnlineTab();
	}

	void updateOnlineTab() {
		// Example: three users online give the counted label. A null or empty list gives the plain
		// tab text.
		int online = ChatRoomManager.getInstance().getOnlineUsers() == null ? 0
				: ChatRoomManager.getInstance().getOnlineUsers().size();
		tabTvs[TAB_ONLINE].setText(online > 0 ? Utils.trans(R.string.social_room_tab_online_num, online)
				: getString(R.string.social_room_tab_online));
	}

	private boolean isOwner() {
		// The room number is the owner's uid. For example, myUid "1024" owns gid 1024, because gid
		// + "" is "1024".
		return myUid.equals(gid + "");
	}

	private void showTab(int tab) {
		// Does nothing before the fragments exist, or when the tab is already shown.
		if (fragments == null || tab == currTab) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == tab) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
			tabTvs[i].setTextColor(getResources().getColor(i == tab ? R.color.title_bar_bg : R.color.text_main));
		}
		ft.commitAllowingStateLoss();
		currTab = tab;
		// The jump-to-bottom hint belonged to the previous tab. The chat and media fragments show
		// it again through their scroll callbacks.
		scrollBottomTv.setVisibility(View.GONE);
		// The fans list is reloaded each time its tab is opened.
		if (tab == TAB_FANS) {
			fansFragment.onLoadData(true);
		}
	}

	/************************** ChatRoomListener **************************/

	@Override
	public void onGagStateUpdateUI(String uid) {
		// Only the affected user gets a toast. isGagSelf tells whether the change was a gag or its
		// removal.
		if (myUid.equals(uid)) {
			Utils.showMessage(getString(ChatRoomManager.getInstance().isGagSelf() ? R.string.social_room_gag
					: R.string.social_room_cancel_gag));
		}
	}

	@Override
	public void onExitRoom(GroupExitRoomEntity entity) {
		updateOnlineTab();
	}

	@Override
	public void onEnterRoom(GroupEnterRoomEntity entity) {
		updateOnlineTab();
	}

	@Override
	public void onKickOutRoom(GroupKickOutRoomEntity entity) {
		updateOnlineTab();
	}

	/** 有人邀请去TA的房间 */
	@Override
	public void onCallOpenRoom(final GroupCallOpenRoomEntity entity) {
		// Ignores invitations with no room, invitations to the current room, and any that arrive
		// after the screen has started finishing.
		if (entity == null || entity.getRecv() == 0 || entity.getRecv() == gid || isFinishing()) {
			return;
		}
		CustomDialog dialog = new CustomDialog(this, new CustomDialogListener() {

			@Override
			public void onDialogClosed(int closeType) {
				if (closeType == CustomDialogListener.BUTTON_POSITIVE) {
					// Opens the invited room in a new instance of this activity, then finishes
					// this one.
					Intent intent = new Intent(ChatRoomActivity.this, ChatRoomActivity.class);
					intent.putExtra(INTENT_ROOM_GID_KEY, entity.getRecv());
					startActivity(intent);
					finish();
				}
			}
		});
		dialog.setCustomMessage(Utils.trans(R.string.social_room_call_prompt, entity.getNickname()));
		dialog.setButtonText("去看看", "取消");
		dialog.setCancelable(true);
		dialog.setType(CustomDialog.DOUBLE_BTN);
		dialog.show();
	}

	/** 麦上的人有变化 */
	@Override
	public void onUpdateChatState(String uid) {
		// Only a change to my own seat refreshes the manager's voice-user flag, which is taken
		// from its online voice list.
		if (myUid.equals(uid)) {
			ChatRoomManager.getInstance().setVoiceUser(ChatRoomManager.getInstance().isOnlineVoiceUser(myUid));
		}
	}

	@Override
	public void onHotingPerson(GroupSentimentEntity entity) {
		if (entity != null && entity.getNickname() != null) {
			Utils.showMessage(Utils.trans(R.string.social_room_hoting, entity.getNickname()));
		}
	}

	@Override
	public void onSendGift(ChatRoomMsgDetailEntity entity) {
		if (mediaFragment != null) {
			// Gift animations are handed to the media fragment, whichever tab is current.
			mediaFragment.onShowGiftAnim(entity);
		}
	}

	@Override
	public void onFavoriteUserUpdateUI() {
		Utils.showMessage(getString(R.string.social_room_favorite));
	}

	/************************** 子页面的回调 **************************/

	@Override
	public void onStateContentHidden() {
		// A fragment's request to close any open menu and the keyboard.
		setMenuGone();
		softHidden();
	}

	@Override
	public void onShowChatScrollBottom(boolean isShown) {
		// Only the current tab's fragment may show the hint, so scrolling in a hidden fragment
		// cannot toggle it.
		if (currTab == TAB_CHAT) {
			scrollBottomTv.setVisibility(isShown ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onShowMediaScrollBottom(boolean isShown) {
		if (currTab == TAB_MEDIA) {
			scrollBottomTv.setVisibility(isShown ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 点了房间里的某个用户：看资料、送礼、对TA说；房主还能把别人踢出房间
	 */
	@Override
	public void onShowOperaUser(final ChatRoomMsgDetailEntity detailEntity, GroupVoiceEntity uidEntity) {
		final ChatRoomMsgDetailEntity user;
		// The message detail is used when it names a receiver. Otherwise a detail is built from
		// the seat entry, turning its int levels into Strings. With neither, no dialog opens.
		if (detailEntity != null && detailEntity.getRecv() != 0) {
			user = detailEntity;
		} else if (uidEntity != null && uidEntity.getUid() != 0) {
			user = new ChatRoomMsgDetailEntity();
			user.setRecv(uidEntity.getUid());
			user.setRecv_nickname(uidEntity.getNickname());
			user.setRecv_vip(uidEntity.getVip() + "");
			user.setRecv_grade(uidEntity.getGrade() + "");
			user.setRecv_charm(uidEntity.getCharm() + "");
		} else {
			return;
		}
		// Example: owner 1024 tapping user 2048 can kick, but tapping 1024 (owner and self)
		// cannot. Non-owners never see the option.
		final boolean canKick = isOwner() && user.getRecv() != gid && !myUid.equals(user.getRecv() + "");
		final ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.social_room_op_info));
		items.add(getString(R.string.social_room_op_gift));
		items.add(getString(R.string.social_room_op_say));
		// Added last so that index 3 exists only when kicking is allowed. The switch below relies
		// on this order.
		if (canKick) {
			items.add(getString(R.string.social_room_op_kick));
		}
		final ListDialog dialog = new ListDialog(this, null);
		dialog.setTitle(user.getRecv_nickname());
		dialog.setItems(items.toArray(new String[items.size()]));
		dialog.setOnListDialogItemClickListener(new OnListDialogItemClickListener() {

			@Override
			public void onItemClicked(int index) {
				dialog.dismiss();
				switch (index) {
				case 0:
					UserSpaceActivity.startUserSpaceUI(ChatRoomActivity.this, user.getRecv() + "",
							user.getRecv_nickname());
					break;
				case 1:
					// Preselects the recipient, then switches to the gift tab.
					giftFragment.setRecInfo(user);
					showTab(TAB_GIFT);
					break;
				case 2:
					// Kept until the next text is sent, which clears it along with the hint.
					sayToEntity = user;
					contentEt.setHint(Utils.trans(R.string.social_room_say_to, user.getRecv_nickname()));
					// Voice mode hides the text field, so it is switched back before the keyboard
					// opens.
					if (isVoiceState) {
						switchVoiceState();
					}
					showSoftWare();
					break;
				case 3:
					kickOut(user);
					break;
				default:
					break;
				}
			}
		});
		dialog.show();
	}

	/** 房主踢人：服务器同意后发 group/kickout */
	private void kickOut(final ChatRoomMsgDetailEntity user) {
		// The server must accept the kick (stat 200) before the kickout message goes out on the
		// socket. Otherwise the server's msg is shown.
		RequestInformation request = new RequestInformation(UrlHelper.getKickOutUrl(gid, user.getRecv()), "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				JSONObject json = parse(callback);
				if (json != null && json.optInt("stat") == 200) {
					GroupKickOutRoomEntity kick = new GroupKickOutRoomEntity();
					// Sender fields plus my levels as Strings. The recv fields copy the target as
					// it was picked in the dialog.
					fillSender(kick);
					kick.setMsg_type(EnumGroupMsgType.kickout);
					kick.setFace(CityLoveApplication.getUserInfo().getFace());
					LoginUserEntity me = CityLoveApplication.getUserInfo();
					kick.setVip(me.getVip() + "");
					kick.setGrade(me.getGrade() + "");
					kick.setCharm(me.getCharm() + "");
					kick.setRecv(user.getRecv());
					kick.setRecv_nickname(user.getRecv_nickname());
					kick.setRecv_vip(user.getRecv_vip());
					kick.setRecv_grade(user.getRecv_grade());
					kick.setRecv_charm(user.getRecv_charm());
					SocketManager.getInstance(ChatRoomActivity.this).sendMsg(JsonParser.serializeToJson(kick));
				} else {
					Utils.showMessage(json == null ? Utils.trans(R.string.get_info_fail) : json.optString("msg"));
				}
			}

			@Override
			public void onFailure(AppException e) {
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	/************************** 发言 **************************/

	private void fillSender(com.welvivel.citylove.chatroom.entity.GroupBaseEntity entity) {
		// Fields common to every outgoing group message. parseInt throws NumberFormatException if
		// the stored uid is not numeric.
		LoginUserEntity me = CityLoveApplication.getUserInfo();
		entity.setType(EnumMsgType.group);
		entity.setGid(gid);
		entity.setUid(Integer.parseInt(me.getUid()));
		entity.setNickname(me.getNickname());
	}

	private boolean checkCanSpeak() {
		// Speaking needs a socket that is both connected and logged in, and no gag on myself. Each
		// failure shows its own toast.
		if (!(Utils.isSocketLogin && Utils.isSocketConnected)) {
			Utils.showMessage(getString(R.string.social_chat_offline));
			return false;
		}
		if (ChatRoomManager.getInstance().isGagSelf()) {
			Utils.showMessage(getString(R.string.social_room_gag));
			return false;
		}
		return true;
	}

	/** 文字：group/txt，带上对谁说 */
	private void sendTextMsg() {
		String text = contentEt.getText().toString();
		// Whitespace-only input is rejected, but non-empty text is sent untrimmed.
		if (text.trim().length() == 0) {
			Utils.showMessage(getString(R.string.social_chat_input_empty));
			return;
		}
		if (!checkCanSpeak()) {
			return;
		}
		LoginUserEntity me = CityLoveApplication.getUserInfo();
		ChatRoomMsgEntity msgEntity = new ChatRoomMsgEntity();
		fillSender(msgEntity);
		msgEntity.setMsg_type(EnumGroupMsgType.txt);
		msgEntity.setFace(me.getFace());
		msgEntity.setVip(me.getVip() + "");
		msgEntity.setGrade(me.getGrade() + "");
		msgEntity.setCharm(me.getCharm() + "");
		ChatRoomMsgDetailEntity data = new ChatRoomMsgDetailEntity();
		data.setMsg(text);
		// For a message to the whole room the receiver fields stay unset, with recv at 0.
		if (sayToEntity != null) {
			data.setRecv(sayToEntity.getRecv());
			data.setRecv_nickname(sayToEntity.getRecv_nickname());
			data.setRecv_vip(sayToEntity.getRecv_vip());
			data.setRecv_grade(sayToEntity.getRecv_grade());
			data.setRecv_charm(sayToEntity.getRecv_charm());
		}
		msgEntity.setData(data);
		// Sent without waiting for any acknowledgement. The input, the target and the hint are
		// cleared at once.
		SocketManager.getInstance(this).sendMsg(JsonParser.serializeToJson(msgEntity));
		contentEt.setText("");
		sayToEntity = null;
		contentEt.setHint("");
		if (chatFragment != null) {
			chatFragment.onScrollBottom();
		}
	}

	/** 房间菜单：上麦。服务器(chat/rob)给一个空座位后发 group/sitdown */
	@Override
	public void onCallOpenRoom() {
		setMenuGone();
		// Also skipped while an earlier seat request is still pending.
		if (!checkCanSpeak() || isRequest) {
			return;
		}
		isRequest = true;
		RequestInformation request = new RequestInformation(UrlHelper.getChatRoomRobSeatUrl(gid, 0), "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				isRequest = false;
				JSONObject json = parse(callback);
				if (json != null && json.optInt("stat") == 200) {
					LoginUserEntity me = CityLoveApplication.getUserInfo();
					GroupVoiceEntity voice = new GroupVoiceEntity();
					fillSender(voice);
					voice.setMsg_type(EnumGroupMsgType.sitdown);
					voice.setFace(me.getFace());
					// The seat number comes from the response. optInt gives 0 if the key is
					// absent.
					voice.setSeat(json.optInt("seat"));
					voice.setVip(me.getVip());
					voice.setGrade(me.getGrade());
					voice.setCharm(me.getCharm());
					SocketManager.getInstance(ChatRoomActivity.this).sendMsg(JsonParser.serializeToJson(voice));
				} else {
					Utils.showMessage(json == null ? Utils.trans(R.string.get_info_fail) : json.optString("msg"));
				}
			}

			@Override
			public void onFailure(AppException e) {
				isRequest = false;
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	/** 房间菜单：发红包（服务器扣钻石并把红包发到房间） */
	@Override
	public void onSendRedBag() {
		setMenuGone();
		if (!checkCanSpeak()) {
			return;
		}
		// The server does the sending, and only errors or a new diamond balance come back.
		requestRoomAction(UrlHelper.getSendRedBagUrl(myUid, gid + ""));
	}

	@Override
	public void onChoosePic() {
		setMenuGone();
		if (!checkCanSpeak()) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, START_ALBUM_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			Utils.showMessage("抱歉，打开相册失败");
		}
	}

	@Override
	public void onCameraPic() {
		setMenuGone();
		if (!checkCanSpeak()) {
			return;
		}
		try {
			FileUtil.createDir(FileUtil.getImageFolder());
			// A timestamped name keeps each shot in its own file.
			cameraFilePath = FileUtil.getImageFolder() + "room_" + System.currentTimeMillis() + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes to this file and may return no data Intent, so
			// the result is read from the path, not from data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
			startActivityForResult(intent, START_CAMERA_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			Utils.showMessage("抱歉,您的手机不能拍照");
		}
	}

	@Override
	public void onVideoRecord() {
		setMenuGone();
		if (!checkCanSpeak()) {
			return;
		}
		try {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// EXTRA_DURATION_LIMIT is in seconds, so the camera app caps clips at 10 s.
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
			startActivityForResult(intent, START_VIDEO_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			Utils.showMessage("抱歉,您的手机不能录像");
		}
	}

	/** 房间菜单：我的位置，服务器把位置发到房间 */
	@Override
	public void onMyPosition() {
		setMenuGone();
		if (!checkCanSpeak()) {
			return;
		}
		LoadAddress address = LoadAddress.getInstance();
		// The address text is Uri-encoded because it goes into the request URL.
		requestRoomAction(UrlHelper.getUploadLocateUrl(gid, address.getLatitude(), address.getLongitude(),
				Uri.encode(address.getAddress())));
	}

	/** 由服务器发到房间的操作：只看结果 */
	private void requestRoomAction(String url) {
		RequestInformation request = new RequestInformation(url, "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				JSONObject json = parse(callback);
				if (json == null || json.optInt("stat") != 200) {
					Utils.showMessage(json == null ? Utils.trans(R.string.get_info_fail) : json.optString("msg"));
				} else if (json.has("diamond")) {
					CityLoveApplication.getUserInfo().setDiamond(json.optInt("diamond"));
					if (giftFragment != null) {
						giftFragment.updateMyDiamond();
					}
				}
			}

			@Override
			public void onFailure(AppException e) {
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	/** 图片、视频、语音：上传后由服务器发到房间 */
	private void uploadRoomFile(String url, String filePath) {
		// Catches a null path from copyToLocal or a file that has gone missing. No progress dialog
		// is shown in that case.
		if (filePath == null || !FileUtil.isFileExist(filePath)) {
			Utils.showMessage(getString(R.string.social_chat_file_missing));
			return;
		}
		showProgressDialog("正在发送，请稍候...");
		RequestInformation request = new RequestInformation(url, "POST");
		request.addHeader("Charset", "UTF-8");
		// The boundary in this header must be the same constant that the multipart listener writes
		// between parts.
		request.addHeader("Content-Type", "multipart/form-data;boundary="
				+ ChatMsgActivity.MultipartFileListener.BOUNDARY);
		request.setRequestListener(new ChatMsgActivity.MultipartFileListener(filePath));
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				// The progress dialog is dismissed on both success and failure.
				cancelProgressDialog();
				JSONObject json = parse(callback);
				if (json == null || json.optInt("stat") != 200) {
					Utils.showMessage(json == null ? Utils.trans(R.string.get_info_fail) : json.optString("msg"));
				} else if (mediaFragment != null) {
					// Success switches to the media tab. showTab ignores the call if that tab is
					// already current.
					showTab(TAB_MEDIA);
				}
			}

			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed pickers are ignored. The path from a cancelled shot is simply not
		// used.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case START_CAMERA_REQUESTCODE:
			if (cameraFilePath != null && FileUtil.isFileExist(cameraFilePath)) {
				uploadRoomFile(UrlHelper.AUDIO_UPIMG_URL + gid, cameraFilePath);
			}
			break;
		case START_ALBUM_REQUESTCODE:
			if (data != null && data.getData() != null) {
				// The picked content Uri goes through copyToLocal. uploadRoomFile rejects a null
				// or nonexistent result.
				uploadRoomFile(UrlHelper.AUDIO_UPIMG_URL + gid, copyToLocal(data.getData(), ".jpg"));
			}
			break;
		case START_VIDEO_REQUESTCODE:
			if (data != null && data.getData() != null) {
				uploadRoomFile(UrlHelper.CHATROOM_UPLOAD_VIDEO_URL + gid, copyToLocal(data.getData(), ".mp4"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null for null or malformed input. Every caller treats null like a failed request.
	 */
	private static JSONObject parse(String s) {
		try {
			return s == null ? null : new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	/************************** 语音 **************************/

	private boolean onVoiceTouch(MotionEvent event) {
		switch (event.getAction()) {
		// Returning true claims the gesture, so MOVE and UP keep arriving even when recording was
		// refused.
		case MotionEvent.ACTION_DOWN:
			if (checkCanSpeak()) {
				startVoiceRecord();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// A y below 0 means the finger slid above the button's top edge. The UI changes only
			// when the state switches between send and cancel.
			boolean cancel = event.getY() < 0;
			if (cancel != isCancelRecord && isRecording) {
				isCancelRecord = cancel;
				chatVoiceTv.setBackgroundResource(cancel ? R.drawable.chat_bar_send_voice_bg_cancel
						: R.drawable.chat_bar_send_voice_bg_press);
				recordHintTv.setText(cancel ? R.string.chat_audio_send_cancel : R.string.chat_audio_send);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A system-cancelled gesture always discards the take. A normal UP keeps whatever
			// cancel state the slide left.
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
		// Ignores a second DOWN while already recording.
		if (isRecording) {
			return;
		}
		// Room playback is paused for the take and resumed in stopVoiceRecord.
		ChatRoomManager.getInstance().onPuaseRecordPlay();
		if (mediaFragment != null) {
			mediaFragment.setRecording(true);
		}
		FileUtil.createDir(FileUtil.CHATROOM_VOICE_PATH);
		// One timestamped .spx file per take, under the room voice folder.
		speexVoicePath = FileUtil.CHATROOM_VOICE_PATH + File.separator + System.currentTimeMillis() + ".spx";
		recorderInstance = new SpeexRecorder(speexVoicePath);
		recorderInstance.setVolumeListener(this);
		new Thread(recorderInstance).start();
		recorderInstance.setRecording(true);
		isRecording = true;
		isCancelRecord = false;
		recordSecond = 0;
		startVoiceT = System.currentTimeMillis();
		chatVoiceTv.setBackgroundResource(R.drawable.chat_bar_send_voice_bg_press);
		chatVoiceTv.setText(R.string.chat_audio_send);
		recordHintTv.setText(R.string.chat_audio_send);
		recordHintTv.setVisibility(View.VISIBLE);
		recordTick = new Runnable() {

			@Override
			public void run() {
				// Stops a tick that was already queued when recording ended.
				if (!isRecording) {
					return;
				}
				recordSecond++;
				recordHintTv.setText(getString(isCancelRecord ? R.string.chat_audio_send_cancel
						: R.string.chat_audio_send) + "\n" + recordSecond + "s\"");
				// Example: the 60th run shows 60s and stops the recording itself instead of
				// posting again.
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
		// This guard makes repeated calls harmless, since UP, the 60-second tick and onPause can
		// each reach here.
		if (!isRecording) {
			return;
		}
		isRecording = false;
		recorderInstance.setRecording(false);
		mHandler.removeCallbacks(recordTick);
		ChatRoomManager.getInstance().onRestartRecordPlay();
		if (mediaFragment != null) {
			mediaFragment.setRecording(false);
		}
		chatVoiceTv.setBackgroundResource(R.drawable.chat_bar_send_voice_bg);
		chatVoiceTv.setText(R.string.chat_press_voice);
		recordHintTv.setVisibility(View.GONE);
		// Whole seconds, rounded down: 2.7 s gives 2, and 0.8 s gives 0, which counts as too
		// short. Anything over 60 is clamped to 60.
		int time = (int) ((System.currentTimeMillis() - startVoiceT) / 1000);
		if (time > MAX_VOICE_TIME) {
			time = MAX_VOICE_TIME;
		}
		if (isCancelRecord || time < 1) {
			// A cancelled take is deleted silently. Only a take that is too short gets a toast.
			if (!isCancelRecord) {
				Utils.showMessage(getString(R.string.social_chat_voice_short));
			}
			FileUtil.deleteFile(speexVoicePath);
			return;
		}
		uploadRoomFile(UrlHelper.getAudioUpVoiceUrl(gid, time), speexVoicePath);
	}

	@Override
	public void onRecordVolume(double volume) {
	}

	/************************** 输入栏、标签 **************************/

	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped for every control except send.
		if (v.getId() != R.id.send && BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.chatTabTv:
			showTab(TAB_CHAT);
			break;
		case R.id.mediaTabTv:
			showTab(TAB_MEDIA);
			break;
		case R.id.onlineTabTv:
			showTab(TAB_ONLINE);
			break;
		case R.id.fansTabTv:
			showTab(TAB_FANS);
			break;
		case R.id.giftTabTv:
			showTab(TAB_GIFT);
			break;
		case R.id.scrollBottomTv:
			scrollBottomTv.setVisibility(View.GONE);
			if (currTab == TAB_CHAT && chatFragment != null) {
				chatFragment.onScrollBottom();
			} else if (currTab == TAB_MEDIA && mediaFragment != null) {
				mediaFragment.onScrollBottom();
			}
			break;
		case R.id.roomThemeTv:
			// 房主编辑房间主题
			if (isOwner() && ChatRoomManager.getInstance().getRoomInfoEntity() != null) {
				// Opens only for the owner, and only once room info exists. onResume redraws the
				// room info if the theme screen sets IS_EDIT_THEME.
				startActivity(new Intent(this, ChatRoomThemeActivity.class));
			}
			break;
		case R.id.send:
			sendTextMsg();
			break;
		case R.id.editContent:
			setMenuGone();
			break;
		case R.id.face_menu:
			if (isVoiceState) {
				switchVoiceState();
			}
			softHidden();
			emtionMenuView.setVisibility(View.VISIBLE);
			emtionMenuFragment.setRoomMenuGone();
			emtionMenuFragment.showEmtionView();
			emtionMenuFragment.setEmotionAnimationVisible();
			break;
		case R.id.toolMenuBtn:
			boolean isGuest = ChatRoomManager.getInstance().isOnlineVoiceUser(myUid);
			// A second tap closes the room menu if that menu is the one showing. Otherwise the
			// keyboard is hidden and the menu opened.
			if (emtionMenuView.getVisibility() == View.VISIBLE && emtionMenuFragment.isRoomMenuVisble(isGuest)) {
				setMenuGone();
			} else {
				softHidden();
				emtionMenuView.setVisibility(View.VISIBLE);
				emtionMenuFragment.setEmotionAnimationGone();
				emtionMenuFragment.setMenuGone();
				emtionMenuFragment.showRoomMenuView(isGuest);
			}
			break;
		case R.id.voiceSwitchBtn:
			switchVoiceState();
			break;
		default:
			break;
		}
	}

	private void switchVoiceState() {
		// Flips between text and hold-to-talk input and closes any open menu. The keyboard is
		// hidden when entering voice mode.
		isVoiceState = !isVoiceState;
		setMenuGone();
		contentEt.setVisibility(isVoiceState ? View.GONE : View.VISIBLE);
		sendTv.setVisibility(isVoiceState ? View.GONE : View.VISIBLE);
		chatVoiceTv.setVisibility(isVoiceState ? View.VISIBLE : View.GONE);
		voiceSwitchBtn.setBackgroundResource(isVoiceState ? R.drawable.citylove_chat_keyborad
				: R.drawable.citylove_chat_sound);
		if (isVoiceState) {
			softHidden();
		}
	}

	@Override
	public void onEmotionDrawableId(int resId) {
		CharSequence emo = EmoticonManager.getInstance(this).getEmo(resId);
		int index = contentEt.getSelectionStart();
		// Inserts at the cursor. A cursor at the end, or no selection, falls through to append,
		// which has the same result at the end.
		if (index >= 0 && index < contentEt.getText().length()) {
			contentEt.getText().insert(index, emo);
		} else {
			contentEt.append(emo);
		}
	}

	private void setMenuGone() {
		if (emtionMenuView != null && emtionMenuView.getVisibility() == View.VISIBLE) {
			emtionMenuView.setVisibility(View.GONE);
			emtionMenuFragment.setEmotionAnimationGone();
			emtionMenuFragment.setMenuGone();
			emtionMenuFragment.setRoomMenuGone();
		}
	}

	private void softHidden() {
		if (contentEt != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentEt.getWindowToken(), 0);
		}
	}

	private void showSoftWare() {
		contentEt.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(contentEt, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu, and only a later press leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK && emtionMenuView != null
				&& emtionMenuView.getVisibility() == View.VISIBLE) {
			setMenuGone();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/************************** 标题栏 **************************/

	/** 离开界面，人还在房间里：其他界面上显示悬浮窗 */
	@Override
	public void onBack() {
		finish();
		// Shows the floating window only if the manager is still in this room.
		if (ChatRoomManager.getInstance().getCurrRoomGid() == gid) {
			ChatRoomManager.getInstance().onShowWindowCtrl();
		}
	}

	/** 退出房间 */
	@Override
	public void onTopRightEvent() {
		CustomDialog dialog = new CustomDialog(this, new CustomDialogListener() {

			@Override
			public void onDialogClosed(int closeType) {
				if (closeType == CustomDialogListener.BUTTON_POSITIVE) {
					// Sets the change-room flag, closes the floating window and then the room, and
					// only then finishes, so no window is left showing.
					ChatRoomManager.getInstance().setChangeRoom(true);
					ChatRoomManager.getInstance().onCloseWindowCtrl();
					ChatRoomManager.getInstance().onCloseChatRoom();
					finish();
				}
			}
		});
		dialog.setCustomMessage(getString(R.string.social_room_exit_prompt));
		dialog.setCancelable(true);
		dialog.setType(CustomDialog.DOUBLE_BTN);
		dialog.show();
	}
}
