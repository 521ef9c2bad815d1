/*
 * Shows one date listing, whose id comes in through the launching intent, and lets the viewer
 * join, quit, message the poster, report the date or, as its owner, end it and approve applicants.
 * loadOnDateDetailData fetches the detail once, stores the entity, visitor list and applicant list
 * in fields, then calls changeJoinState and setViewData, which inflate different ViewStubs for the
 * owner and for other users. The join, quit, report, end and approve requests all run
 * asynchronously, and their callbacks update those same fields and views. A recorded voice clip is
 * downloaded on demand, played with SpeexPlayer, and its completion is handed back through
 * mHandler. The static Utils.CURR_DATES_DETAIL_ID is set to this date's id while the screen is in
 * front and reset to 0 on stop and destroy.
 */
package com.welvivel.citylove.ondate.square;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.baidumap.BaiduActivity;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.TitleNavView.TitleListener;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.ChatMsgActivity;
import com.welvivel.citylove.msg.ChatPicBrowseActivity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.ondate.dbhelper.DatesManager;
import com.welvivel.citylove.ondate.entity.DatingJoinEntity;
import com.welvivel.citylove.ondate.entity.OndateDetailVistorEntity;
import com.welvivel.citylove.ondate.entity.OndateDetialEntity;
import com.welvivel.citylove.ondate.entity.OndateSquareEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.photos.CommentTopRightDialog;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.MyGridView;
import com.welvivel.citylove.userinfo.view.MyListView;

import java.util.ArrayList;

