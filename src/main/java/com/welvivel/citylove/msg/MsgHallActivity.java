/*
 * Runs the message hall screen. It loads broadcast messages from the server, adds live system
 * notices as they arrive, and shows pinned messages in a pager of up to three pages that rotates
 * on its own. The user can send a text message or a press-and-hold voice recording, and both
 * require VIP status. initializeViews wires the views and registers two broadcast receivers.
 * initializeData starts the hall request and creates mHandler, which carries recording-timer
 * ticks, volume levels and banner rotation onto the main thread. noticeEntities, the pinned list
 * kept by Utils, and the flag/btn_vocie recording state are shared by the touch, timer, network
 * and callback paths.
 */
package com.welvivel.citylove.msg;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gauss.recorder.SpeexRecorder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.itf.IRequestListener;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.NetWorkReceiver;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.ui.ChatRoomActivity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.commonadapter.MyFragmentPagerAdapter;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.home.recever.SystemNoticeReceiver;
import com.welvivel.citylove.msg.adapter.MsgHallAdapter;
import com.welvivel.citylove.msg.entity.MsgHallAllEntity;
import com.welvivel.citylove.msg.listener.EmotionMenuListener;
import com.welvivel.citylove.msg.listener.MsgHallListener;
import com.welvivel.citylove.msg.socket.entity.BroadCastDataEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.web.AdEntity;
import com.welvivel.citylove.web.CacheWebViewActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * com.welvivel.citylove.msg 消息大厅界面
 */
