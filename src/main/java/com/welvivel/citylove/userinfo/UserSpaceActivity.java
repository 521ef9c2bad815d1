/*
 * Shows one user's space, which startUserSpaceUI opens with the uid and optional name.
 * setContentView reads the extras and decides whether the space is the user's own. initializeData
 * fetches UserSpaceAllEntity. On success, setViewData fills the header, the sorted photo grid, the
 * info rows and the gift icons, then shows either the space or the question lock. Every click
 * handler waits until spaceEntity has loaded. Chat, gifts, couple face and the photo browser all
 * take their conversation from buildChatEntity. onResume reloads the own space after its questions
 * were edited.
 */
package com.welvivel.citylove.userinfo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.ChatMsgActivity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.userinfo.adapter.UserSpaceInfoAdapter;
import com.welvivel.citylove.userinfo.entity.AttentUserInfoEntity;
import com.welvivel.citylove.userinfo.entity.UserSpaceAllEntity;
import com.welvivel.citylove.userinfo.entity.UserSpaceEntity;
import com.welvivel.citylove.userinfo.listener.ShowUserMoreListener;
import com.welvivel.citylove.userinfo.photos.ImageBrowserActivity;
import com.welvivel.citylove.userinfo.photos.adapter.PhotosAdapter;
import com.welvivel.citylove.userinfo.photos.entity.PhotosDetailCompare;
import com.welvivel.citylove.userinfo.photos.entity.PhotosDetailEntity;
import com.welvivel.citylove.userinfo.profile.ProfileActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.userinfo.wenda.EnterUserSpaceConditionActivity;
import com.welvivel.citylove.userinfo.wenda.LockSpaceView;
import com.welvivel.citylove.view.EditTextDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 用户空间：头像和资料、相册、收到的礼物；对别人的空间可以关注/取消关注、打招呼、聊天、送礼、写评语、
 * 测夫妻相，标题右侧"更多"里举报和拉黑(MoreOperateActivity)。
 * <p>
 * 数据来自 UrlHelper.HOME_URL + uid (UserSpaceAllEntity)。对方设了问答(qa)时，先在 LockSpaceView 里
 * 答对全部问题才显示空间；答对后按 "lock_remove_head_"+我的uid+对方uid 记住，答错后
 * "lock_time_head_"+… 记下时间，WENDA_WAIT_TIME 秒内不能再答。自己的空间里可以设置进入空间的问答
 * (EnterUserSpaceConditionActivity)。
 */
