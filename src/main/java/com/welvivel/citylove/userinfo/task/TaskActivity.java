/*
 * Shows the daily task screen, with the user's header and a list of tasks fetched from the server,
 * each with one action button. On every resume the list is reloaded; the reply updates the cached
 * balances and feeds the adapter, whose rows draw their button from the task's type and status.
 * Tapping a button either claims the reward, starting an animated "+N" label that flies toward the
 * diamond balance, or starts the task by sharing, entering a chat room or opening another screen.
 * Two flags block repeat taps while a claim or room lookup is still pending.
 */
package com.welvivel.citylove.userinfo.task;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.SoundPlay;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.ui.ChatRoomActivity;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.ondate.square.OndatingSquareActivity;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.task.entity.TaskAllEntity;
import com.welvivel.citylove.userinfo.task.entity.TaskEntity;
import com.welvivel.citylove.userinfo.task.entity.TaskShareDataEntity;
import com.welvivel.citylove.userinfo.view.CircularImage;
import com.welvivel.citylove.wxapi.ShareHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @类名 : TaskActivity
 * @类注 : 每日任务
 */
public class TaskActivity extends BaseFragmentActivity implements TitleNavView.TitleListener {
	private CircularImage headImg;
	private TextView userNameTv;
	private TextView sex_age_tv;
	private TextView myCoinsTv;
	private TextView myDiamondTv;
	private ListView taskLst;
	/**
	 * Created on the first successful load and reused afterwards, so later loads swap its data
	 * instead of building a new adapter.
	 */
	private EnhancedQuickAdapter<TaskEntity> mAdapter;
	/**
	 * Latest task list from the server; the row binder reads its size to find the last row, so it
	 * must stay in step with the adapter's data.
	 */
	private ArrayList<TaskEntity> taskEntities;
	private TextView increDiamondTv;
	/**
	 * One share helper is built lazily and reused for every share task; onActivityResult forwards
	 * results to its Tencent object.
	 */
	ShareHelper shareDialog = null;
	/**
	 * Set while a reward claim is in flight and cleared when it succeeds, fails or its animation
	 * ends, so a second tap on a claim button is ignored.
	 */
	private boolean isDealRecCoin;// 防止连点
	/**
	 * Set while a room lookup request is pending, so repeated taps do not start parallel requests.
	 */
	private boolean isChangeRoom;
	/**
	 * Task type strings compared against each TaskEntity's type to choose the button label and the
	 * click action.
	 */
	private static final String SIGN_TPYE = "sign";// 签到
	private static final String WXCIRCLE_TYPE = "wxcircle";// 微信朋友圈
	private static final String QQZONE_TYPE = "qqzone";// qq空间
	private static final String LOOK_USER_TYPE = "look";// 查看异性
	private static final String SPEAK_TYPE = "speak";// 包房发言
	private static final String FLOWER_TYPE = "flower";// 送花
	private static final String ONDATE_TYPE = "ondate";// 异性v
	private static final String VIP_TYPE = "vip";// vip
	private static final String DIAMOND_TYPE = "diamond";// 购买钻石

	private SoundPlay soundPlay;