public class MsgHallActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener, EmotionMenuListener,
		NetWorkReceiver.NetWorkListener, TextWatcher, SpeexRecorder.VolumeListener,
		SystemNoticeReceiver.SysetmNoticeListener, MsgHallListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, MsgTopFragment.InitFragmentListener {
	/**
	 * True only while the input bar is in voice mode. onTouchEvent handles recording gestures only
	 * when this is set; the send button's toggle sets it and enterContentState clears it.
	 */
	private boolean btn_vocie; // // 按钮声音
	private NetWorkReceiver networkReceiver; // 网络监听
	private SystemNoticeReceiver systemNoticeReceiver; // 系统通知委托类
	public static boolean isFinish = false; // 是否销毁
	private LinearLayout activityRootView;
	private ViewPager vPager;
	/**
	 * Pages of the pinned-message pager. showTopBanner rebuilds it with one to three
	 * MsgTopFragment instances, and the CHANGE_BANNER rotation reads its size.
	 */
	private ArrayList<Fragment> fragmentsList;
	private MyFragmentPagerAdapter myFragmentPager;
	private LinearLayout page_select;
	private ImageView page0_select, page1_select, page2_select;
	/**
	 * Created at most once, because startBannerTimer checks bannerTimerTask; repeated
	 * showTopBanner calls therefore never stack rotations. onDestroy cancels it.
	 */
	private Timer bannerTimer; // 定时bannerTime
	private TimerTask bannerTimerTask; // 广播任务
	/**
	 * Created on first need and then reused. Constructor positions 1, 2 and 3 map to entries 0, 1
	 * and 2 of the pinned list, both in showTopBanner and in onInitComponentComplete.
	 */
	private MsgTopFragment topFragmentLast, topFragmentSecond,
			topFragmentFirst; // 轮播图fragment
	private RelativeLayout msgBannerLl;
	/**
	 * Handler message code for rotating the banner. It must stay distinct from the recording codes
	 * 0, 1 and 2 below.
	 */
	private static final int CHANGE_BANNER = 3;
	/**
	 * Natural height of the empty volume image, measured in initView. It is the largest height
	 * updateDisplay assigns.
	 */
	private int recordEmptyHeight;
	// chat
	private boolean isShosrt = false;
	private TextView sendTitle;
	private TextView audioTimeTv;
	private View rcChat_popup;
	private LinearLayout voice_rcd_hint_rcding, voice_rcd_hint_loading,
			voice_rcd_hint_tooshort;
	private ImageView record_image_full, record_image_empty;
	private ImageView record_image_delet;
	private TextView record_action_text;
	private LinearLayout chatVoiceLayout;
	private EditText et_sendmessageEt; // 消息内容
	private ImageButton faceMenuBtn; // 表情按钮
	private LinearLayout contentLl;

	private View emtionMenuView;
	private LinearLayout promptShowLl; // 提示
	private LinearLayout chatScrollLl;
	private ImageView chatScrollImg;
	// 音量范围
	private static final int MIN_VOLUME = 40;
	/**
	 * updateDisplay maps a volume between MIN_VOLUME and this value linearly onto the meter. Its
	 * formula writes the range out as 40 and 50 (90 - 40) rather than using the constants, so a
	 * change here must be made there too.
	 */
	private static final int MAX_VOLUME = 90;

	/**
	 * Recording state: 1 means idle and 2 means recording. ACTION_DOWN starts a recording only
	 * when this is 1, ACTION_UP finishes one only when it is 2, and stopVoiceRecord resets it to
	 * 1.
	 */
	private int flag = 1;
	private long startVoiceT, endVoiceT; // 录音开始时间结束时间
	// audio
	private int mTimerId = -1;
	private static final int TIMER_INCREASE_TASK = 0;
	private static final int VOLUME_COMPLETE = 1;
	private static final int VOLUME_VALUE = 2;
	/**
	 * Extra pixels below the recording hint that still count as the cancel zone when the finger is
	 * lifted or dragged there.
	 */
	private static final int VOLUME_DELETE_AREA = 160;
	private EmtionMenuFragment emtionMenuFragment;
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Path of the current recording, built from the time in milliseconds plus ".spx". It is
	 * replaced on every new press, so a delayed task must capture it first (see the too-short
	 * branch).
	 */
	private String speexVoicePath = null;
	private SpeexRecorder recorderInstance = null;

	private Handler mHandler;
	private MsgHallAdapter msgHallAdapter; // 消息大厅列表适配器
	private ListView chatMsgLst;
	/**
	 * Created lazily either by onSystemNotice or by the hall response, and never reassigned
	 * afterwards. Because of that, the adapter given this list in setAdapterData keeps seeing
	 * later appends. onItemClick indexes it by list position.
	 */
	private ArrayList<SocketBroadcaseEntity> noticeEntities; // 通知广播数据
	private boolean isSendMsgState = true; // 是否发送信息状态 true 内容 , false
											// sound状态
	private TextView sendMsgBtn; // 发送按钮
	private TextView msgTopStateTv; // 置顶消息
	private TextView voiceTopState; // 语音置顶
	/**
	 * Chosen through setMsgTopState and sent as is_top=1 or 0 with both text and voice messages.
	 */
	private boolean isMsgTop; // 是否是置顶消息
	private TextView showSendPromptTv; // 提示
	private TextView showSendMoneyTv; // 价格
	/**
	 * Last successful hall response. setMsgTopState reads the normal and pinned diamond prices
	 * from it.
	 */
	private MsgHallAllEntity msgAllEntity;
	private boolean isNetError; // 网络错误
	/**
	 * Guard that stops a second text request while one is in flight. Both the success and failure
	 * callbacks in sendMsg clear it.
	 */
	private boolean isSendMsg; // 是否发送消息
	private LinearLayout loadingLayout;
	/**
	 * When true, the prompt bar stays visible even after the keyboard closes. The global layout
	 * listener checks it, and a touch on the list clears it.
	 */
	private boolean isShowPromptContent; // 是否显示提示内容

	@Override
	protected void setContentView() {
		setContentView(R.layout.msg_hall_layout);
	}

	@Override
	protected void initializeViews() {
		// The whole setup is wrapped in a catch for OutOfMemoryError. If that error occurs, every
		// view field not yet assigned stays null for the rest of the activity.
		try {

			// 标题
			@SuppressWarnings("unused")
			TitleNavView titlenavView = new TitleNavView(
					findViewById(R.id.topLayout), "消息大厅", this, true, false);

			// 根布局
			activityRootView = (LinearLayout) findViewById(R.id.rootLayout);
			// Detects the soft keyboard by comparing heights. For example, a 1920 px root view
			// with a 1200 px content layout gives heightDiff 720, which is over 100, so the
			// keyboard counts as open and the prompt bar is shown.
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							int heightDiff = activityRootView.getRootView()
									.getHeight() - activityRootView.getHeight();
							if (heightDiff > 100) { // 说明键盘是弹出状态
								if (promptShowLl.getVisibility() == View.GONE) {
									promptShowLl.setVisibility(View.VISIBLE);
								}
							} else {
								// With the keyboard closed, the prompt bar is hidden only when no
								// content prompt has pinned it open.
								if (!isShowPromptContent) // 非内容提示
									if (promptShowLl.getVisibility() == View.VISIBLE) {
										promptShowLl.setVisibility(View.GONE);
									}
							}
						}
					});
			// 文字置顶
			msgTopStateTv = (TextView) findViewById(R.id.msgTopState);
			msgTopStateTv.setOnClickListener(this);
			// 语音置顶
			voiceTopState = (TextView) findViewById(R.id.voiceTopState);
			// The voice pin toggle stays hidden until the send button switches the bar into voice
			// mode.
			voiceTopState.setVisibility(View.GONE);
			voiceTopState.setOnClickListener(this);

			// 文字消息
			contentLl = (LinearLayout) findViewById(R.id.contentLl);

			et_sendmessageEt = (EditText) findViewById(R.id.editContent);
			et_sendmessageEt.setOnClickListener(this);
			et_sendmessageEt.addTextChangedListener(this);
			// Focus goes to the input, and softHidden then closes the keyboard, so the field is
			// ready without the keyboard opening at launch.
			et_sendmessageEt.requestFocus();
			softHidden();
			// 声音消息
			chatVoiceLayout = (LinearLayout) findViewById(R.id.chat_voice);
			// 聊天列表可滚动布局
			chatScrollLl = (LinearLayout) findViewById(R.id.chatScrollIconLl);
			// Hidden at start; onScroll shows it once rows lie below the visible part of the list.
			chatScrollLl.setVisibility(View.GONE);
			chatScrollImg = (ImageView) findViewById(R.id.scrollChatBottomImg);
			chatScrollImg.setOnClickListener(this); // 显示列表到低端
			
			promptShowLl = (LinearLayout) findViewById(R.id.promptShowLl); // 提示
			promptShowLl.setVisibility(View.GONE);
			showSendPromptTv = (TextView) findViewById(R.id.showSendPromptTv); // 提示数量
			showSendMoneyTv = (TextView) findViewById(R.id.showSendMoneyPromptTv); // 提示
																					// 金钱数量
			chatMsgLst = (ListView) findViewById(R.id.listview);
			chatMsgLst.setOnItemClickListener(this);
			// 滚动监听
			chatMsgLst.setOnScrollListener(this);
			// ACTION_DOWN on the list closes the emoticon panel, tool menu and keyboard, and
			// releases the prompt lock. Returning false leaves scrolling and item clicks working.
			chatMsgLst.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						setViewGone();
						isShowPromptContent = false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
					}
					return false;
				}
			});
			sendMsgBtn = (TextView) findViewById(R.id.send); // 发送按钮
			sendMsgBtn.setOnClickListener(this);

			// 表情框架
			emtionMenuView = findViewById(R.id.faceMenu);
			emtionMenuView.setVisibility(View.GONE);
			emtionMenuFragment = new EmtionMenuFragment();
			emtionMenuFragment.setListener(this);
			// commitAllowingStateLoss lets the transaction go through even if the activity state
			// has already been saved.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.faceMenu, emtionMenuFragment)
					.commitAllowingStateLoss();
			getSupportFragmentManager();
			faceMenuBtn = (ImageButton) findViewById(R.id.face_menu);
			faceMenuBtn.setOnClickListener(this);
			// 网络监听
			networkReceiver = new NetWorkReceiver();
			// Connectivity changes only toggle isNetError through onNetWorkReconn and
			// onNetWorkError. onDestroy unregisters this receiver.
			networkReceiver.setListener(this);
			IntentFilter intentFilter2 = new IntentFilter();
			intentFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(networkReceiver, intentFilter2);

			// 系统通知监听
			systemNoticeReceiver = new SystemNoticeReceiver();
			// Receives notices sent with the custom action below and forwards them to
			// onSystemNotice. onDestroy unregisters it.
			systemNoticeReceiver.setListener(this);
			IntentFilter noticeFilter = new IntentFilter();
			noticeFilter.addAction("com.welvivel.citylove.system.notice");
			this.registerReceiver(systemNoticeReceiver, noticeFilter);
			// 初始化loading
			loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
			// Stays visible until the hall request's callback hides it, on success or failure.
			loadingLayout.setVisibility(View.VISIBLE);
			// initView must run after chatVoiceLayout is assigned above, because it attaches a
			// touch listener to that view.
			initView();
			// 轮播图
			msgBannerLl = (RelativeLayout) findViewById(R.id.msgBannerLl);
			msgBannerLl.setVisibility(View.GONE);
			// The pager stays hidden inside msgBannerLl until showTopBanner finds pinned entries.
			vPager = (ViewPager) findViewById(R.id.vPager);
			// vPager
			fragmentsList = new ArrayList<Fragment>();
			myFragmentPager = new MyFragmentPagerAdapter(
					getSupportFragmentManager(), vPager, fragmentsList);
			// Each page change updates the three indicator dots through onChangePageFocus.
			myFragmentPager
					.setOnExtraPageChangeListener(new MyFragmentPagerAdapter.OnExtraPageChangeListener() {

						@Override
						public void onExtraPageSelected(int i) {
							switch (i) {
							case 0:
								break;
							}
							onChangePageFocus(i);
						}

						@Override
						public void onExtraPageScrolled(int i, float v, int j) {

						}

						@Override
						public void onExtraPageScrollStateChanged(
								int scrollState) {

						}
					});

			// The dot row stays hidden until showTopBanner or a page change shows it.
			page_select = (LinearLayout) findViewById(R.id.page_select);
			page_select.setVisibility(View.GONE);
			page0_select = (ImageView) findViewById(R.id.page0_select);
			page1_select = (ImageView) findViewById(R.id.page1_select);
			page2_select = (ImageView) findViewById(R.id.page2_select);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initializeData() {
		// The hall request starts before mHandler is created. The banner timer that the request's
		// callback may start sends its first message only after 3 s.
		requestMsgHall();
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// arg1 holds the elapsed seconds from startTimer. Zero is not displayed; a tick
				// with arg1 = 5 shows 5s".
				case TIMER_INCREASE_TASK:
					Trace.d("当前TimerId为" + msg.arg1);
					int time = msg.arg1;
					if (time > 0) {
						audioTimeTv.setText(time + "s\"");
					}
					// Sixty seconds is the hard limit: recording stops and is uploaded with length
					// 60, with no VIP check before the stop. flag returns to 1, so the later
					// ACTION_UP is ignored.
					if (time == 60) {
						stopVoiceRecord();
						uploadChatVoice(speexVoicePath, 60,null);
					}
					break;
				// Sent by closeTimer. It sets the counter to -1 on the main thread after any tick
				// that was still queued.
				case VOLUME_COMPLETE: // 计时已关闭
					mTimerId = -1;
					Trace.d("当前Timer已经关闭请重新开启");
					break;
				case VOLUME_VALUE:
					updateDisplay(msg.arg1);
					break;
				// Advances the banner one page and wraps to page 0 after the last page. With 3
				// pages and page 2 showing, the next page is 0. A single page, or an empty list,
				// is left alone.
				case CHANGE_BANNER: // 轮播
					if (vPager != null) {
						if (fragmentsList.size() != 1) {
							if (fragmentsList.size() == 2) {
								if (vPager.getCurrentItem() == 1) {
									vPager.setCurrentItem(0);
								} else {
									vPager.setCurrentItem(vPager
											.getCurrentItem() + 1);
								}
							} else if (fragmentsList.size() == 3) {
								if (vPager.getCurrentItem() == 2) {
									vPager.setCurrentItem(0);
								} else {
									vPager.setCurrentItem(vPager
											.getCurrentItem() + 1);
								}
							}
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		setViewGone();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSystemNotice(SocketBroadcaseEntity entity) {
		if (entity != null && entity.getUserinfo() != null
				&& entity.getData() != null) {
			if (noticeEntities == null) {
				noticeEntities = new ArrayList<SocketBroadcaseEntity>();
			}
			if (entity.getData().getIs_top() == 1) {
				ArrayList<SocketBroadcaseEntity> entities = Utils
						.getTopMsgHallEntities();
				if (entities == null) {
					entities = new ArrayList<SocketBroadcaseEntity>();
				}
				entities.add(0, entity);// 加入最前面
				Utils.setTopMsgHallEntities(entities);
				showTopBanner();
			} else {
				noticeEntities.add(entity);
				setAdapterData();
			}
		}
	}

	@Override
	public void onLookUserInfo(String uid, String userName) {
		UserSpaceActivity.startUserSpaceUI(this,uid, userName);
	}

	@Override
	public void onEventHall(BroadCastDataEntity dataInfoEntity) {
		onEventMsgHall(dataInfoEntity);
	}

	@Override
	public void onInitComponentComplete(int pos) {
		if (pos == 1) {
			if (Utils.getTopMsgHallEntities() != null
					&& Utils.getTopMsgHallEntities().size() >= 1) {
				if (topFragmentFirst != null) {
					topFragmentFirst.setMsgTopEntity(Utils
							.getTopMsgHallEntities().get(0));
				}
			}
		} else if (pos == 2) {
			if (Utils.getTopMsgHallEntities() != null
					&& Utils.getTopMsgHallEntities().size() >= 2) {
				if (topFragmentSecond != null) {
					topFragmentSecond.setMsgTopEntity(Utils
							.getTopMsgHallEntities().get(1));
				}
			}
		} else if (pos == 3) {
			if (Utils.getTopMsgHallEntities() != null
					&& Utils.getTopMsgHallEntities().size() >= 3) {
				if (topFragmentLast != null) {
					topFragmentLast.setMsgTopEntity(Utils
							.getTopMsgHallEntities().get(2));
				}
			}
		}
	}

	@Override
	public void onPlayAudio(boolean isMsgTopPlay, int pos) {
		// isMsgTopPlay false means audio started in the list (MsgHallAdapter passes false, -1), so
		// all three top fragments are stopped. Otherwise pos is the top fragment that started
		// (MsgTopFragment passes true), and the other two plus the list are stopped.
		if (!isMsgTopPlay) {
			if (topFragmentFirst != null) {
				topFragmentFirst.stopPlay();
			}
			if (topFragmentLast != null) {
				topFragmentLast.stopPlay();
			}
			if (topFragmentSecond != null) {
				topFragmentSecond.stopPlay();
			}
		} else { // 停止其他播放
			if (pos == 1) { // 上面1
				if (topFragmentLast != null) {
					topFragmentLast.stopPlay();
				}
				if (topFragmentSecond != null) {
					topFragmentSecond.stopPlay();
				}
				if (msgHallAdapter != null) {
					msgHallAdapter.stopPlay();
				}
			} else if (pos == 2) { // 上面第2
				if (topFragmentLast != null) {
					topFragmentLast.stopPlay();
				}
				if (topFragmentFirst != null) {
					topFragmentFirst.stopPlay();
				}
				if (msgHallAdapter != null) {
					msgHallAdapter.stopPlay();
				}
			} else if (pos == 3) { // 上面第3
				if (topFragmentFirst != null) {
					topFragmentFirst.stopPlay();
				}
				if (topFragmentSecond != null) {
					topFragmentSecond.stopPlay();
				}
				if (msgHallAdapter != null) {
					msgHallAdapter.stopPlay();
				}
			}
		}
	}

	@Override
	public void onClickName(String nickname) {
		if(et_sendmessageEt != null) {
			et_sendmessageEt.setText(et_sendmessageEt.getText().toString() + " @" + nickname + " ");
			et_sendmessageEt.setSelection(et_sendmessageEt.getText().toString().length());
			et_sendmessageEt.requestFocus();
			showSoftWare();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		SocketBroadcaseEntity entity = noticeEntities.get(position);
		onEventMsgHall(entity.getData());

	}

	/**
	 * Routes a message by its msg_type. "web" opens the cached web view only when a URL exists,
	 * with the title defaulting to "web". "vip" and "diamond" open their screens. "hoting" and
	 * "redbag" open the chat room only for a non-zero gid. "gift" opens the recipient's space,
	 * also only when gid is non-zero. Any other type does nothing.
	 */
	private void onEventMsgHall(BroadCastDataEntity entity) {
		if (entity != null) {
			if (entity.getMsg_type().equals("web")) { // 跳转web
				if (entity.getUrl() != null) {
					AdEntity adEntity = new AdEntity();
					if (entity.getTitle() != null) {
						adEntity.setTitle(entity.getTitle());
					} else {
						adEntity.setTitle("web");
					}
					adEntity.setUrl(entity.getUrl());
					Intent intent = new Intent(this,
							CacheWebViewActivity.class);
					intent.putExtra("KEY_AD_ENTITY", adEntity);
					startActivity(intent);

				}
			} else if (entity.getMsg_type().equals("vip")) { // VIP中心
				startActivity(new Intent(this, VipCenterActivity.class));
			} else if (entity.getMsg_type().equals("diamond")) { // 钻石中心
				startActivity(new Intent(this, MyMoneyActivity.class));
			} else if (entity.getMsg_type().equals("hoting")) { // 热聊
				if (entity.getGid() != 0) { // 有房间号
					Intent intent = new Intent(this, ChatRoomActivity.class);
					intent.putExtra("INTENT_ROOM_GID_KEY", entity.getGid());
					startActivity(intent);
				}
			} else if (entity.getMsg_type().equals("gift")) { // 礼物
				if (entity.getGid() != 0) { // 有房间号
					 UserSpaceActivity.startUserSpaceUI(this, entity.getRecv_uid() + "" , entity.getRecv_name());
				}
			} else if (entity.getMsg_type().equals("redbag")) { // 红包
				if (entity.getGid() != 0) { // 有房间号
					Intent intent = new Intent(this, ChatRoomActivity.class);
					intent.putExtra("INTENT_ROOM_GID_KEY", entity.getGid());
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getCount() - 1 - view.getLastVisiblePosition() >= 1) { // 显示
			if (chatScrollLl.getVisibility() != View.VISIBLE) {
				chatScrollLl.setVisibility(View.VISIBLE);
			}
		} else { // 隐藏
			chatScrollLl.setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The counter shows length/100. Empty text turns the send button into the voice toggle (no
		// label, sound icon); the input stays in text mode, so the next tap switches to voice.
		showSendPromptTv.setText(s.toString().length() + "/100字");
		if (s.toString().length() > 0) {
			sendMsgBtn.setBackgroundResource(0);
			sendMsgBtn.setText("发 送");
			isSendMsgState = true;
		} else {
			sendMsgBtn.setText("");
			sendMsgBtn.setBackgroundResource(R.drawable.citylove_chat_sound);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
			return false;
		}
		if (btn_vocie) {
			// Window positions of the voice bar and the recording hint, read on every event. They
			// are compared with the event coordinates to find the press area and the cancel zone.
			int[] location = new int[2];
			chatVoiceLayout.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			int[] del_location = new int[2];
			voice_rcd_hint_rcding.getLocationInWindow(del_location);
			int del_Y = del_location[1];
			int del_x = del_location[0];
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
					return false;
				}
				// A press counts as on the voice bar when it is below and to the right of the
				// bar's top-left corner.
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
					chatVoiceLayout.setBackgroundResource(R.drawable.chat_bar_send_voice_bg_press);
					sendTitle.setText(R.string.chat_audio_send);
					record_image_delet.setVisibility(View.GONE);
					record_action_text.setVisibility(View.VISIBLE);
					record_image_empty.setVisibility(View.VISIBLE);
					record_image_full.setVisibility(View.VISIBLE);
					audioTimeTv.setVisibility(View.VISIBLE);
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					// After 300 ms the loading hint switches to the recording hint, unless the
					// too-short hint is showing by then.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (!isShosrt) {
								voice_rcd_hint_loading.setVisibility(View.GONE);
								voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
							}
						}
					}, 300);

					// Start order: stop all playback, ensure the record directory exists, choose a
					// new file, start the recorder on its own thread, pause chat-room playback,
					// mark flag 2, then start the one-second tick.
					startVoiceT = System.currentTimeMillis();
					Trace.d("start startVoiceT:" + startVoiceT);
					stopAllAudio(); // 停止所有播放
					FileUtil.createDir(FileUtil.RECORD_PATH); // 创建录音目录
					speexVoicePath = FileUtil.RECORD_PATH + File.separator
							+ System.currentTimeMillis() + ".spx";
					recorderInstance = new SpeexRecorder(speexVoicePath);
					recorderInstance.setVolumeListener(this);
					// 停止直播录制
					ChatRoomManager.getInstance().onPuaseRecordPlay();
					Thread recordThread = new Thread(recorderInstance);
					recordThread.start();
					recorderInstance.setRecording(true);
					flag = 2;
					startTimer();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {// 松开手势时执行录制完成

				// The cancel zone spans the hint's width, and vertically runs from its top to its
				// bottom plus 160 px. With del_Y 500 and a 200 px hint, a lift at y 500 to 860
				// cancels.
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y
								+ voice_rcd_hint_rcding.getHeight()
								+ VOLUME_DELETE_AREA
						&& event.getX() >= del_x
						&& event.getX() <= del_x
								+ voice_rcd_hint_rcding.getWidth()) { // 删除录音
					chatVoiceLayout.setBackgroundResource(R.drawable.chat_bar_send_voice_bg);
					sendTitle.setText(R.string.chat_press_voice);
					stopVoiceRecord();
					// A cancelled recording is deleted and never uploaded.
					if (new File(speexVoicePath).exists()) {
						new File(speexVoicePath).delete(); // 如果存在删除
					}
				} else {
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					endVoiceT = System.currentTimeMillis();
					flag = 1;
					// Whole seconds, truncated, so 1.9 s becomes 1 and takes the too-short branch.
					int time = (int) ((endVoiceT - startVoiceT) / 1000);

					if (time < 2) {
						isShosrt = true;

						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
						// The recorder and path are captured so the task, 500 ms later, acts on
						// this recording even if a new press has replaced the fields. If a new
						// recording is running, it only stops the old recorder and leaves the new
						// UI and timer alone.
						final SpeexRecorder shortRecorder = recorderInstance;
						final String shortPath = speexVoicePath;
						mHandler.postDelayed(new Runnable() {
							public void run() {
								voice_rcd_hint_tooshort
										.setVisibility(View.GONE);
								isShosrt = false;
								if (recorderInstance == shortRecorder) {
									rcChat_popup.setVisibility(View.GONE);
									stopVoiceRecord();
								} else {
									shortRecorder.setRecording(false);
								}
								if (new File(shortPath).exists()) {
									new File(shortPath).delete(); // 如果存在删除
								}
							}
						}, 500);
						// Returning here skips super.onTouchEvent and the upload.
						return false;
					}
					// The recorder is stopped before uploading, and the upload gets the truncated
					// seconds.
					stopVoiceRecord();
					uploadChatVoice(speexVoicePath, time, null);
				}
			}

			// This runs for every action, moves included. While recording, a finger above the bar
			// shows cancel feedback inside the zone and normal feedback outside it.
			if (event.getY() < btn_rc_Y) { // 上滑删除录音
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y
								+ voice_rcd_hint_rcding.getHeight()
								+ VOLUME_DELETE_AREA
						&& event.getX() >= del_x
						&& event.getX() <= del_x
								+ voice_rcd_hint_rcding.getWidth()) {
					if (flag != 1) {
						chatVoiceLayout.setBackgroundResource(R.drawable.chat_bar_send_voice_bg_cancel);
						sendTitle.setText(R.string.chat_audio_send_cancel);
						record_image_delet.setVisibility(View.VISIBLE);
						record_action_text.setVisibility(View.GONE);
						record_image_empty.setVisibility(View.GONE);
						record_image_full.setVisibility(View.GONE);
						audioTimeTv.setVisibility(View.GONE);
					}
				} else {
					if (flag != 1) {
						chatVoiceLayout.setBackgroundResource(R.drawable.chat_bar_send_voice_bg_press);
						sendTitle.setText(R.string.chat_audio_send);
						record_image_delet.setVisibility(View.GONE);
						record_action_text.setVisibility(View.VISIBLE);
						record_image_empty.setVisibility(View.VISIBLE);
						record_image_full.setVisibility(View.VISIBLE);
						audioTimeTv.setVisibility(View.VISIBLE);
					}
				}

			} else {
				// Below the top of the bar, recording feedback returns to the normal state.
				if (flag != 1) {
					chatVoiceLayout.setBackgroundResource(R.drawable.chat_bar_send_voice_bg_press);
					sendTitle.setText(R.string.chat_audio_send);
					record_image_delet.setVisibility(View.GONE);
					record_action_text.setVisibility(View.VISIBLE);
					record_image_empty.setVisibility(View.VISIBLE);
					record_image_full.setVisibility(View.VISIBLE);
					audioTimeTv.setVisibility(View.VISIBLE);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	private void onChangePageFocus(int pos) {
		// Highlights the dot for page 0, 1 or 2. Nothing happens until the pinned list exists.
		if(page_select != null && Utils.getTopMsgHallEntities() != null) {
		page_select.setVisibility(View.VISIBLE);	
		if (pos == 0) {
			page0_select.setBackgroundResource(R.drawable.page_focused);
			page1_select.setBackgroundResource(R.drawable.page_unfocused);
			page2_select.setBackgroundResource(R.drawable.page_unfocused);
		} else if (pos == 1) {
			page0_select.setBackgroundResource(R.drawable.page_unfocused);
			page1_select.setBackgroundResource(R.drawable.page_focused);
			page2_select.setBackgroundResource(R.drawable.page_unfocused);
		} else if (pos == 2) {
			page0_select.setBackgroundResource(R.drawable.page_unfocused);
			page1_select.setBackgroundResource(R.drawable.page_unfocused);
			page2_select.setBackgroundResource(R.drawable.page_focused);
		}
		}
	}

	// 聊天大厅
	private void requestMsgHall() {
		// Loads the hall once. Both outcomes hide the loading view. Status 200 with a non-empty
		// list appends the messages after any notices already received, sets the price text, binds
		// the adapter, scrolls to the end, stores the pinned list and draws the banner. With an
		// empty list, none of this happens, pinned entries included. Other statuses show the
		// server message.
		RequestInformation request = new RequestInformation(
				"http://api.example/hall", "GET");
		request.setCallback(new JsonCallback<MsgHallAllEntity>() {

			@Override
			public void onCallback(MsgHallAllEntity entity) {

				loadingLayout.setVisibility(View.GONE);
				if (entity != null) {
					if (entity.getStat() == 200) {
						msgAllEntity = entity; // 基本信息
						if (entity.getList() != null
								&& entity.getList().size() > 0) {
							if (noticeEntities == null) {
								noticeEntities = new ArrayList<SocketBroadcaseEntity>();
							}
							noticeEntities.addAll(entity.getList());

							// A price of 0 leaves the layout's default label in place.
							if (entity.getDiamond() != 0) {
								showSendMoneyTv.setText(entity.getDiamond()
										+ "钻石");
							}
							setAdapterData();
							onScrollLst();
							// 置顶消息
							Utils.setTopMsgHallEntities(entity.getTops());
							// 显示轮播广播
							showTopBanner();
						}
					} else {
						Utils.showMessage(entity.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException e) {
				loadingLayout.setVisibility(View.GONE);
				Utils.requestErrorTips();
			}

		}.setReturnType(MsgHallAllEntity.class));
		request.execute();
	}

	private void showTopBanner() {
		// Builds one, two or three pages from the pinned list, reusing fragments, and binds each
		// one directly. A non-null but empty list still shows the banner area and starts the
		// timer, but matches no branch and leaves the pages unchanged.
		if (Utils.getTopMsgHallEntities() != null) {
			msgBannerLl.setVisibility(View.VISIBLE);
			if (Utils.getTopMsgHallEntities().size() >= 3) { // 显示三条
				fragmentsList.clear();
				if (topFragmentFirst == null) {
					topFragmentFirst = new MsgTopFragment(this, this, 1);
				}
				fragmentsList.add(topFragmentFirst);
				if (topFragmentSecond == null) {
					topFragmentSecond = new MsgTopFragment(this, this, 2);
				}
				fragmentsList.add(topFragmentSecond);
				if (topFragmentLast == null) {
					topFragmentLast = new MsgTopFragment(this, this, 3);
				}
				fragmentsList.add(topFragmentLast);
				// The adapter is notified after the list is rebuilt and before the pages are
				// bound, so the pager reflects the new page count.
				myFragmentPager.notifyDataSetChanged();
				// 设置数据了
				topFragmentFirst.setMsgTopEntity(Utils
						.getTopMsgHallEntities().get(0));
				topFragmentSecond.setMsgTopEntity(Utils
						.getTopMsgHallEntities().get(1));
				topFragmentLast.setMsgTopEntity(Utils.getTopMsgHallEntities()
						.get(2));
				if(vPager != null){
					page_select.setVisibility(View.VISIBLE);
				}
				page2_select.setVisibility(View.VISIBLE);
			} else if (Utils.getTopMsgHallEntities().size() >= 2) {
				fragmentsList.clear();
				if (topFragmentFirst == null) {
					topFragmentFirst = new MsgTopFragment(this, this, 1);
				}
				fragmentsList.add(topFragmentFirst);
				if (topFragmentSecond == null) {
					topFragmentSecond = new MsgTopFragment(this, this, 2);
				}
				fragmentsList.add(topFragmentSecond);
				myFragmentPager.notifyDataSetChanged();
				// 设置数据了
				topFragmentFirst.setMsgTopEntity(Utils
						.getTopMsgHallEntities().get(0));
				topFragmentSecond.setMsgTopEntity(Utils
						.getTopMsgHallEntities().get(1));
				if(vPager != null){
					page_select.setVisibility(View.VISIBLE);
				}
				page1_select.setVisibility(View.VISIBLE);
				page2_select.setVisibility(View.GONE);
			} else if (Utils.getTopMsgHallEntities().size() == 1) {
				fragmentsList.clear();
				if (topFragmentFirst == null) {
					topFragmentFirst = new MsgTopFragment(this, this, 1);
				}
				fragmentsList.add(topFragmentFirst);
				myFragmentPager.notifyDataSetChanged();
				// 设置数据了
				topFragmentFirst.setMsgTopEntity(Utils
						.getTopMsgHallEntities().get(0));
				if(vPager != null){
					page_select.setVisibility(View.VISIBLE);
				}
				page0_select.setVisibility(View.VISIBLE);
				page2_select.setVisibility(View.GONE);
				page1_select.setVisibility(View.GONE);
			}
			// Calling this more than once is harmless, because startBannerTimer creates its timer
			// only once.
			startBannerTimer(); // 开启循环
		} else {
			msgBannerLl.setVisibility(View.GONE);
		}
	}

	private void setAdapterData() {
		// The first call creates the adapter and attaches it with noticeEntities; later calls only
		// notify it. This depends on noticeEntities never being replaced by a new list.
		if (chatMsgLst != null) {
			if (msgHallAdapter == null) {
				msgHallAdapter = new MsgHallAdapter(this, chatMsgLst, this);
				msgHallAdapter.setEntities(noticeEntities);
				chatMsgLst.setAdapter(msgHallAdapter);
			} else {
				msgHallAdapter.notifyDataSetChanged();
			}
		}
	}

	private void initView() {
		// 发送按钮提示信息
		sendTitle = (TextView) findViewById(R.id.sendTitle);
		// 音频声音时间
		audioTimeTv = (TextView) findViewById(R.id.audioTimeTv);
		// 主界面声卡录制声音时，弹出的音量控件
		rcChat_popup = findViewById(R.id.rcChat_popup);
		// 正常录制
		voice_rcd_hint_rcding = (LinearLayout) this
				.findViewById(R.id.voice_rcd_hint_rcding);
		// 音频统计中...
		voice_rcd_hint_loading = (LinearLayout) this
				.findViewById(R.id.voice_rcd_hint_loading);
		// 过短提示
		voice_rcd_hint_tooshort = (LinearLayout) this
				.findViewById(R.id.voice_rcd_hint_tooshort);
		// 满格
		record_image_full = (ImageView) this
				.findViewById(R.id.record_image_full);
		// 空格
		record_image_empty = (ImageView) this
				.findViewById(R.id.record_image_empty);
		// 删除
		record_image_delet = (ImageView) this
				.findViewById(R.id.record_image_delet);
		// 向上滑动取消发送
		record_action_text = (TextView) this
				.findViewById(R.id.record_action_text);
		// UNSPECIFIED specs measure the empty meter image at its natural size before layout,
		// giving the height that updateDisplay scales.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		record_image_empty.measure(w, h); // 测量空白控件
		int height = record_image_empty.getMeasuredHeight(); // 高度
		recordEmptyHeight = height;
		// The listener returns false so the touch is not consumed and can reach onTouchEvent.
		chatVoiceLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false; // 不消费事件
			}
		});
	}

	/**
	 * 停止录音
	 */
	private void stopVoiceRecord() {
		// Expects recorderInstance to be set, so it is only reached after a press has started a
		// recording. It stops the recorder and timer, resets flag and the bar, and resumes the
		// chat-room playback paused when recording began.
		recorderInstance.setRecording(false);
		closeTimer();
		flag = 1;
		chatVoiceLayout.setBackgroundResource(R.drawable.chat_bar_send_voice_bg);
		sendTitle.setText(R.string.chat_press_voice);
		voice_rcd_hint_rcding.setVisibility(View.GONE);
		rcChat_popup.setVisibility(View.GONE);
		// 开启直播
		ChatRoomManager.getInstance().onRestartRecordPlay();
	}

	/**
	 * 开启录音计时的Timer
	 */
	private void startTimer() {
		// Skipped while a tick task exists. The first tick fires at once with value 0, then once a
		// second. The counter is incremented on the Timer thread and shown through mHandler.
		if (timerTask == null) {
			mTimerId = -1;
			timerTask = new TimerTask() {

				@Override
				public void run() {
					Message msg = new Message();
					msg.what = TIMER_INCREASE_TASK;
					msg.arg1 = ++mTimerId;
					mHandler.sendMessage(msg);
				}
			};
			timer = new Timer();
			timer.schedule(timerTask, 0, 1000);
		}
	}

	/**
	 * 关闭录音计时的Timer
	 */
	private void closeTimer() {
		// Cancels and clears the tick timer so the next startTimer can create a new one.
		// VOLUME_COMPLETE also resets the counter on the main thread.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
		mTimerId = -1;
		audioTimeTv.setText("");
		Trace.d("mTimerid:" + mTimerId);
		mHandler.sendEmptyMessage(VOLUME_COMPLETE);
	}

	/**
	 * 开始轮播
	 */
	private void startBannerTimer() {
		// The first rotation comes after 3 s, then one every 3 s. It posts through mHandler
		// because the Timer thread must not touch the pager.
		if (bannerTimerTask == null) {
			bannerTimerTask = new TimerTask() {

				@Override
				public void run() {

					mHandler.sendEmptyMessage(CHANGE_BANNER);
				}
			};
			bannerTimer = new Timer();
			bannerTimer.schedule(bannerTimerTask, 3000, 3000);
		}
	}

	/**
	 * 录音幅度显示条
	 * 
	 * @param signalEMA
	 */
	private void updateDisplay(double signalEMA) {
		// The empty overlay shrinks as the volume rises, revealing the full image beneath it. With
		// recordEmptyHeight 100 and a volume of 65: 100 - 100 × 25 / 50 = 50. At 90 or more the
		// height is 0; at 40 or less it is the full 100.
		int recordHeight = 0;
		if (signalEMA >= MAX_VOLUME) { // 音量不小于90
			recordHeight = 0;
		} else if (signalEMA < MAX_VOLUME && signalEMA > MIN_VOLUME) {
			recordHeight = recordEmptyHeight - (int) (recordEmptyHeight
					* (signalEMA - 40) / 50);
		} else {
			recordHeight = recordEmptyHeight;
		}
		ViewGroup.LayoutParams param = record_image_empty
				.getLayoutParams();
		param.height = recordHeight;
		record_image_empty.setLayoutParams(param);
	}

	@Override
	public void onRecordVolume(double volume) {
		Message msg = new Message();
		msg.what = VOLUME_VALUE;
		msg.arg1 = (int) volume;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {

	}

	@Override
	public void onEmotionDrawableId(int drawableId) {
		CharSequence emo = EmoticonManager.getInstance(this).getEmo(
				drawableId);
		int index = et_sendmessageEt.getSelectionStart();
		Editable etb = et_sendmessageEt.getText();
		int length = etb.length();
		if (index < length) {
			etb.insert(index, emo);
		} else {
			et_sendmessageEt.append(emo);
		}
		if (emo.length() + index >= 100) {
			et_sendmessageEt.setSelection(100);
		} else {
			et_sendmessageEt.setSelection(emo.length() + index);
		}
	}

	/**
	 * 列表滚动到最后一条
	 */
	private void onScrollLst() {
		// The 100 ms delay lets the list lay out new rows before it jumps to the last message.
		if (et_sendmessageEt != null) {
			et_sendmessageEt.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (noticeEntities != null && noticeEntities.size() > 0) {
						if (chatMsgLst != null) {
							chatMsgLst.setSelection(noticeEntities.size() - 1);
						}
					}
				}
			}, 100);
		}
	}

	/**
	 * 描述：上传语音
	 */
	private void uploadChatVoice(final String voiceFilePath, final int time, String lid) {
		// Non-VIP users get the purchase dialog instead, and the recording is not uploaded. For
		// VIP users, the calling thread sleeps 300 ms before the request is built.
		onScrollLst();
		// 判断是否是会员
		if(CityLoveApplication.getUserInfo().getVip() <= 0) {
			// 跳转购买界面
			showBuyVipDialog("抱歉，此功能仅限会员使用，是否开通会员?");
		} else { // 直接上传
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if( voiceFilePath == null) {
		
				Trace.d("voiceFilePath is null");
				return ;
			}
			isShowPromptContent = false;
			// The duration in seconds and the pin flag travel in the query, and the audio travels
			// in the multipart body.
			RequestInformation request = new RequestInformation(
					"http://api.example/hall/upvoice?"
							+ "length=" + time + "&is_top=" + (isMsgTop?1:0) , "POST");
			request.lid = lid;
			request.isHttpClient = false;
			// The boundary in this header must match the BOUNDARY string written in
			// onPrepareParams.
			request.addHeader("Connection", "Keep-Alive");
			request.addHeader("Charset", "UTF-8");
			request.addHeader("Content-Type",
					"multipart/form-data;boundary=7d4a6d158c9");
			Trace.d("request lid:" + request.lid);
			request.setRequestListener(new IRequestListener() {
				// Writes one multipart part named uploadedfile, holding the file streamed in
				// 512-byte chunks, followed by the closing boundary. If the file is missing, only
				// a message is shown and no body is written. I/O errors are printed, not thrown.
				@Override
				public boolean onPrepareParams(OutputStream out) throws AppException {
					if (FileUtil.isFileExist(voiceFilePath)) {
						String BOUNDARY = "7d4a6d158c9";
						DataOutputStream outStream = new DataOutputStream(out);
						// The file name is the text after the last "/" in the path.
						String fileName = voiceFilePath.substring(voiceFilePath
								.lastIndexOf("/") + 1);
						Trace.d(fileName);
						try {
							outStream.writeBytes("--" + BOUNDARY + "\r\n");
							outStream
									.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
											+ fileName + "\"\r\n");
							outStream.writeBytes("\r\n");
							int len;
							byte[] buffer = new byte[512];
							FileInputStream fis = new FileInputStream(new File(
									voiceFilePath));
							try {
								while ((len = fis.read(buffer)) != -1) {
									outStream.write(buffer, 0, len);
								}
							} finally {
								// The input stream is closed even if a write fails part-way
								// through.
								fis.close();
							}
							outStream.write("\r\n".getBytes());
							byte[] end_data = ("--" + BOUNDARY + "--\r\n")
									.getBytes();
							outStream.write(end_data);
							outStream.flush();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Utils.showMessage("文件不存在");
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
			});
			// On status 200 the text input is cleared and refocused. Otherwise the server's
			// message is shown centred.
			request.setCallback(new JsonCallback<BaseEntity>() {

						@Override
						public void onCallback(BaseEntity entity) {
							if (entity == null) {
								Utils.showMessage(Utils
										.trans(R.string.get_info_fail));
							} else {
								if (entity.getStat() == 200) {
					                et_sendmessageEt.setText("");// 初始化
									et_sendmessageEt.requestFocus();
								} else {
									Utils.showCenterMessage(entity.getMsg());
								}
							}
						}

						@Override
						public void onFailure(AppException e) {
							Utils.requestErrorTips();
						}
					}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

    private void sendMsg(String msg) {
    	// While a send is pending, further calls are ignored. The memo is URL-encoded as UTF-8 and
    	// goes with the pin flag as query parameters.
    	if(!isSendMsg) {
    	 isSendMsg = true;
	
		// 配置数据
		RequestInformation request = null;
		try {
			isShowPromptContent = false;
			request = new RequestInformation("http://api.example/hall/msg"
					+ "?memo="
					+ URLEncoder.encode(msg, "utf-8")
					+ "&is_top=" + (isMsgTop?1:0), "GET");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		request.setCallback(new JsonCallback<BaseEntity>() {

					@Override
					public void onCallback(BaseEntity entity) {
						// The guard is released in both callbacks so the user can send again.
						isSendMsg = false;
						if (entity == null) {
							Utils.showMessage(Utils.trans(R.string.get_info_fail));
						} else {
							if (entity.getStat() == 200) {
								et_sendmessageEt.setText("");// 初始化
								et_sendmessageEt.requestFocus();
							} else {
								Utils.showCenterMessage(entity.getMsg());
							}
						}
					}

					@Override
					public void onFailure(AppException e) {
						isSendMsg = false;
						Utils.requestErrorTips();
					}
				}.setReturnType(BaseEntity.class));
		request.execute();
    	}
	}

	@Override
	public void onNetWorkReconn() {
		// Only the flag changes; the hall is not reloaded on reconnect.
		if (isNetError) { // 网络错误才需要更新
			isNetError = false;
		}
	}

	@Override
	public void onNetWorkError() {
		isNetError = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, back included, closes the emoticon panel or tool menu first and is consumed.
		// Only when neither is open does the default handling run.
		if (isViewVisble()) {
			setViewGone();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Quick repeated clicks are ignored for every button here.
		if(!BtnClickUtils.isFastDoubleClick()) {
		switch (v.getId()) {
		case R.id.face_menu: // 表情
			// The emoticon button toggles: an open panel closes and the keyboard returns; a closed
			// panel hides the keyboard, opens the panel and pins the prompt bar.
			if (emtionMenuFragment.isEmotionVisible()) {
				showSoftWare();
				emtionMenuFragment.setEmotionAnimationGone();
			} else {
				softHidden();
				emtionMenuView.setVisibility(View.VISIBLE);
				emtionMenuFragment.showEmtionView();
				emtionMenuFragment.setEmotionAnimationVisible();
				isShowPromptContent = true;
				promptShowLl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.editContent: // 编辑
			if (emtionMenuView.getVisibility() == View.VISIBLE) {
				emtionMenuView.setVisibility(View.GONE);
			}
			onScrollLst();
			break;
		case R.id.send: // 发送
			onScrollLst();
			// The send button's label is non-empty only while the input has text (set in
			// onTextChanged), so the same button either sends text or switches modes.
			if (sendMsgBtn.getText().toString().length() > 0) {
				if (et_sendmessageEt.getText().toString().length() <= 0) {
					Utils.showMessage("请输入聊天内容");
				} else {
					// 判断是否为Vip
					if(CityLoveApplication.getUserInfo().getVip() <= 0) {
						// 跳转购买界面
						showBuyVipDialog("抱歉，此功能仅限会员使用，是否开通会员?");
					} else { // 直接上传
						sendMsg(et_sendmessageEt.getText().toString());
					}
				}
			} else {
				// Switches to voice mode: hides the keyboard, text row and emoticon controls,
				// shows the hold-to-record bar and the voice pin toggle, and sets btn_vocie so
				// onTouchEvent handles the gesture.
				if (isSendMsgState) { // 切换到语音状态
					isShowPromptContent = true;
					showSendPromptTv.setText("最长60秒");
					promptShowLl.setVisibility(View.VISIBLE);
					isSendMsgState = false;
					btn_vocie = true;
					softHidden();
					contentLl.setVisibility(View.GONE);
					et_sendmessageEt.setVisibility(View.GONE);
					chatVoiceLayout.setVisibility(View.VISIBLE);
					voiceTopState.setVisibility(View.VISIBLE);
					if (isMsgTop) {
						voiceTopState
								.setBackgroundResource(R.drawable.msg_top_focus_shape);
					}
					sendMsgBtn
							.setBackgroundResource(R.drawable.citylove_chat_keyborad);
					faceMenuBtn.setVisibility(View.GONE);

					emtionMenuFragment.setMenuGone();
					emtionMenuFragment.setEmotionAnimationGone();
				} else { // 设置内容
					// In voice mode, the same button returns to text input.
					enterContentState();
				}
			}
			break;
		case R.id.scrollChatBottomImg: // 显示到最底端
			if (chatScrollLl != null) {
				chatScrollLl.setVisibility(View.GONE);
			}
			onScrollLst();
			break;
		// Both pin toggles flip the same isMsgTop flag and differ only in which view is restyled.
		case R.id.msgTopState: // 设置消息置顶
			setMsgTopState(false);
			break;
		case R.id.voiceTopState: // 声音消息置顶
			setMsgTopState(true);
			break;
		}
		}
	}
	
	private void showBuyVipDialog(String msg){
		// Only the positive button acts, by opening the VIP center; any other close type just
		// dismisses the dialog.
		CustomDialog buyVipCustomDialog = new CustomDialog(this, new CustomDialogListener() {
			@Override
			public void onDialogClosed(int closeType) {
				switch(closeType){
				case CustomDialogListener.BUTTON_POSITIVE:
					startActivity(new Intent(MsgHallActivity.this, VipCenterActivity.class));
					break;
				default:
					break;
				}
			}
		});
		buyVipCustomDialog.setCancelable(true);
		buyVipCustomDialog.setType(2);
		buyVipCustomDialog.setButtonText("开通VIP", "取消");
		buyVipCustomDialog.setCustomMessage(msg);
		if (!buyVipCustomDialog.isShowing()) {
			buyVipCustomDialog.show();
		}
	}

	/**
	 * 描述：置顶消息
	 * 
	 * @param isVoice
	 *            true 声音提示语 false 文字提示语
	 */
	private void setMsgTopState(boolean isVoice) {
		// Toggles isMsgTop and shows the matching price. Normal sending uses diamond and pinned
		// sending uses top_diamond, falling back to 1 or 100 when the response is missing or the
		// price is 0. For example, pinning with top_diamond 0 shows the 100-diamond label.
		if (isMsgTop) {
			isMsgTop = false;
			  if(msgAllEntity != null) {
		    	   if(msgAllEntity.getDiamond() != 0) {
					   showSendMoneyTv.setText(msgAllEntity.getDiamond() + "钻石");
		    	   } else {
					   showSendMoneyTv.setText("1个钻石");
		    	   }
		       } else {
				   showSendMoneyTv.setText("1个钻石");
		       }
			if (isVoice) {
				voiceTopState
						.setBackgroundResource(R.drawable.msg_top_normal_shape);
			} else {
				msgTopStateTv
						.setBackgroundResource(R.drawable.msg_top_normal_shape);
			}
		} else {
			isMsgTop = true;
			if(msgAllEntity != null) {
		    	   if(msgAllEntity.getTop_diamond() != 0) {
					   showSendMoneyTv.setText(msgAllEntity.getTop_diamond() + "钻石");
		    	   } else {
					   showSendMoneyTv.setText("100个钻石");
		    	   }
		       } else {
				   showSendMoneyTv.setText("100个钻石");
		       }
			if (isVoice) {
				voiceTopState
						.setBackgroundResource(R.drawable.msg_top_focus_shape);
			} else {
				msgTopStateTv
						.setBackgroundResource(R.drawable.msg_top_focus_shape);
			}
		}
	}

	/**
	 * 关闭菜单
	 */

	private void setViewGone() {
		// Closes the tool menu, the emoticon panel and the keyboard, in that order; softHidden at
		// the end runs in every case.
		if (emtionMenuFragment != null && emtionMenuFragment.isToolMenuVisible()) {
			showSoftWare();
			emtionMenuFragment.setMenuGone();
		}
		if (emtionMenuView != null) {
			if (emtionMenuView.getVisibility() == View.VISIBLE) {
				emtionMenuView.setVisibility(View.GONE);
			}
		}
		softHidden();
	}
	/**
	 * 是否可见
	 * 
	 * @return
	 */
	private boolean isViewVisble() {
		// True while either the emoticon panel view or the fragment's tool menu is showing;
		// onKeyDown uses it to decide whether to consume the key.
		return emtionMenuView.getVisibility() == View.VISIBLE || (emtionMenuFragment != null && emtionMenuFragment
				.isToolMenuVisible());
	}

	/**
	 * 输入内容状态
	 */
	private void enterContentState() {
		// Restores text mode: clears btn_vocie, resets the character counter from the current
		// text, shows the input, emoticon button and emoticon panel, hides the voice bar and voice
		// pin toggle, and restyles the text pin toggle if pinning is on.
		isSendMsgState = true;
		btn_vocie = false;
		isShowPromptContent = true;
		showSendPromptTv.setText(et_sendmessageEt.getText().toString()
				.length()
				+ "/100字");
		faceMenuBtn.setVisibility(View.VISIBLE);
		emtionMenuView.setVisibility(View.VISIBLE);
		et_sendmessageEt.setVisibility(View.VISIBLE);
		contentLl.setVisibility(View.VISIBLE);
		et_sendmessageEt.requestFocus();
		chatVoiceLayout.setVisibility(View.GONE);
		voiceTopState.setVisibility(View.GONE);
		
		if (isMsgTop) {
			msgTopStateTv
					.setBackgroundResource(R.drawable.msg_top_focus_shape);
		}
		sendMsgBtn
				.setBackgroundResource(R.drawable.citylove_chat_sound);
	}
	/**
	 * 隐藏软件盘
	 */
	private void softHidden() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the input field's window token, so it needs et_sendmessageEt to be assigned.
		imm.hideSoftInputFromWindow(et_sendmessageEt.getWindowToken(), 0);
	}

	/**
	 * 显示软件盘
	 */
	private void showSoftWare() {
		/** 降键盘隐藏，弹出表情,需重新弹出软件盘 **/
		et_sendmessageEt.requestFocus();
		// Focus is requested first so the implicit show request targets the message input.
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m.showSoftInput(et_sendmessageEt, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// All list and banner playback stops whenever the screen leaves view.
		stopAllAudio();
		ChatRoomManager.getInstance().setPausePlaying(false);
	}

	/**
	 * 描述：停止所有播放
	 */
	private void stopAllAudio() {
		// Each player is stopped if it exists: the list adapter and the three banner fragments.
		if (msgHallAdapter != null) {
			msgHallAdapter.stopPlay();
		}
		if (topFragmentFirst != null) {
			topFragmentFirst.stopPlay();
		}
		if (topFragmentSecond != null) {
			topFragmentSecond.stopPlay();
		}
		if (topFragmentLast != null) {
			topFragmentLast.stopPlay();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the two registrations from initializeViews and stops the banner rotation.
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		if (systemNoticeReceiver != null) {
			unregisterReceiver(systemNoticeReceiver);
		}
		if (bannerTimer != null) {
			bannerTimer.cancel();
		}
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