public class UserSpaceActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		View.OnClickListener, ShowUserMoreListener, LockSpaceView.ShowUserSpaceListener,
		AdapterView.OnItemClickListener {

	/**
	 * Intent extras read in setContentView.
	 */
	public static final String INTENT_USER_ID_KEY = "INTENT_USER_ID_KEY";
	public static final String INTENT_USER_NAME_KEY = "INTENT_USER_NAME_KEY";

	/** 答错问题后多久才能再答（秒） */
	private static final long WENDA_WAIT_TIME = 60 * 60;
	/** 资料完整度低于此值时，不能查看别人的更多资料 */
	private static final int SHOW_MORE_PERCENT = 60;
	/**
	 * Cap on the gift icons drawn; the count text still shows gift_nums.
	 */
	private static final int MAX_SHOW_GIFTS = 4;

	/**
	 * Trimmed by startUserSpaceUI. It is appended to request URLs and to the lock preference keys.
	 */
	private String uid;
	private String userName;
	private boolean isSelfSpace;
	/**
	 * Stays null until a load succeeds; onClick and onItemClick do nothing while it is null.
	 */
	private UserSpaceAllEntity spaceEntity;
	private boolean isAttent;
	/**
	 * Set only in onProfectUser and never cleared, so the extra rows stay for the life of the
	 * screen.
	 */
	private boolean isShowMore;

	private TitleNavView titleNavView;
	private ScrollView userSpaceSv;
	private View lockSpaceLayout;
	private LinearLayout loadingLayout;
	private LinearLayout operateLl;
	private RoundImageView userFaceImg;
	private TextView nickNameTv, ageSexTv, signTv, visitTv, photoTitleTv, giftNumTv, wendaSetTv;
	private TextView attentTv;
	private LinearLayout giftImgLl;
	private GridView photoGrd;
	private PhotosAdapter photosAdapter;
	/**
	 * The adapter holds this same list, so it is refilled in place and the adapter notified.
	 */
	private ArrayList<PhotosDetailEntity> photoEntities = new ArrayList<PhotosDetailEntity>();
	private UserSpaceInfoAdapter infoAdapter;
	private LockSpaceView lockSpaceView;
	/**
	 * Blocks a second follow request while one is running; both callbacks clear it.
	 */
	private boolean isRequestAttent;

	/**
	 * 打开某人的空间
	 * 
	 * @param context
	 * @param uid
	 *            用户id
	 * @param userName
	 *            昵称（加载完成前显示在标题上，可以为空）
	 */
	public static void startUserSpaceUI(Context context, String uid, String userName) {
		// A null context or a blank uid opens nothing.
		if (context == null || uid == null || uid.trim().length() == 0) {
			return;
		}
		Intent intent = new Intent(context, UserSpaceActivity.class);
		intent.putExtra(INTENT_USER_ID_KEY, uid.trim());
		intent.putExtra(INTENT_USER_NAME_KEY, userName);
		// Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void setContentView() {
		uid = getIntent().getStringExtra(INTENT_USER_ID_KEY);
		userName = getIntent().getStringExtra(INTENT_USER_NAME_KEY);
		// Without a uid or a logged-in user the screen finishes; the later init steps check
		// isFinishing and return.
		if (uid == null || CityLoveApplication.getUserInfo() == null) {
			finish();
			return;
		}
		// Exact string comparison against the logged-in uid.
		isSelfSpace = uid.equals(CityLoveApplication.getUserInfo().getUid());
		setContentView(R.layout.activity_user_space);
	}

	@Override
	protected void initializeViews() {
		if (isFinishing()) {
			return;
		}
		// Shows the passed name, or an empty title, until setViewData puts in the server nickname.
		titleNavView = new TitleNavView(findViewById(R.id.topLayout), userName == null ? "" : userName, this, true,
				false);
		if (!isSelfSpace) {
			titleNavView.setRightBtnText(getString(R.string.social_space_more));
		}
		userSpaceSv = (ScrollView) findViewById(R.id.userSpaceSv);
		lockSpaceLayout = findViewById(R.id.lockSpaceLayout);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		operateLl = (LinearLayout) findViewById(R.id.operateLl);
		userFaceImg = (RoundImageView) findViewById(R.id.userFaceImg);
		nickNameTv = (TextView) findViewById(R.id.nickNameTv);
		ageSexTv = (TextView) findViewById(R.id.ageSexTv);
		signTv = (TextView) findViewById(R.id.signTv);
		visitTv = (TextView) findViewById(R.id.visitTv);
		photoTitleTv = (TextView) findViewById(R.id.photoTitleTv);
		giftNumTv = (TextView) findViewById(R.id.giftNumTv);
		giftImgLl = (LinearLayout) findViewById(R.id.giftImgLl);
		findViewById(R.id.giftLl).setOnClickListener(this);
		wendaSetTv = (TextView) findViewById(R.id.wendaSetTv);
		wendaSetTv.setOnClickListener(this);

		photoGrd = (GridView) findViewById(R.id.photoGrd);
		photosAdapter = new PhotosAdapter(this, photoGrd);
		photosAdapter.setEntities(photoEntities);
		photoGrd.setAdapter(photosAdapter);
		photoGrd.setOnItemClickListener(this);

		// The second argument is this activity as ShowUserMoreListener, so "more" in the list
		// arrives at onProfectUser.
		infoAdapter = new UserSpaceInfoAdapter(this, this);
		((ListView) findViewById(R.id.userInfoLst)).setAdapter(infoAdapter);

		// LockSpaceView reports back through onShowUserSpace and onShowWendaErrorPrompt.
		lockSpaceView = new LockSpaceView(lockSpaceLayout, this);

		attentTv = (TextView) findViewById(R.id.attentTv);
		attentTv.setOnClickListener(this);
		setOperateText(R.id.greetTv, R.string.social_space_greet);
		setOperateText(R.id.chatTv, R.string.social_space_chat);
		setOperateText(R.id.sendGiftTv, R.string.social_space_gift);
		setOperateText(R.id.commentTv, R.string.social_space_comment);
		setOperateText(R.id.coupleFaceTv, R.string.social_space_couple_face);
	}

	private void setOperateText(int id, int textRes) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(textRes);
		tv.setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
		if (isFinishing()) {
			return;
		}
		loadSpaceData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在问答设置里改过问答
		if (isSelfSpace && EnterUserSpaceConditionActivity.isUpdate) {
			EnterUserSpaceConditionActivity.isUpdate = false;
			loadSpaceData();
		}
	}

	/************************** 数据 **************************/

	private void loadSpaceData() {
		RequestInformation request = new RequestInformation(UrlHelper.HOME_URL + uid, "GET");
		request.setCallback(new JsonCallback<UserSpaceAllEntity>() {

			@Override
			public void onCallback(UserSpaceAllEntity callback) {
				// The loading view is hidden on every outcome, including failure.
				loadingLayout.setVisibility(View.GONE);
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200 && callback.getUserinfo() != null) {
					spaceEntity = callback;
					if (isSelfSpace) {
						// Refreshes the cached completeness of the logged-in user so
						// onProfectUser's check uses the current value.
						CityLoveApplication.getUserInfo().setPercent(callback.getPercent());
					}
					setViewData();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				loadingLayout.setVisibility(View.GONE);
				Utils.requestErrorTips();
			}
		}.setReturnType(UserSpaceAllEntity.class));
		request.execute();
	}

	private void setViewData() {
		UserSpaceEntity info = spaceEntity.getUserinfo();
		// The server nickname replaces the passed name for the title, the dialogs and the started
		// screens.
		userName = info.getNickname();
		titleNavView.updateTitle(userName);
		ImageLoaderSync.getInstance().displayImage(info.getFace(), userFaceImg,
				CityLoveApplication.getGlobalImgOptions());
		nickNameTv.setText(info.getNickname());
		// Any value other than "1", including null, shows as female.
		String sex = "1".equals(info.getSex()) ? "男" : "女";
		// For example, "男  25岁  VIP2", with the VIP part left out when vip is 0.
		ageSexTv.setText(sex + "  " + info.getAge() + "岁" + (info.getVip() > 0 ? "  VIP" + info.getVip() : ""));
		signTv.setText(info.getSign() == null ? "" : info.getSign());
		visitTv.setText(Utils.trans(R.string.social_space_visit, spaceEntity.getVisit()));

		// 相册
		photoEntities.clear();
		if (spaceEntity.getPhoto() != null) {
			photoEntities.addAll(spaceEntity.getPhoto());
			Collections.sort(photoEntities, new PhotosDetailCompare());
		}
		photoTitleTv.setText(Utils.trans(R.string.social_space_photo, photoEntities.size()));
		photoGrd.setVisibility(photoEntities.size() > 0 ? View.VISIBLE : View.GONE);
		photosAdapter.notifyDataSetChanged();

		setUserInfoLst();
		setGiftData();

		if (isSelfSpace) {
			operateLl.setVisibility(View.GONE);
			wendaSetTv.setVisibility(View.VISIBLE);
			wendaSetTv.setText(isWendaOpen() ? R.string.social_space_wenda_on : R.string.social_space_wenda_off);
			showSpace();
		} else {
			operateLl.setVisibility(View.VISIBLE);
			isAttent = spaceEntity.getAtten() == 1;
			setAttentState();
			// The lock appears only when the user has set questions and this viewer has no stored
			// pass for this uid pair.
			if (isWendaOpen() && !SharedPreferenceTool.getInstance().getBoolean(lockKey("lock_remove_head_"), false)) {
				showLockSpace();
			} else {
				showSpace();
			}
		}
	}

	private boolean isWendaOpen() {
		return spaceEntity != null && spaceEntity.getQa() != null && spaceEntity.getQa().size() > 0;
	}

	/**
	 * Key example: prefix "lock_remove_head_" with my uid "12" and uid "345" gives
	 * "lock_remove_head_12345".
	 */
	private String lockKey(String prefix) {
		return prefix + CityLoveApplication.getUserInfo().getUid() + uid;
	}

	/** 资料行（"标题:内容"）；别人的空间先只显示基本几项 */
	private void setUserInfoLst() {
		UserSpaceEntity info = spaceEntity.getUserinfo();
		ArrayList<String> lst = new ArrayList<String>();
		// Age is always listed, and height and distance only when not empty. The signature, credit
		// and VIP rows need the own space or isShowMore.
		lst.add("年龄:" + info.getAge() + "岁");
		if (info.getHeight() != null && info.getHeight().length() > 0) {
			lst.add("身高:" + info.getHeight() + "cm");
		}
		if (info.getDistance() != null && info.getDistance().length() > 0) {
			lst.add("距离:" + info.getDistance());
		}
		if (isSelfSpace || isShowMore) {
			lst.add("签名:" + (info.getSign() == null || info.getSign().length() == 0 ? "暂无" : info.getSign()));
			lst.add("信用:" + info.getCredit());
			lst.add("会员:" + (info.getVip() > 0 ? "VIP" + info.getVip() : "普通用户"));
		}
		infoAdapter.setUserInfoLst(lst, isShowMore, isSelfSpace);
		infoAdapter.notifyDataSetChanged();
	}

	private void setGiftData() {
		giftNumTv.setText(Utils.trans(R.string.social_space_gift_num, spaceEntity.getGift_nums()));
		giftImgLl.removeAllViews();
		if (spaceEntity.getGifts() != null) {
			// 48dp icons with a right margin of size/4, which is 12dp.
			int size = (int) (48 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < spaceEntity.getGifts().size() && i < MAX_SHOW_GIFTS; i++) {
				ImageView img = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.rightMargin = size / 4;
				giftImgLl.addView(img, lp);
				ImageLoaderSync.getInstance().displayImage(spaceEntity.getGifts().get(i), img,
						CityLoveApplication.getGlobalImgOptions());
			}
		}
	}

	private void setAttentState() {
		attentTv.setText(isAttent ? R.string.social_space_unattent : R.string.social_space_attent);
	}

	private void showSpace() {
		lockSpaceLayout.setVisibility(View.GONE);
		userSpaceSv.setVisibility(View.VISIBLE);
	}

	/** 对方的空间设了问答：答对才能进入 */
	private void showLockSpace() {
		userSpaceSv.setVisibility(View.GONE);
		lockSpaceLayout.setVisibility(View.VISIBLE);
		// Both lockTime and now are in seconds.
		long lockTime = SharedPreferenceTool.getInstance().getLong(lockKey("lock_time_head_"), 0);
		long now = System.currentTimeMillis() / 1000;
		if (lockTime > 0 && now - lockTime < WENDA_WAIT_TIME) {
			// The wait rounds up to whole minutes. With 3600s and a wrong answer 1000s ago, (3600
			// - 1000)/60 + 1 = 44.
			showWendaWaitDialog((WENDA_WAIT_TIME - (now - lockTime)) / 60 + 1);
			return;
		}
		// The questions load only when no wait is pending; otherwise the dialog ends the screen.
		lockSpaceView.setSpouseEntities(spaceEntity.getQa(), spaceEntity.getUserinfo().getFace(), uid);
	}

	@Override
	public void onShowUserSpace() {
		showSpace();
	}

	@Override
	public void onShowWendaErrorPrompt() {
		// After a fresh wrong answer the full wait is shown: 3600/60 = 60 minutes.
		showWendaWaitDialog(WENDA_WAIT_TIME / 60);
	}

	private void showWendaWaitDialog(long minutes) {
		CustomDialog dialog = new CustomDialog(this, new CustomDialogListener() {

			@Override
			public void onDialogClosed(int closeType) {
				// Any close of this non-cancelable dialog leaves the space.
				finish();
			}
		});
		dialog.setCustomMessage(Utils.trans(R.string.social_space_wenda_wait, minutes));
		dialog.setCancelable(false);
		dialog.setType(CustomDialog.SINGLE_BTN);
		dialog.show();
	}

	/** "查看更多"：资料完整度够了才显示别人的全部资料 */
	@Override
	public void onProfectUser() {
		// Uses the cached completeness, refreshed when the own space loads.
		if (CityLoveApplication.getUserInfo().getPercent() < SHOW_MORE_PERCENT) {
			CustomDialog dialog = new CustomDialog(this, new CustomDialogListener() {

				@Override
				public void onDialogClosed(int closeType) {
					// Only the positive button opens profile editing.
					if (closeType == CustomDialogListener.BUTTON_POSITIVE) {
						startActivity(new Intent(UserSpaceActivity.this, ProfileActivity.class));
					}
				}
			});
			dialog.setCustomMessage(Utils.trans(R.string.social_space_profect_prompt, SHOW_MORE_PERCENT));
			dialog.setButtonText("完善资料", "取消");
			dialog.setCancelable(true);
			dialog.setType(CustomDialog.DOUBLE_BTN);
			dialog.show();
		} else {
			isShowMore = true;
			setUserInfoLst();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (spaceEntity == null) {
			return;
		}
		Intent intent = new Intent(this, ImageBrowserActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("uid", uid);
		intent.putExtra("nick_name", userName);
		intent.putExtra("face", spaceEntity.getUserinfo().getFace());
		// The photo browser gets a conversation only for another user's space.
		if (!isSelfSpace) {
			DBChatLstEntity chatEntity = buildChatEntity();
			intent.putExtra(ImageBrowserActivity.INTENT_MSG_ID_KEY, chatEntity.getMid());
			intent.putExtra(ImageBrowserActivity.INTENT_FRIEND_USERINFO_KEY, chatEntity);
		}
		startActivity(intent);
	}

	/************************** 操作 **************************/

	@Override
	public void onClick(View v) {
		// Also drops clicks before the first load, since most cases read spaceEntity or
		// buildChatEntity.
		if (BtnClickUtils.isFastDoubleClick() || spaceEntity == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.attentTv:
			requestAttent();
			break;
		case R.id.greetTv:
			sendGreet();
			break;
		case R.id.chatTv:
			DBChatLstEntity chatEntity = buildChatEntity();
			ChatMsgActivity.startChatMsgActivity(this, chatEntity.getMid(), chatEntity);
			break;
		case R.id.sendGiftTv:
			Intent giftIntent = new Intent(this, GiftActivity.class);
			giftIntent.putExtra(GiftActivity.INTENT_OTHER_UID_KEY, uid);
			giftIntent.putExtra(GiftActivity.INTENT_USER_NAME_KEY, userName);
			giftIntent.putExtra(GiftActivity.INTENT_OTHER_USER_INFO_KEY, buildChatEntity());
			startActivity(giftIntent);
			break;
		case R.id.commentTv:
			showCommentDialog();
			break;
		case R.id.coupleFaceTv:
			Intent faceIntent = new Intent(this, CoupleFaceInSpaceActivity.class);
			faceIntent.putExtra(CoupleFaceInSpaceActivity.INTENT_CHAT_ROOM_KEY, buildChatEntity());
			startActivity(faceIntent);
			break;
		case R.id.giftLl:
			Intent recIntent = new Intent(this, ReceiverGiftActivity.class);
			recIntent.putExtra(ReceiverGiftActivity.INTENT_OTHER_UID_KEY, uid);
			recIntent.putExtra(ReceiverGiftActivity.INTENT_USER_NAME_KEY, userName);
			startActivity(recIntent);
			break;
		case R.id.wendaSetTv:
			Intent wendaIntent = new Intent(this, EnterUserSpaceConditionActivity.class);
			wendaIntent.putExtra(EnterUserSpaceConditionActivity.INTENT_IS_OPEN_WENDA_KEY, isWendaOpen());
			startActivity(wendaIntent);
			break;
		default:
			break;
		}
	}

	/** 与这个用户的会话（聊天、送礼、夫妻相、照片评论都用它） */
	private DBChatLstEntity buildChatEntity() {
		String myUid = CityLoveApplication.getUserInfo().getUid();
		String mid = Utils.getChatMid(uid, myUid);
		// An existing cached conversation for this mid and owner is reused, or a new one is made.
		// Its profile fields are then overwritten from the server data.
		DBChatLstEntity entity = DBChatLstManager.getInstance().getCacheEntity(mid, myUid);
		if (entity == null) {
			entity = new DBChatLstEntity();
		}
		UserSpaceEntity info = spaceEntity.getUserinfo();
		entity.setMid(mid);
		// myUid must be numeric; Integer.parseInt throws on anything else.
		entity.setOwnerUid(Integer.parseInt(myUid));
		entity.setNickname(info.getNickname());
		entity.setFace(info.getFace());
		entity.setSex(info.getSex());
		entity.setAge(info.getAge() + "");
		entity.setHeight(info.getHeight());
		entity.setDistance(info.getDistance());
		entity.setGood(info.getSign());
		entity.setVip(info.getVip() + "");
		entity.setCredit(info.getCredit() + "");
		// The unread count is read again from the database on every call.
		entity.setNewMsgTotal(DBChatLstManager.getInstance().getChatRoomNewMsgTotal(mid, Integer.parseInt(myUid)));
		return entity;
	}

	/** 关注 / 取消关注 */
	private void requestAttent() {
		if (isRequestAttent) {
			return;
		}
		isRequestAttent = true;
		// The target state is captured, so the callback applies what was requested, not a later
		// isAttent.
		final boolean toAttent = !isAttent;
		RequestInformation request = new RequestInformation(
				(toAttent ? UrlHelper.ATTENT_FRIEND_URL : UrlHelper.DELETE_ATTENT) + uid, "GET");
		request.setCallback(new JsonCallback<AttentUserInfoEntity>() {

			@Override
			public void onCallback(AttentUserInfoEntity callback) {
				isRequestAttent = false;
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					isAttent = toAttent;
					setAttentState();
					if (toAttent) {
						// 我的关注有新的一位：首页"我的"里的关注一项标上新
						Utils.isAttentState = true;
						Intent intent = new Intent("com.welvivel.citylove.update.attent.state");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					}
					Utils.showMessage(toAttent ? "关注成功！" : "已取消关注");
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				isRequestAttent = false;
				Utils.requestErrorTips();
			}
		}.setReturnType(AttentUserInfoEntity.class));
		request.execute();
	}

	/**
	 * 打招呼：经 msg/send 发一条文字消息给对方；本地先存为自己发出的消息，服务器回执(带同一个lid)到达后为已送达
	 */
	private void sendGreet() {
		final String greet = getString(R.string.social_space_greet_msg);
		final DBChatLstEntity chatEntity = buildChatEntity();
		final String myUid = CityLoveApplication.getUserInfo().getUid();
		// One millisecond timestamp is the lid that pairs with the receipt, and /1000 gives the
		// stored times in seconds.
		String currTime = System.currentTimeMillis() + "";
		final String lid = currTime;
		ChatContentEntity content = new ChatContentEntity();
		content.setMsg(greet);

		DBChatMsgEntity msgEntity = new DBChatMsgEntity();
		msgEntity.setAdd_time(String.valueOf(Long.parseLong(currTime) / 1000));
		msgEntity.setMsg(JsonParser.serializeToJson(content));
		msgEntity.setSendState(MsgDetailDBManager.SEND_ING);
		msgEntity.setLid(lid);
		msgEntity.setSend_uid(myUid);
		msgEntity.setType(0);
		msgEntity.setMsg_type("0");
		// The message is saved as SEND_ING before the request, so it shows at once in the chat.
		MsgDetailDBManager.getInstance().insertChatMsgToDb(msgEntity, chatEntity.getMid());

		chatEntity.setSendUid(Integer.parseInt(myUid));
		chatEntity.setSendState(MsgDetailDBManager.SEND_ING);
		chatEntity.setLstTime(String.valueOf(Long.parseLong(currTime) / 1000));
		chatEntity.setSyncNetTime(String.valueOf(Long.parseLong(currTime) / 1000));
		chatEntity.setMsg(Utils.getShowConversationMsg(0, content, false));
		chatEntity.setMsgType(0);
		DBChatLstManager.getInstance().insertDBLstEntity(chatEntity);

		RequestInformation request = new RequestInformation(UrlHelper.SEND_MSG_URL, "POST");
		request.addPostParams("user", uid);
		request.addPostParams("msg", greet);
		request.addPostParams("lid", lid);
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				if (callback != null && callback.getStat() == 200) {
					Utils.showMessage("已向TA打招呼");
				} else {
					// A null or non-200 reply updates the stored state by lid; success leaves it
					// for the receipt.
					MsgDetailDBManager.getInstance().updateSendMsgState(lid, chatEntity.getMid());
					Utils.showMessage(callback == null ? Utils.trans(R.string.get_info_fail) : callback.getMsg());
				}
				// The conversation list is told to refresh after any reply, but not after
				// onFailure.
				Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
				intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatEntity);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(AppException e) {
				MsgDetailDBManager.getInstance().updateSendMsgState(lid, chatEntity.getMid());
				Utils.requestErrorTips();
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/** 写评语 */
	private void showCommentDialog() {
		final EditTextDialog dialog = new EditTextDialog(this, null);
		dialog.setTitle(Utils.trans(R.string.social_space_comment_title, userName));
		dialog.setButton("提交", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				String memo = dialog.getText();
				// Only a null text is rejected, and the dialog is not dismissed.
				if (memo == null) {
					Utils.showMessage("请输入评语");
					return;
				}
				dialog.dismiss();
				sendComment(memo);
			}
		}, "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void sendComment(String memo) {
		// Both callbacks close this progress dialog.
		showProgressDialog("正在提交，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper.COMMENT_USER_URL, "POST");
		request.addPostParams("user", uid);
		request.addPostParams("memo", memo);
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					Utils.showMessage("评语已提交");
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				Utils.requestErrorTips();
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	@Override
	public void onBack() {
		// Finishes without setting any result.
		finish();
	}

	/** 更多：举报、拉黑 */
	@Override
	public void onTopRightEvent() {
		// Report and block are handled in MoreOperateActivity with this uid.
		Intent intent = new Intent(this, MoreOperateActivity.class);
		intent.putExtra(MoreOperateActivity.USER_ID_KEY, uid);
		startActivity(intent);
	}
}