public class OndatingDetailActivity extends BaseFragmentActivity implements
		TitleListener, OnClickListener {
	/**
	 * Caches views looked up by retrieveView, keyed by view id, so repeated setText/setVisible
	 * calls avoid searching the hierarchy again.
	 */
	private SparseArray<View> views;
	public final static String INTENT_ONDETAIL_ID_KEY = "INTENT_ONDETAIL_ID_KEY";
	/**
	 * Date id read from the intent extra; it defaults to 0 when the extra is absent and is
	 * appended to every request URL.
	 */
	private int id;
	private TitleNavView titleView;
	/**
	 * Guards both the join and the quit request, so only one of them can be in flight at a time;
	 * it is cleared in every callback path.
	 */
	private boolean isRequest = false;
	private OndateSquareEntity ondateDetailEntity;
	/**
	 * True when the server reports is_apply == 1 or a join succeeds, false after a successful
	 * quit; changeJoinState renders the join button from it.
	 */
	private boolean isJoin;
	private Button ondate_join_btn;
	private ArrayList<OndateDetailVistorEntity> visitEntities;
	private ArrayList<DatingJoinEntity> applyEntities;
	private EnhancedQuickAdapter<OndateDetailVistorEntity> mVisitAdapter;
	private GridView visitMyGrd;
	private GridView visitOtherGrd;
	private ListView joinMyLst;
	private EnhancedQuickAdapter<DatingJoinEntity> mApplyAdapter;
	/**
	 * The player currently in use, or null when nothing plays; a non-null value makes the voice
	 * button act as a stop button.
	 */
	private SpeexPlayer sPlayer;
	private CustomDialog customJoinSuccDialog;
	private CustomDialog customQuitDialog;
	/**
	 * Runs on the thread that created the activity, so the completion listener, which may fire
	 * elsewhere, posts here to touch the button safely.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case VOICE_COMPLETION:
				if (msg.obj != null) {
					((Button) msg.obj)
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ondate_voice_play, 0, 0, 0);
				}
				// Stops and drops the player, so the next tap on the voice button starts a new
				// playback instead of stopping.
				if (OndatingDetailActivity.this.sPlayer != null) {
					OndatingDetailActivity.this.sPlayer.stopPlay();
				}
				OndatingDetailActivity.this.sPlayer = null;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	private static final int VOICE_COMPLETION = 0;

	@Override
	protected void setContentView() {
		// Read here, before the layout is set, so that initializeData and onResume can already use
		// the id.
		id = getIntent().getIntExtra(INTENT_ONDETAIL_ID_KEY, 0);
		// Publishes which date detail is on screen; onResume sets it again because onStop resets
		// it to 0.
		Utils.CURR_DATES_DETAIL_ID = id;
		views = new SparseArray<View>();
		setContentView(R.layout.ondate_suqare_detail);
	}

	@Override
	protected void initializeViews() {
		titleView = new TitleNavView(findViewById(R.id.topLayout), "详情", this,
				true, false);
		findViewById(R.id.ondate_send_msg_btn).setOnClickListener(this);
		ondate_join_btn = (Button) findViewById(R.id.ondate_join_btn);

		ondate_join_btn.setOnClickListener(this);
		// The loading overlay stays visible until the detail request's callback hides it, whether
		// it succeeds or fails.
		setVisible(R.id.loadingLayout, true);
	}

	@Override
	protected void initializeData() {
		loadOnDateDetailData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.CURR_DATES_DETAIL_ID = id;

		// The top-right menu leaves its choice in the static CommentTopRightDialog.currType; 7
		// triggers a report and 8 ends the date. The field is reset to 0 before acting, so a later
		// resume does not repeat the request.
		if (CommentTopRightDialog.currType == 7) {
			CommentTopRightDialog.currType = 0;
			requestReport();
		}
		if (CommentTopRightDialog.currType == 8) {
			CommentTopRightDialog.currType = 0;
			requestDateOver();
		}
		// If DatesManager still holds a local record for this date id and its owner's uid, it is
		// deleted once the detail has loaded. Integer.parseInt assumes the uid string is numeric.
		if (ondateDetailEntity != null
				&& ondateDetailEntity.getUid() != null
				&& DatesManager.getInstance().checkIsDates(id,
						Integer.parseInt(ondateDetailEntity.getUid()))) {
			DatesManager.getInstance().delDates(id,
					Integer.parseInt(ondateDetailEntity.getUid()));
		}
	}

	// 举报活动
	private void requestReport() {
		// Does nothing until the detail has loaded, because the report URL needs the owner's uid.
		if (ondateDetailEntity != null) {
			showProgressDialog("正在处理，请稍候...");
			// A progress dialog blocks the UI; both callbacks cancel it before showing the server
			// message or a generic failure text.
			RequestInformation request = new RequestInformation(
					UrlHelper.getDatesReportUrl(ondateDetailEntity.getUid(), id),
					"GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					cancelProgressDialog();
					if (callback != null) {
						Utils.showCenterMessage(callback.getMsg());
					}
				}

				@Override
				public void onFailure(AppException e) {
					cancelProgressDialog();
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	/**
	 * Asks the server to close the date. On stat 200 it marks the local entity as over (is_over =
	 * 1) and hides the top-right menu, since an ended date offers no more actions.
	 */
	private void requestDateOver() {
		if (ondateDetailEntity != null) {
			showProgressDialog("正在处理，请稍候...");
			RequestInformation request = new RequestInformation(
					"http://api.example/dates/stop?id=" + id, "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					cancelProgressDialog();
					if (callback != null) {
						// The server message is shown whether or not the stat is 200; only 200
						// changes local state.
						if (callback.getStat() == 200) {
							ondateDetailEntity.setIs_over(1);
							if (titleView != null) {
								titleView.setRightGone();
							}
						}
						Utils.showCenterMessage(callback.getMsg());
					}
				}

				@Override
				public void onFailure(AppException e) {
					cancelProgressDialog();
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		// Nothing happens before the detail loads. The owner gets the option to end the date;
		// anyone else gets the report option.
		if (ondateDetailEntity != null) {
			Intent intent = new Intent(this, CommentTopRightDialog.class);
			// Owner detection compares the logged-in uid string with the date's uid string; the
			// same test is used in setViewData and loadOnDateDetailData.
			if (CityLoveApplication.getUserInfo().getUid()
					.equals(ondateDetailEntity.getUid())) {
				intent.putExtra("INTENT_IS_OVER_KEY", true);
			} else {
				intent.putExtra("INTENT_IS_REPORT_DATE_KEY", true);
			}

			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that follow too quickly after the previous one are ignored, which keeps duplicate
		// join or chat actions from firing.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.ondate_join_layout:
			Utils.showCenterMessage("onclick join layout:" + isJoin);
			break;
		case R.id.ondate_send_msg_btn:
			startChatUI(false);
			break;
		case R.id.ondate_join_btn:
			if (ondateDetailEntity == null) {
				Utils.showMessage("获取详情失败，请重试");
				return;
			}
			if (isJoin) {
				showQuitJoinPromptDialog("放弃报名后，约会将无法在我的约会列表中查看。是否确认放弃?");
			} else {
				// A target of 0 accepts everyone; otherwise it must equal the user's sex. For
				// example, target 2 with user sex 1 fails and shows the restriction message, which
				// names the other sex because the target is not 1.
				if (ondateDetailEntity.getTarget() == 0
						|| ondateDetailEntity.getTarget() == CityLoveApplication
								.getUserInfo().getSex()) {
					requestJoinOnDate();
				} else {
					Utils.showMessage("该约会只限"
							+ (ondateDetailEntity.getTarget() == 1 ? "男生"
									: "女生"));
				}
			}
			break;
		default:
			break;
		}
	}

	private void requestJoinOnDate() {
		// Returns silently while a join or quit request is already running, so repeated taps send
		// at most one request.
		if (!isRequest) {
			isRequest = true;
			RequestInformation request = new RequestInformation(
					"http://api.example/dates/apply?id=" + id, "GET");
			Trace.d("join url:http://api.example/dates/myapply?page=" + id);
			request.setCallback(new JsonCallback<BaseEntity>() {
				@Override
				public void onCallback(BaseEntity callback) {
					isRequest = false;
					// Success flips the button to its quit state and offers a chat prompt; any
					// other stat only shows the server message and leaves isJoin unchanged.
					if (callback.getStat() == 200) {
						isJoin = true;
						changeJoinState();
						showJoinPromptDialog(Utils
								.trans(R.string.ondate_join_succ_prompt));
					} else {
						Utils.showCenterMessage(callback.getMsg());
					}
				}

				@Override
				public void onFailure(AppException e) {
					isRequest = false;
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	private void requestQuitOnDateData() {
		// Shares the isRequest guard with requestJoinOnDate, so a quit cannot overlap a pending
		// join.
		if (!isRequest) {
			isRequest = true;
			RequestInformation request = new RequestInformation(
					"http://api.example/dates/quit?id=" + id, "GET");
			Trace.d("quit url:http://api.example/dates/quit?id=" + id);
			request.setCallback(new JsonCallback<BaseEntity>() {
				@Override
				public void onCallback(BaseEntity callback) {
					isRequest = false;
					// On success the button returns to its join state; on other stats isJoin is
					// kept.
					if (callback.getStat() == 200) {
						isJoin = false;
						changeJoinState();
					} else {
						Utils.showCenterMessage(callback.getMsg());
					}
				}

				@Override
				public void onFailure(AppException e) {
					isRequest = false;
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	private void showQuitJoinPromptDialog(String msg) {
		// The dialog and its listener are created once and reused. Only the positive button sends
		// the quit request; any other close type does nothing.
		if (customQuitDialog == null) {
			customQuitDialog = new CustomDialog(this,
					new CustomDialogListener() {
						@Override
						public void onDialogClosed(int closeType) {
							switch (closeType) {
							case CustomDialogListener.BUTTON_POSITIVE:
								requestQuitOnDateData();
								break;
							}
						}
					});
		}
		customQuitDialog.setCustomMessage(msg);
		customQuitDialog.setCancelable(false);
		customQuitDialog.setType(2);
		customQuitDialog.setButtonText("放弃报名", "取消");
		// Showing an already visible dialog again is skipped, so a repeated call only refreshes
		// the message and buttons.
		if (!customQuitDialog.isShowing()) {
			customQuitDialog.show();
		}
	}

	private void showJoinPromptDialog(String msg) {
		if (customJoinSuccDialog == null) {
			customJoinSuccDialog = new CustomDialog(this,
					new CustomDialogListener() {
						@Override
						public void onDialogClosed(int closeType) {
							switch (closeType) {
							case CustomDialogListener.BUTTON_POSITIVE:
								// The positive button opens the chat with isJoinSucc set to true,
								// which first stores the join prompt as a local message.
								startChatUI(true);
								break;
							}
						}
					});
		}
		customJoinSuccDialog.setCustomMessage(msg);
		customJoinSuccDialog.setCancelable(false);
		customJoinSuccDialog.setType(2);
		customJoinSuccDialog.setButtonText("聊一聊", "取消");
		if (!customJoinSuccDialog.isShowing()) {
			customJoinSuccDialog.show();
		}
	}

	private void startChatUI(boolean isJoinSucc) {
		if (ondateDetailEntity != null) {
			// The conversation id is derived from the owner's uid and the current user's uid, so
			// both the stored prompt message and the chat screen use the same conversation.
			String mid = Utils.getChatMid(
					String.valueOf(ondateDetailEntity.getUid()),
					CityLoveApplication.getUserInfo().getUid());
			if (isJoinSucc) {
				ChatContentEntity tempEntity = new ChatContentEntity(
						Utils.trans(R.string.ondate_join_succ_prompt));
				// One millisecond timestamp serves as the local message id, and divided by 1000 as
				// the add time in seconds; for example "12345678" gives an add time of "12345".
				String currLid = String
						.valueOf(System.currentTimeMillis());
				DBChatMsgEntity proMsg = new DBChatMsgEntity();
				proMsg.setAdd_time(String.valueOf(Long.parseLong(currLid) / 1000));
				proMsg.setMsg(JsonParser.serializeToJson(tempEntity));
				// The send state is 1 only when the socket is both logged in and connected,
				// otherwise 0.
				proMsg.setSendState(Utils.isSocketLogin
						&& Utils.isSocketConnected ? 1 : 0);
				proMsg.setLid(currLid);
				proMsg.setSend_uid(CityLoveApplication.getUserInfo().getUid());
				proMsg.setType(100);
				MsgDetailDBManager.getInstance().insertChatMsgToDb(proMsg, mid);
			}

			DBChatLstEntity chatRommEntity = new DBChatLstEntity();
			chatRommEntity.setMid(mid);
			chatRommEntity.setOwnerUid(Integer.parseInt(CityLoveApplication
					.getUserInfo().getUid()));
			chatRommEntity.setNickname(ondateDetailEntity.getNickname());
			chatRommEntity.setFace(ondateDetailEntity.getFace());
			chatRommEntity.setSex(String.valueOf(ondateDetailEntity.getSex()));
			chatRommEntity.setAge(String.valueOf(ondateDetailEntity.getAge()));
			chatRommEntity.setDistance(ondateDetailEntity.getDistance());
			// The chat list entry carries the owner's profile and the unread count stored for this
			// conversation and current user before the chat screen opens.
			chatRommEntity.setNewMsgTotal(DBChatLstManager.getInstance()
					.getChatRoomNewMsgTotal(mid,
							Integer.parseInt(CityLoveApplication.getUserInfo().getUid())));
			ChatMsgActivity.startChatMsgActivity(this, mid, chatRommEntity);
		}
	}

	private void setViewData() {
		if (ondateDetailEntity != null) {
			Trace.d("uid:" + ondateDetailEntity.getUid() + " my id:"
					+ CityLoveApplication.getUserInfo().getUid());
			// Non-owners see the poster's header and, while the date is not over, the join
			// controls; owners see their applicants and visitors instead.
			if (!CityLoveApplication.getUserInfo().getUid()
					.equals(ondateDetailEntity.getUid())) {
				ViewStub headStub = (ViewStub) findViewById(R.id.date_my_head_stub);
				// findViewById returns null once a stub has been inflated, so this block fills the
				// header only the first time setViewData runs.
				if (headStub != null) {
					headStub.inflate();
					setImageUrl(R.id.ondate_square_head_img,
							ondateDetailEntity.getFace());
					setOnClickListener(R.id.ondate_square_head_img,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									UserSpaceActivity.startUserSpaceUI(
											OndatingDetailActivity.this,
											ondateDetailEntity.getUid(),
											ondateDetailEntity.getNickname());
								}
							});
					setText(R.id.ondate_square_nickname_tv,
							ondateDetailEntity.getNickname());
					// A height of 0 keeps the height view in its layout default and adds the "cm"
					// text only for a known height.
					if (ondateDetailEntity.getHeight() != 0) {
						setText(R.id.height, ondateDetailEntity.getHeight()
								+ "cm");
						setVisible(R.id.height, true);
					}
					// Pay type 0 and 1 each get their own colour and label; any other value,
					// including unknown ones, is shown as AA.
					if (ondateDetailEntity.getPay_type() == 0) {
						setTextColorRes(R.id.ondate_square_pay_type_tv,
								R.color.ondate_square_pay_me);
						setText(R.id.ondate_square_pay_type_tv, "我买单");
					} else if (ondateDetailEntity.getPay_type() == 1) {
						setTextColorRes(R.id.ondate_square_pay_type_tv,
								R.color.ondate_square_pay_other);
						setText(R.id.ondate_square_pay_type_tv, "求请客");
					} else {
						setTextColorRes(R.id.ondate_square_pay_type_tv,
								R.color.ondate_square_pay_aa);
						setText(R.id.ondate_square_pay_type_tv, "AA");
					}

					// Only sex 1 uses the male badge; every other value falls back to the female
					// badge, and the age is shown inside the badge.
					if (ondateDetailEntity.getSex() == 1) {
						setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_male);
					} else {
						setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_female);
					}
					setText(R.id.sex_age_tv,
							String.valueOf(ondateDetailEntity.getAge()));
					setText(R.id.ondate_square_distance_tv,
							ondateDetailEntity.getDistance());
				}
				// When the date is over, the join area and its divider are hidden, so non-owners
				// can no longer join.
				setVisible(R.id.ondate_join_layout,
						ondateDetailEntity.getIs_over() != 1);
				setVisible(R.id.date_line_layout,
						ondateDetailEntity.getIs_over() != 1);
			} else {
				// The owner viewing the date also clears any local DatesManager record for it, the
				// same cleanup that onResume does.
				if (DatesManager.getInstance().checkIsDates(id,
						Integer.parseInt(ondateDetailEntity.getUid()))) {
					DatesManager.getInstance().delDates(id,
							Integer.parseInt(ondateDetailEntity.getUid()));
				}
				// Owners have no join or message bar, so the whole bottom layout is removed.
				setVisible(R.id.ondate_detail_bottom_layout, false);
				ViewStub applyStub = (ViewStub) findViewById(R.id.date_my_join_stub);
				if (applyStub != null) {
					applyStub.inflate();
					// A non-empty applicant list shows the count and the list; null or empty shows
					// the prompt text instead.
					if (applyEntities != null && applyEntities.size() > 0) {
						setVisible(R.id.date_my_join_prompt_tv, false);
						setVisible(R.id.date_my_join_lst_layout, true);
						setText(R.id.date_my_join_num_tv,
								Utils.trans(R.string.ondate_join_num_str,
										applyEntities.size()));
						joinMyLst = (MyListView) findViewById(R.id.date_my_join_lst);
						setApplyAdapterData();
					} else {
						setVisible(R.id.date_my_join_lst_layout, false);
						setVisible(R.id.date_my_join_prompt_tv, true);
					}
				}
				// The owner's visitor grid is inflated only when there is at least one visitor;
				// otherwise its stub stays uninflated.
				if (visitEntities != null && visitEntities.size() > 0) {
					ViewStub visitStub = (ViewStub) findViewById(R.id.date_my_visit_stub);
					if (visitStub != null) {
						visitStub.inflate();
						visitMyGrd = (MyGridView) findViewById(R.id.ondate_look_grd);
						setMyVisitAdapterData();
					}
				}

			}
			setText(R.id.ondate_square_theme_tv, ondateDetailEntity.getTheme());
			setText(R.id.ondate_square_time_tv, ondateDetailEntity.getTime());
			// A non-blank picture is used as the illustration; otherwise a 100 by 100 map image is
			// requested for the latitude, longitude and shop name.
			if (ondateDetailEntity.getPic() != null
					&& ondateDetailEntity.getPic().trim().length() > 0) {
				setImageUrl(R.id.ondate_square_instr_img,
						ondateDetailEntity.getPic());
			} else {
				setImageUrl(
						R.id.ondate_square_instr_img,
						Utils.getMapUrl(
								String.valueOf(ondateDetailEntity.getLat()),
								String.valueOf(ondateDetailEntity.getLon()),
								100, 100, ondateDetailEntity.getShop()));
			}
			setOnClickListener(R.id.ondate_square_instr_img,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The same blank test decides the click: a picture opens the
							// single-item photo browser at position 0, and a map thumbnail opens
							// the map screen.
							if (ondateDetailEntity.getPic() != null
									&& ondateDetailEntity.getPic().trim()
											.length() > 0) {
								ArrayList<String> photoLst = new ArrayList<String>();
								photoLst.add(ondateDetailEntity.getPic());
								Intent intent = new Intent(
										OndatingDetailActivity.this,
										ChatPicBrowseActivity.class);
								intent.putExtra("INTENT_SHOW_TOP_KEY", false);
								intent.putExtra("INTENT_BROWSE_POS_KEY", 0);
								intent.putExtra("INTENT_BROWSE_LST_KEY", photoLst);
								startActivity(intent);
							} else {
								startBaiduMapView();
							}
						}
					});
			// Visit and applicant counts come from the entity fields and are formatted through
			// string resources.
			setText(R.id.ondate_square_look_tv, Utils.trans(
					R.string.ondate_square_look_str, ondateDetailEntity.getVisit()));
			setText(R.id.ondate_square_join_tv, Utils.trans(
					R.string.ondate_square_join_str, ondateDetailEntity.getPeople()));
			// A blank or null shop name falls back to the address text.
			setText(R.id.ondate_square_shop_name_tv, ondateDetailEntity.getShop() != null
                    && ondateDetailEntity.getShop().trim().length() > 0 ? ondateDetailEntity.getShop() :
                    ondateDetailEntity.getAddress());
			setVisible(R.id.date_over_img, ondateDetailEntity.getIs_over() == 1);
			// The voice button is shown and wired only when voice_time is non-zero; its label is
			// the length in seconds, for example "15s".
			setVisible(R.id.publishThemeVoiceBtn, ondateDetailEntity.getVoice_time() != 0);
			if (ondateDetailEntity.getVoice_time() != 0) {
				setText(R.id.publishThemeVoiceBtn,
						ondateDetailEntity.getVoice_time() + "s");
				setOnClickListener(R.id.publishThemeVoiceBtn,
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// With no player, tapping starts playback of the date's voice URL;
								// with a player that is not paused, tapping stops it and clears
								// the field.
								if (OndatingDetailActivity.this.sPlayer == null) {
									OndatingDetailActivity.this
											.playCurrVoice(
													ondateDetailEntity
															.getVoice(),
													(Button) findViewById(R.id.publishThemeVoiceBtn));
								} else {
									if (!OndatingDetailActivity.this.sPlayer
											.isPaused()) {
										OndatingDetailActivity.this.sPlayer
												.stopPlay();
										OndatingDetailActivity.this.sPlayer = null;
									}
								}

							}
						});
			}

			// Types 1 to 5 each choose a subject icon and matching dots; type 4 pairs its subject
			// icon with the trip dots, and every other value uses the generic set.
			if (ondateDetailEntity.getType() == 1) {
				setBackgroundRes(R.id.ondate_square_subjuect_img,
						R.drawable.date_feed_subject_dine);
				setBackgroundRes(R.id.ondate_square_dot_one_img,
						R.drawable.date_feed_dot_dine);
				setBackgroundRes(R.id.ondate_square_dot_two_img,
						R.drawable.date_feed_dot_dine);
			} else if (ondateDetailEntity.getType() == 2) {
				setBackgroundRes(R.id.ondate_square_subjuect_img,
						R.drawable.date_feed_subject_movie);
				setBackgroundRes(R.id.ondate_square_dot_one_img,
						R.drawable.date_feed_dot_movie);
				setBackgroundRes(R.id.ondate_square_dot_two_img,
						R.drawable.date_feed_dot_movie);
			} else if (ondateDetailEntity.getType() == 3) {
				setBackgroundRes(R.id.ondate_square_subjuect_img,
						R.drawable.date_feed_subject_karaoke);
				setBackgroundRes(R.id.ondate_square_dot_one_img,
						R.drawable.date_feed_dot_karaoke);
				setBackgroundRes(R.id.ondate_square_dot_two_img,
						R.drawable.date_feed_dot_karaoke);
			} else if (ondateDetailEntity.getType() == 4) {
				setBackgroundRes(R.id.ondate_square_subjuect_img,
						R.drawable.date_feed_subject_foot);
				setBackgroundRes(R.id.ondate_square_dot_one_img,
						R.drawable.date_feed_dot_trip);
				setBackgroundRes(R.id.ondate_square_dot_two_img,
						R.drawable.date_feed_dot_trip);
			} else if (ondateDetailEntity.getType() == 5) {
				setBackgroundRes(R.id.ondate_square_subjuect_img,
						R.drawable.date_feed_subject_sport);
				setBackgroundRes(R.id.ondate_square_dot_one_img,
						R.drawable.date_feed_dot_sport);
				setBackgroundRes(R.id.ondate_square_dot_two_img,
						R.drawable.date_feed_dot_sport);
			} else {// 其它
				setBackgroundRes(R.id.ondate_square_subjuect_img,
						R.drawable.date_feed_subject_more);
				setBackgroundRes(R.id.ondate_square_dot_one_img,
						R.drawable.date_feed_dot_more);
				setBackgroundRes(R.id.ondate_square_dot_two_img,
						R.drawable.date_feed_dot_more);
			}
		}
	}

	/**
	 * Opens the map screen with the date's address and coordinates as strings, and tells it not to
	 * show its right-side button.
	 */
	private void startBaiduMapView() {
		Intent intent = new Intent(this, BaiduActivity.class);
		intent.putExtra("INTENT_ADDRESS_KEY",
				ondateDetailEntity.getAddress());
		intent.putExtra("INTENT_LAT_KEY",
				String.valueOf(ondateDetailEntity.getLat()));
		intent.putExtra("INTENT_LON_KEY",
				String.valueOf(ondateDetailEntity.getLon()));
		intent.putExtra("INTENT_IS_SHOW_RIGHT_KEY", false);
		startActivity(intent);
	}

	// 本地录音文件存在则直接播放，否则先下载
	private void playCurrVoice(String voiceUrl, Button btn) {
		// The local cache file name is the last path segment of the URL, so a file that was
		// downloaded once plays without another request.
		if (FileUtil.isFileExist(FileUtil.RECORD_PATH + getVoiceTag(voiceUrl))) {
			Trace.d("本地录音文件存在");
			btn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ondate_voice_pause, 0, 0, 0);
			startPlayVoice(FileUtil.RECORD_PATH + getVoiceTag(voiceUrl), btn);
		} else {
			downFile(voiceUrl, btn);
		}
	}

	// 下载文件
	private void downFile(final String voiceUrl, final Button playBtn) {
		// The record directory is created before the download so that the PathCallback can write
		// the file there.
		FileUtil.createDir(FileUtil.RECORD_PATH);
		RequestInformation request = new RequestInformation(voiceUrl,
				"GET");
		request.setProgressChangeListener(new IProgressListener() {
			@Override
			public void progressChanged(int status, int progress, String operationName) {
				// Playback starts from the progress listener when progress reaches 100; the path
				// callbacks are left empty, so a failed download starts nothing.
				if (progress == 100) {
					Trace.d("fileName:" + getVoiceTag(voiceUrl));
					playBtn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ondate_voice_pause, 0, 0, 0);
					String localVoicePath = FileUtil.RECORD_PATH
							+ getVoiceTag(voiceUrl);
					startPlayVoice(localVoicePath, playBtn);
				}
			}
		});
		request.setCallback(new PathCallback() {

			@Override
			public void onFailure(AppException e) {
			}

			@Override
			public void onCallback(String callback) {
			}

		}.setFilePath(FileUtil.RECORD_PATH + getVoiceTag(voiceUrl)));
		request.execute();
	}

	/**
	 * Returns the text after the last '/', for example "a/b/c.spx" gives "c.spx"; a URL without
	 * '/' is returned whole because lastIndexOf gives -1 and +1 makes 0; null gives an empty tag.
	 */
	private String getVoiceTag(String voiceUrl) {
		return voiceUrl == null ? "" : voiceUrl.substring(voiceUrl
				.lastIndexOf("/") + 1);
	}

	private void startPlayVoice(String localVoicePath, final Button btn) {
		// Asks ChatRoomManager to pause its playing while this clip plays; onStop sets the flag
		// back to false.
		ChatRoomManager.getInstance().setPausePlaying(true);
		// The old player's completion listener is removed before stopping it, so a late completion
		// cannot post a message that would null out the new sPlayer.
		if (sPlayer != null) {
			sPlayer.setSpeexCompletionListener(null);
			sPlayer.stopPlay();
		}
		sPlayer = new SpeexPlayer(localVoicePath);
		sPlayer.startPlay();
		// The listener is attached after startPlay; it passes the button so the handler can
		// restore its play icon.
		sPlayer.setSpeexCompletionListener(new SpeexDecoder.SpeexCompletionListener() {
			@Override
			public void onCompletion() {
				Message msg = new Message();
				msg.what = VOICE_COMPLETION;
				msg.obj = btn;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Fetches the detail once; on stat 200 it stores the entity and both lists, then renders. Any
	 * other result, including a null response or a network failure, hides the loading overlay and
	 * every content area and shows a message.
	 */
	private void loadOnDateDetailData() {
		RequestInformation request = new RequestInformation(
				"http://api.example/dates/detail?id=" + id, "GET");
		request.setCallback(new JsonCallback<OndateDetialEntity>() {
			@Override
			public void onCallback(OndateDetialEntity callback) {
				if (callback != null && callback.getStat() == 200) {
					setVisible(R.id.loadingLayout, false);
					ondateDetailEntity = callback.getInfo();
					visitEntities = callback.getVisit();
					applyEntities = callback.getApply();
					// Only is_apply == 1 counts as already joined; any other value shows the join
					// state.
					isJoin = (callback.getIs_apply() == 1 ? true : false);
					changeJoinState();
					if (ondateDetailEntity != null) {
						// The top-right menu is shown to every non-owner, but to the owner only
						// while the date is not over, since the owner's only menu action is ending
						// it.
						if (!CityLoveApplication.getUserInfo().getUid()
								.equals(ondateDetailEntity.getUid())) {
							titleView
									.setRightResId(R.drawable.title_menu_switch_selector);
						} else {
							if (ondateDetailEntity.getIs_over() != 1) {
								if (titleView != null) {
									titleView
											.setRightResId(R.drawable.title_menu_switch_selector);
								}
							}
						}
						setViewData();
						// The address row is inflated only when an address exists, and tapping it
						// opens the map screen.
						if (ondateDetailEntity.getAddress() != null) {
							ViewStub addressStub = (ViewStub) findViewById(R.id.ondate_square_address_stub);
							if (addressStub != null) {
								addressStub.inflate();
								setText(R.id.ondate_square_address_tv,
										ondateDetailEntity.getAddress());
								setOnClickListener(
										R.id.ondate_square_address_tv,
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												startBaiduMapView();
											}
										});
							}
						}
						// The memo stub is inflated on every successful load, even when the memo
						// is null.
						ViewStub instrStub = (ViewStub) findViewById(R.id.ondate_square_instr_stub);
						if (instrStub != null) {
							instrStub.inflate();
							setText(R.id.ondate_square_instr_tv,
									ondateDetailEntity.getMemo());
						}

						ViewStub objStub = (ViewStub) findViewById(R.id.ondate_square_obj_stub);
						if (objStub != null) {
							objStub.inflate();
							// Target 1 shows the male-only icon and label and 2 the female-only
							// ones; every other value, including 0, shows the unrestricted pair.
							if (ondateDetailEntity.getTarget() == 1) {
								setBackgroundRes(
										R.id.ondate_square_obj_icon_img,
										R.drawable.date_detail_icon_male);
								setText(R.id.ondate_square_obj_tv, "限男生");
							} else if (ondateDetailEntity.getTarget() == 2) {
								setText(R.id.ondate_square_obj_tv, "限女生");
								setBackgroundRes(
										R.id.ondate_square_obj_icon_img,
										R.drawable.date_detail_icon_female);
							} else {
								setBackgroundRes(
										R.id.ondate_square_obj_icon_img,
										R.drawable.date_detail_icon_unisex);
								setText(R.id.ondate_square_obj_tv, "不限");
							}
						}

					}

					if (visitEntities != null) {
						Trace.d("visitEntities size:" + visitEntities.size());
					} else {
						Trace.d("visit is null");
					}
					if (applyEntities != null) {
						Trace.d("apply entities size:" + applyEntities.size());
					} else {
						Trace.d("apply is null");
					}

					// The general visitor stub is for non-owners; owners get their grid from
					// date_my_visit_stub in setViewData. Both layouts use the same grid id.
					if (ondateDetailEntity != null
							&& !CityLoveApplication.getUserInfo().getUid()
							.equals(ondateDetailEntity.getUid())) {
						ViewStub lookStub = (ViewStub) findViewById(R.id.date_visit_stub);
						if (lookStub != null) {
							lookStub.inflate();
							if (visitEntities != null
									&& visitEntities.size() > 0) {
								visitOtherGrd = (MyGridView) findViewById(R.id.ondate_look_grd);
								setVisitAdapterData();
							} else {
								setText(R.id.ondate_look_prompt_tv, "暂无人浏览");
							}
						}
					}

				} else {
					// A response that is null or has a stat other than 200 leaves the page empty
					// and shows the server message, or a generic text when there is no response.
					setVisible(R.id.loadingLayout, false);
					setVisible(R.id.detailLayout, false);
					setVisible(R.id.ondate_detail_look_layout, false);
					setVisible(R.id.ondate_detail_bottom_layout, false);
					Utils.showCenterMessage(callback != null ? callback.getMsg()
							: Utils.trans(R.string.get_info_fail));
				}
			}

			@Override
			public void onFailure(AppException e) {
				setVisible(R.id.loadingLayout, false);
				setVisible(R.id.detailLayout, false);
				setVisible(R.id.ondate_detail_look_layout, false);
				setVisible(R.id.ondate_detail_bottom_layout, false);
				Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(OndateDetialEntity.class));
		request.execute();
	}

	/**
	 * Builds the non-owner visitor grid. Each face opens that visitor's user space with an empty
	 * nickname, because the visitor entity supplies only a face and uid here.
	 */
	private void setVisitAdapterData() {
		if (mVisitAdapter == null) {
			mVisitAdapter = new EnhancedQuickAdapter<OndateDetailVistorEntity>(
					this, R.layout.ondate_detail_look_item, visitEntities) {
				@Override
				protected void convert(BaseAdapterHelper helper,
						final OndateDetailVistorEntity item, boolean isReverse) {
					helper.setImageUrl(R.id.ondate_look_img, item.getFace());
					helper.setOnClickListener(R.id.ondate_look_img,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									UserSpaceActivity.startUserSpaceUI(
											OndatingDetailActivity.this,
											item.getUid(), "");
								}
							});
				}
			};
			visitOtherGrd.setAdapter(mVisitAdapter);
		} else {
			// Once an adapter exists, later calls only swap its data, so the adapter stays bound
			// to whichever grid received it first.
			mVisitAdapter.replaceAll(visitEntities);
		}
	}

	/**
	 * Same adapter as setVisitAdapterData but bound to the owner's grid; both methods share the
	 * one mVisitAdapter field.
	 */
	private void setMyVisitAdapterData() {
		if (mVisitAdapter == null) {
			mVisitAdapter = new EnhancedQuickAdapter<OndateDetailVistorEntity>(
					this, R.layout.ondate_detail_look_item, visitEntities) {
				@Override
				protected void convert(BaseAdapterHelper helper,
						final OndateDetailVistorEntity item, boolean isReverse) {
					helper.setImageUrl(R.id.ondate_look_img, item.getFace());
					helper.setOnClickListener(R.id.ondate_look_img,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									UserSpaceActivity.startUserSpaceUI(
											OndatingDetailActivity.this,
											item.getUid(), "");
								}
							});
				}
			};
			visitMyGrd.setAdapter(mVisitAdapter);
		} else {
			mVisitAdapter.replaceAll(visitEntities);
		}
	}

	/**
	 * Builds the owner's applicant list with face, nickname and sex/age badge; each face opens the
	 * applicant's user space.
	 */
	private void setApplyAdapterData() {
		if (mApplyAdapter == null) {
			mApplyAdapter = new EnhancedQuickAdapter<DatingJoinEntity>(this,
					R.layout.ondate_my_join_item, applyEntities) {
				@Override
				protected void convert(final BaseAdapterHelper helper,
						final DatingJoinEntity item, boolean isReverse) {
					helper.setImageUrl(R.id.date_my_face_img, item.getFace());
					helper.setOnClickListener(R.id.date_my_face_img,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									UserSpaceActivity.startUserSpaceUI(
											OndatingDetailActivity.this,
											item.getUid(), item.getNickname());
								}
							});
					helper.setText(R.id.date_my_nickname_tv, item.getNickname());

					helper.setText(R.id.sex_age_tv,
							String.valueOf(item.getAge()));
					if (item.getSex() == 1) {
						helper.setBackgroundRes(R.id.sex_age_tv,
								R.drawable.sex_male);
					} else {
						helper.setBackgroundRes(R.id.sex_age_tv,
								R.drawable.sex_female);
					}
					Trace.d("item.getState:" + item.getStatus());
					// The agree button is hidden for applicants with status 1 and for every
					// applicant once the date is over.
					if (item.getStatus() == 1
							|| ondateDetailEntity.getIs_over() == 1) {
						helper.setVisible(R.id.date_my_agree_btn, false);
					} else {
						helper.setVisible(R.id.date_my_agree_btn, true);
						// The applicant's uid is stored as the button's tag, which is how
						// requestJoin finds the button again with findViewWithTag after the
						// request returns.
						helper.setTag(R.id.date_my_agree_btn, item.getUid());
						helper.setOnClickListener(R.id.date_my_agree_btn,
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										requestJoin(item.getUid(), helper);
									}
								});
					}
				}
			};
			joinMyLst.setAdapter(mApplyAdapter);
		} else {
			mApplyAdapter.replaceAll(applyEntities);
		}

	}

	/**
	 * Separate guard for approve requests, so one approval at a time can be pending regardless of
	 * the join/quit guard.
	 */
	private boolean isRequestJoin = false;

	/**
	 * Approves one applicant for this date. A second tap while a request is pending is ignored.
	 */
	private void requestJoin(final String uid, final BaseAdapterHelper helper) {
		if (!isRequestJoin) {
			isRequestJoin = true;
			RequestInformation request = new RequestInformation(
					UrlHelper.getDatesAgreeUrl(id, uid), "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {
				@Override
				public void onCallback(BaseEntity callback) {
					isRequestJoin = false;
					if (callback.getStat() == 200) {
						// The button is found by its uid tag rather than through the helper; it is
						// hidden only if it is still attached to the list.
						Button btn = (Button) joinMyLst.findViewWithTag(uid);
						if (btn != null) {
							btn.setVisibility(View.GONE);
						}
					} else {
						Utils.showCenterMessage(callback.getMsg());
					}

				}

				@Override
				public void onFailure(AppException e) {
					isRequestJoin = false;
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	/**
	 * Text and icon both follow isJoin, so this must be called after every change to isJoin.
	 */
	private void changeJoinState() {
		if (isJoin) {
			ondate_join_btn.setText(Utils.trans(R.string.ondate_quit_join_str));
			ondate_join_btn
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ondate_quit_join_icon_selector, 0, 0, 0);
		} else {
			ondate_join_btn.setText(Utils.trans(R.string.ondate_join_str));
			ondate_join_btn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ondate_join_icon_selector, 0, 0, 0);
		}

	}

	/**
	 * These helpers go through retrieveView and skip silently when the view does not exist, for
	 * example before its ViewStub has been inflated.
	 */
	private void setText(int viewId, String value) {
		TextView view = retrieveView(viewId);
		if (view != null) {
			view.setText(value);
		}
	}

	private void setBackgroundRes(int viewId, int backgroundRes) {
		View view = retrieveView(viewId);
		if (view != null) {
			view.setBackgroundResource(backgroundRes);
		}
	}

	private void setTextColorRes(int viewId, int textColorRes) {
		TextView view = retrieveView(viewId);
		if (view != null) {
			view.setTextColor(getResources().getColor(textColorRes));
		}
	}

	private void setImageUrl(int viewId, String imageUrl) {
		ImageView view = retrieveView(viewId);
		if (view != null) {
			ImageLoaderSync.getInstance().displayImage(imageUrl, view,
					CityLoveApplication.getGlobalImgOptions());
		}
	}

	private void setVisible(int viewId, boolean visible) {
		View view = retrieveView(viewId);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void setOnClickListener(int viewId, OnClickListener onLicksListener) {
		View view = retrieveView(viewId);
		if (view != null) {
			view.setOnClickListener(onLicksListener);
		}
	}

	// 缓存查找过的控件
	@SuppressWarnings("unchecked")
	private <T extends View> T retrieveView(int viewId) {
		// A missing view is stored as null, and SparseArray.get returns null for it, so the lookup
		// is repeated on the next call, which is how views from stubs inflated later are still
		// found.
		View view = views.get(viewId);
		if (view == null) {
			view = findViewById(viewId);
			views.put(viewId, view);
		}
		// The caller's expected type is not checked; asking for the wrong view class fails with
		// ClassCastException at the call site.
		return (T) view;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the global id marks that no date detail is in front; onResume restores it when
		// the screen returns.
		Utils.CURR_DATES_DETAIL_ID = 0;
		ChatRoomManager.getInstance().setPausePlaying(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any playing clip, so the player does not keep running after the activity is gone.
		if (sPlayer != null) {
			sPlayer.stopPlay();
			sPlayer = null;
		}
		Utils.CURR_DATES_DETAIL_ID = 0;
		// Utils.unbindLayout is given the root layout once the activity is destroyed.
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}

}