	@Override
	protected void setContentView() {
		setContentView(R.layout.task_money_layout);

	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.titleLayout), "每日任务", this, true, false);
		headImg = (CircularImage) findViewById(R.id.iv_userhead);
		userNameTv = (TextView) findViewById(R.id.userNameTv);
		sex_age_tv = (TextView) findViewById(R.id.sex_age_tv);
		myCoinsTv = (TextView) findViewById(R.id.myCoinsTv);
		myDiamondTv = (TextView) findViewById(R.id.myDiamondTv);
		ImageLoaderSync.getInstance().displayImage(CityLoveApplication.getUserInfo().getFace(), headImg);
		userNameTv.setText(CityLoveApplication.getUserInfo().getNickname());
		// A sex value of 1 gets the male badge; any other value, including unknown, gets the
		// female badge.
		if (CityLoveApplication.getUserInfo().getSex() == 1) {
			sex_age_tv.setBackgroundResource(R.drawable.sex_male);
		} else {
			sex_age_tv.setBackgroundResource(R.drawable.sex_female);
		}
		sex_age_tv.setText(CityLoveApplication.getUserInfo().getAge());
		setMyCoins();
		myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo().getDiamond()));
		taskLst = (ListView) findViewById(R.id.taskLst);
		increDiamondTv = (TextView) findViewById(R.id.increCoinsTv);
	}

	@Override
	protected void initializeData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		Trace.d("task onresume");
		// Reloading here, not in initializeData, refreshes statuses each time the user comes back
		// from a share, chat room or purchase screen.
		requestTaskLst();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {

	}

	private void requestTaskLst() {
		RequestInformation request = new RequestInformation("http://api.server.example/task", "GET");
		request.setCallback(new JsonCallback<TaskAllEntity>() {

			@Override
			public void onCallback(TaskAllEntity callback) {
				// A stat of 200 means success; any other value shows the server's message and
				// leaves the list as it was.
				if (callback.getStat() == 200) {
					// Balances are overwritten only when the reply carries a non-zero coin count,
					// so a reply with coins of 0 keeps the cached coin and diamond values.
					if (callback.getCoins() != 0) {
						CityLoveApplication.getUserInfo().setCoins(callback.getCoins());
						CityLoveApplication.getUserInfo().setDiamond(callback.getDiamond());
						myCoinsTv.setText(Utils.trans(R.string.my_coins_prompt, CityLoveApplication.getUserInfo().getCoins()));
						myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo().getDiamond()));
					}
					taskEntities = callback.getTasks();
					setViewData();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException exception) {
				// Failures are split by connectivity: no network gives the network error text,
				// otherwise a generic load failure text.
				if (!Utils.checkNetworkIsAvailable()) {// 无网
					Utils.showMessage(Utils.trans(R.string.net_error));
				} else {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}
		}.setReturnType(TaskAllEntity.class));
		request.execute();
	}

	private void setViewData() {
		// A null task list leaves the current rows untouched.
		if (taskEntities != null) {
			if (mAdapter == null) {
				mAdapter = new EnhancedQuickAdapter<TaskEntity>(this, R.layout.task_money_item, taskEntities) {
					@Override
					protected void convert(BaseAdapterHelper helper, final TaskEntity item, boolean itemChanged) {
						helper.setText(R.id.taskTitleTv, item.getTitle());
						helper.setText(R.id.taskMemoTv, item.getMemo());
						// The divider is hidden only on the last row; with 5 tasks, position 4
						// hides it and positions 0 to 3 show it.
						if (helper.getPosition() == taskEntities.size() - 1) {
							helper.setVisible(R.id.lineLayout, false);
						} else {
							helper.setVisible(R.id.lineLayout, true);
						}
						// Tags the button with the task type; onTaskComplete later finds the same
						// button by that tag.
						helper.setTag(R.id.recTv, item.getType());
						changeTaskState(helper.<TextView> retrieveView(R.id.recTv), item);
						// A new listener is set on each bind because rows are recycled and the
						// captured item must match the row's current task.
						helper.setOnClickListener(R.id.recTv, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onDealClick(item);
							}
						});
					}
				};
				taskLst.setAdapter(mAdapter);
			} else {
				mAdapter.replaceAll(taskEntities);
			}
		}
	}

	/**
	 * Maps status 0 (ready to do), 20 (reward waiting) and 100 (done) to a label and background;
	 * any other status, or an unknown type, leaves the view unchanged, so a recycled button keeps
	 * its previous look.
	 */
	private void changeTaskState(TextView stateTv, TaskEntity entity) {
		if (stateTv == null || entity == null) {
			return;
		}

		// Sign-in shows its own label for both status 0 and 20, while other types switch to a
		// claim label at 20.
		if (entity.getType().equals(SIGN_TPYE)) {// 签到任务
			if (entity.getStatus() == 0) {// 可以去做了
				stateTv.setText("签 到");
				stateTv.setBackgroundResource(R.drawable.task_complete_bg);
			} else if (entity.getStatus() == 20) {// 领取奖励
				stateTv.setText("签 到");
				stateTv.setBackgroundResource(R.drawable.task_get_bg_shape);
			} else if (entity.getStatus() == 100) {// 已完成
				stateTv.setText("完 成");
				stateTv.setBackgroundResource(R.drawable.task_no_complete_bg);
			}
		} else if (entity.getType().equals(WXCIRCLE_TYPE)) {// 微信
			if (entity.getStatus() == 0) {// 可以去做了
				stateTv.setText("分 享");
				stateTv.setBackgroundResource(R.drawable.task_complete_bg);
			} else if (entity.getStatus() == 20) {// 领取奖励
				stateTv.setText("领 取");
				stateTv.setBackgroundResource(R.drawable.task_get_bg_shape);
			} else if (entity.getStatus() == 100) {// 已完成
				stateTv.setText("完 成");
				stateTv.setBackgroundResource(R.drawable.task_no_complete_bg);
			}
		} else if (entity.getType().equals(QQZONE_TYPE)) {// qq
			if (entity.getStatus() == 0) {// 可以去做了
				stateTv.setText("分 享");
				stateTv.setBackgroundResource(R.drawable.task_complete_bg);
			} else if (entity.getStatus() == 20) {// 领取奖励
				stateTv.setText("领 取");
				stateTv.setBackgroundResource(R.drawable.task_get_bg_shape);
			} else if (entity.getStatus() == 100) {// 已完成
				stateTv.setText("完 成");
				stateTv.setBackgroundResource(R.drawable.task_no_complete_bg);
			}
		} else if (entity.getType().equals(LOOK_USER_TYPE)) {// 查看异性
			if (entity.getStatus() == 0) {// 可以去做了
				stateTv.setText("前 往");
				stateTv.setBackgroundResource(R.drawable.task_complete_bg);
			} else if (entity.getStatus() == 20) {// 领取奖励
				stateTv.setText("领 取");
				stateTv.setBackgroundResource(R.drawable.task_get_bg_shape);
			} else if (entity.getStatus() == 100) {// 已完成
				stateTv.setText("完 成");
				stateTv.setBackgroundResource(R.drawable.task_no_complete_bg);
			}
		} else if (entity.getType().equals(SPEAK_TYPE)) {// 包房发言
			if (entity.getStatus() == 0) {// 可以去做了
				stateTv.setText("前 往");
				stateTv.setBackgroundResource(R.drawable.task_complete_bg);
			} else if (entity.getStatus() == 20) {// 领取奖励
				stateTv.setText("领 取");
				stateTv.setBackgroundResource(R.drawable.task_get_bg_shape);
			} else if (entity.getStatus() == 100) {// 已完成
				stateTv.setText("完 成");
				stateTv.setBackgroundResource(R.drawable.task_no_complete_bg);
			}
		} else if (entity.getType().equals(FLOWER_TYPE) || entity.getType().equals(ONDATE_TYPE) || entity.getType().equals(VIP_TYPE) || entity.getType().equals(DIAMOND_TYPE)) {// 送花、异性v、vip、购买钻石
			if (entity.getStatus() == 0) {// 可以去做了
				stateTv.setText("前 往");
				stateTv.setBackgroundResource(R.drawable.task_complete_bg);
			} else if (entity.getStatus() == 20) {// 领取奖励
				stateTv.setText("领 取");
				stateTv.setBackgroundResource(R.drawable.task_get_bg_shape);
			} else if (entity.getStatus() == 100) {// 已完成
				stateTv.setText("完 成");
				stateTv.setBackgroundResource(R.drawable.task_no_complete_bg);
			}
		}

	}

	/**
	 * 分享
	 * 
	 * @param shareData
	 */
	private void setShareDialog(TaskShareDataEntity shareData) {
		// With no share data only a message is shown and the helper is not created, so callers
		// must check the data before using shareDialog.
		if (shareData == null) {
			Utils.showMessage("share data is null");
		} else {
			if (shareDialog == null) {
				shareDialog = new ShareHelper(this);
			}

			shareDialog.setShareUrl(shareData.getUrl());
			shareDialog.setShareTitle(shareData.getTitle());
			shareDialog.setShareContent(shareData.getText(), shareData.getImg());
			// The listener is replaced on every call; a finished share reports its type to the
			// server through uploadShareSucc.
			shareDialog.setTaskShareOkListener(new ShareHelper.TaskShareOkListener() {

				@Override
				public void onShareOK(String type) {
					uploadShareSucc(type);
				}
			});
		}
	}

	private void uploadShareSucc(String type) {
		// The type string from the share callback is appended unencoded as the type query
		// parameter.
		RequestInformation request = new RequestInformation("http://api.server.example/task/shareok" + "?type=" + type, "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				if (callback.getStat() == 200) {
					// On success the whole list is reloaded so the shared task's button moves to
					// its claim state.
					requestTaskLst();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException exception) {
				Utils.requestErrorTips();
			}

		}.setReturnType(BaseEntity.class));

		request.execute();
	}

	/**
	 * 处理任务点击事件
	 * 
	 * @param entity
	 */
	private void onDealClick(final TaskEntity entity) {
		Trace.d("entity ondeal click");
		// Done tasks do nothing, and status 20 always claims the reward whatever the type, so the
		// type branches below run only for other statuses.
		if (entity.getStatus() == 100) {// 完成
			return;
		}

		if (entity.getStatus() == 20) {// 领取奖励
			onTaskComplete(entity);
			return;
		}

		// Sign-in with any status other than 20 or 100 has no action here.
		if (entity.getType().equals(SIGN_TPYE)) {// 签到任务

		} else if (entity.getType().equals(WXCIRCLE_TYPE)) {// 微信
			Trace.d("wx share");
			setShareDialog(entity.getData());
			// Sharing starts only when data exists; setShareDialog has already shown a message
			// otherwise.
			if (entity.getData() != null) {
				shareDialog.shareWxCircle();
			}
		} else if (entity.getType().equals(QQZONE_TYPE)) {// qq

			setShareDialog(entity.getData());
			if (entity.getData() != null) {
				shareDialog.doShareToQQZone();
			}
		} else if (entity.getType().equals(LOOK_USER_TYPE) || entity.getType().equals(SPEAK_TYPE) || entity.getType().equals(FLOWER_TYPE)) {// 查看异性、包房发言、送花
			// A non-zero current room id means a room is already active, so it is reopened
			// directly; 0 means none, and the server is asked to choose one.
			if (ChatRoomManager.getInstance().getCurrRoomGid() != 0) {
				Intent intent = new Intent(this, ChatRoomActivity.class);
				intent.putExtra("INTENT_ROOM_GID_KEY", ChatRoomManager.getInstance().getCurrRoomGid());
				startActivity(intent);
			} else {
				changeRoom();
			}

		} else if (entity.getType().equals(ONDATE_TYPE)) {// 异性v
			Intent intent = new Intent(this, OndatingSquareActivity.class);
			startActivity(intent);
		} else if (entity.getType().equals(VIP_TYPE)) {// vip
			Intent intent = new Intent(this, VipCenterActivity.class);
			startActivity(intent);
		} else if (entity.getType().equals(DIAMOND_TYPE)) {// 购买钻石
			Intent intent = new Intent(this, MyMoneyActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Passes results to the Tencent object, presumably so a QQ Zone share started from this
		// screen can finish.
		if (shareDialog != null && shareDialog.getTencent() != null) {
			shareDialog.getTencent().onActivityResult(arg0, arg1, arg2);
		}

		Trace.d("arg0 :" + arg0 + " arg1:" + arg1);
	}

	private void changeRoom() {
		// Returns early if a lookup is already pending; the flag is cleared in both callbacks.
		if (!isChangeRoom) {
			isChangeRoom = true;
		} else {
			return;
		}

		RequestInformation requeset = new RequestInformation("http://api.server.example/chat/choose?gid=", "GET");
		requeset.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException exception) {
				isChangeRoom = false;
				Utils.requestErrorTips();
			}

			@Override
			public void onCallback(String callback) {
				isChangeRoom = false;
				try {
					JSONObject jsonObj = new JSONObject(callback);
					if (jsonObj.optInt("stat") == 200) {
						// A gid of 0 in a successful reply opens no room and shows no message.
						if (jsonObj.optInt("gid") != 0) {
							Intent intent = new Intent(TaskActivity.this, ChatRoomActivity.class);
							intent.putExtra("INTENT_ROOM_GID_KEY", jsonObj.optInt("gid"));
							startActivity(intent);
						}
					} else {
						Utils.showMessage(jsonObj.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		requeset.execute();
	}

	private void onTaskComplete(final TaskEntity entity) {
		if (!isDealRecCoin) {
			isDealRecCoin = true;
		} else {
			return;
		}

		// Asks the server to grant the reward for this task type, tagging the request with the
		// android platform.
		RequestInformation request = new RequestInformation("http://api.server.example/task/receive" + "?type=" + entity.getType() + "&pf=android", "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {

				isDealRecCoin = false;
				if (callback.getStat() == 200) {
					// Finds the row's button by the type tag set in convert; it is null if that
					// row is not currently on screen.
					TextView recTv = (TextView) taskLst.findViewWithTag(entity.getType());
					// Marks the task done locally so the button shows the finished state at once,
					// without reloading the list.
					entity.setStatus(100);
					changeTaskState(recTv, entity);
					// When the button is off screen, neither the local diamond total nor the
					// animation is updated.
					if (recTv != null) {
						recTv.setVisibility(View.VISIBLE);
						int[] location = new int[2];
						recTv.getLocationInWindow(location);
						int[] myCoinsTVLocation = new int[2];
						myDiamondTv.getLocationInWindow(myCoinsTVLocation);
						Trace.d("window locationX:" + location[0] + " locationY:" + location[1] + " myCoinsTVLocationX:" + myCoinsTVLocation[0] + " myCoinsTVLocationY:"
								+ myCoinsTVLocation[1]);

						// Starts the flying label at the button's centre, moved up by the status
						// bar height; with the button at (600, 900), size 120 by 60 and a status
						// bar of 50, start is (660, 880).
						int startX = location[0] + recTv.getWidth() / 2;
						int startY = location[1] + recTv.getHeight() / 2 - Utils.getStatusBarHeight();
						increDiamondTv.setText("+ " + entity.getDiamond());
						increDiamondTv.setVisibility(View.VISIBLE);
						// The cached diamond total is raised now, but the balance text changes
						// only when the animation ends.
						CityLoveApplication.getUserInfo().setDiamond(CityLoveApplication.getUserInfo().getDiamond() + entity.getDiamond());
						coinsTranslate(increDiamondTv, startX, startY, myCoinsTVLocation[0], myCoinsTVLocation[1]);
					}
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException exception) {
				isDealRecCoin = false;
				Utils.requestErrorTips();
			}
		}.setReturnType(BaseEntity.class));

		request.execute();
	}

	private void coinsTranslate(TextView translateTv, int startX, int startY, int endX, int endY) {
		// Assumes the label sits in a RelativeLayout; its top-left margin is moved to the start
		// point before animating.
		RelativeLayout.LayoutParams parmas = (RelativeLayout.LayoutParams) translateTv.getLayoutParams();
		parmas.setMargins(startX, startY, 0, 0);
		translateTv.setLayoutParams(parmas);
		// Moves the label by the gap to the balance view, with the status bar added back on the Y
		// axis; start (660, 880) and target (200, 300) with a bar of 50 give dx of -460 and dy of
		// -630.
		TranslateAnimation translate = new TranslateAnimation(0, -(startX - endX), 0, -(startY - endY + Utils.getStatusBarHeight()));
		translate.setDuration(1500);
		translateTv.setAnimation(translate);
		// Keeps the label at its end position until clearAnimation is called in onAnimationEnd.
		translate.setFillAfter(true);
		translate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (soundPlay == null) {
					// The sound player is created on first use and released in onDestroy.
					soundPlay = new SoundPlay();
				}
				soundPlay.playCoinsSound();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				increDiamondTv.setVisibility(View.GONE);
				// Clears the claim guard again in case it is still set.
				isDealRecCoin = false;
				try {
					// Pauses for half a second before removing the animation and refreshing the
					// balance.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				increDiamondTv.clearAnimation();
				setMyCoins();
			}
		});
	}

	/**
	 * Writes the cached diamond total into the diamond balance text.
	 */
	private void setMyCoins() {
		myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo().getDiamond()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (soundPlay != null) {
			// Frees the sound resources, but only if a claim animation ever created the player.
			soundPlay.recycleRes();
		}
	}
}
