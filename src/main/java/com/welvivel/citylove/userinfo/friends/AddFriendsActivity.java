/*
 * Lets the user search for other users by ID or nickname and follow one of them. setContentView
 * builds the title bar and list and then opens the input dialog at once. Confirming stores
 * search_text and sets the list refreshing, and onRefresh sends a paged GET and merges the results
 * into entities, which SquareListAdapter shows. A tap, after a confirm dialog, or a long press,
 * through a one-option menu, calls attendUser. On success it builds a chat-list entry, opens the
 * chat screen and finishes. isLoadingData, currPage and search_text are shared between the dialog,
 * onRefresh and the network callbacks.
 */
package com.welvivel.citylove.userinfo.friends;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.ChatMsgActivity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.square.adapter.SquareListAdapter;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.square.entity.UserListEntity;
import com.welvivel.citylove.view.EditTextDialog;
import com.welvivel.citylove.view.SimpleListDialog;
import com.welvivel.citylove.view.TextViewDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AddFriendsActivity extends BaseFragmentActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener,
		TitleNavView.TitleListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private ListView mListView;

	private PullToRefreshListView mPullToRefreshListView;

	private LinearLayout loadingLayout;

	private boolean isLoadOver = false;

	/**
	 * Lets only one search request run at a time; both network callbacks clear it.
	 */
	private boolean isLoadingData = false;

	/**
	 * Page number of the last request; it is rolled back to the previous page when a request fails
	 * or returns a non-200 status.
	 */
	private int currPage = 1;

	/**
	 * Both hooks are empty; all view and data setup happens in setContentView.
	 */
	@Override
	protected void initializeViews() {
	}

	@Override
	protected void initializeData() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_my_info_friends_layout);

		new TitleNavView(findViewById(R.id.topLayout), "查找用户", this, false,
				false);

		Button btn1 = (Button) findViewById(R.id.topLayout).findViewById(
				R.id.back);
		btn1.setVisibility(View.VISIBLE);
		btn1.setOnClickListener(this);
		Button btn2 = (Button) findViewById(R.id.topLayout).findViewById(
				R.id.topRightBtn);
		btn2.setVisibility(View.VISIBLE);
		btn2.setOnClickListener(this);
		// Clearing the background leaves the right button showing only its text label.
		btn2.setBackgroundResource(0);
		btn2.setText("查找");

		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// The loading layout stays visible until the first response swaps in the list.
		loadingLayout.setVisibility(View.VISIBLE);

		// 一个带下拉刷新的listview
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		// Pulling by hand is disabled; the confirm path of the search dialog calls setRefreshing
		// instead.
		mPullToRefreshListView.setPullToRefreshEnabled(false);

		addFriendsAdapter = new SquareListAdapter(this);
		mListView.setAdapter(addFriendsAdapter);

		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		// The search dialog opens as soon as the screen is built, and the right title button
		// reopens it.
		addFriend();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Taps that BtnClickUtils reports as fast double clicks are ignored.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;

			case R.id.topRightBtn:
				addFriend();
				break;

			default:
				break;
			}
		}
	}

	private SquareListAdapter addFriendsAdapter;

	private void addFriend() {
		final EditTextDialog mEditTextDialog = new EditTextDialog(this, "");
		mEditTextDialog.setTitle("填写同城ID或昵称");
		mEditTextDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mEditTextDialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = mEditTextDialog.getText();
				// A null entry and entries longer than 10 characters are rejected here; an empty
				// string passes and is rejected in onRefresh.
				if (text == null) {
					mEditTextDialog.requestFocus();
					Utils.showMessage("您输入同城ID或昵称");
				} else if (text.length() > 10) {
					mEditTextDialog.requestFocus();
					Utils.showMessage("您输入的昵称过长");
				} else {
					// Stored before the dialog closes so that onRefresh can read it.
					search_text = text;
					mEditTextDialog.dismiss();
					// 自动更新数据
					mPullToRefreshListView.setRefreshing(true);
				}
			}
		});
		mEditTextDialog.show();
	}

	@Override
	public void onRefresh(final int mode) {
		if (!isLoadingData) {
			// An empty query shows a message and sends nothing, leaving isLoadingData false.
			if (search_text == null || search_text.equals("")) {
				Utils.showMessage("请输入用户uid或昵称后再尝试");
			} else {
				isLoadingData = true;
				// mode 1 reloads from the first page, anything else loads the next page
				final int prevPage = currPage;
				// For example, with currPage 3, mode 1 requests page 1 and any other mode requests
				// page 4, while prevPage keeps 3 for rollback.
				currPage = mode == 1 ? 1 : currPage + 1;
				String key;
				try {
					// On an unsupported encoding the raw text goes into the query unencoded.
					key = URLEncoder.encode(search_text, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					key = search_text;
				}
				RequestInformation request = new RequestInformation(
						"http://api.service.example/friend/search?key="
								+ key + "&page=" + currPage, "GET");

				request.setCallback(new JsonCallback<UserListEntity>() {
					@Override
					public void onCallback(UserListEntity callback) {

						doListViewVisible();

						// The refresh indicator and the loading guard are reset before any branch,
						// so a null response also frees the next search.
						mPullToRefreshListView.onRefreshComplete();
						isLoadingData = false;
						if (callback == null) {
							doLoadingInvisible();
						} else if (callback.getStat() == 200) {
							// A full reload clears old results before the empty check, so an empty
							// first page leaves the list empty and shows the no-match message.
							if (mode == 1) {
								entities.clear();
							}
							// An empty later page appends nothing, and the existing rows remain on
							// screen.
							if (currPage == 1
									&& (callback.getList() == null || callback
											.getList().size() == 0)) {
								doLoadingInvisible();
							} else {
								if (callback.getList() != null) {
									entities.addAll(callback.getList());
								}
								addFriendsAdapter.setEntities(entities);
								addFriendsAdapter.notifyDataSetChanged();
							}
						} else {
							currPage = prevPage;
							Utils.showMessage(callback.getMsg());
						}
					}

					@Override
					public void onFailure(AppException error) {
						isLoadingData = false;
						// A network failure rolls the page back and hides the loading layout
						// entirely.
						currPage = prevPage;
						mPullToRefreshListView.onRefreshComplete();
						loadingLayout.setVisibility(View.GONE);
						Utils.showMessage("获取网络数据失败");
					}
				}.setReturnType(UserListEntity.class));

				request.execute();
			}
		}
	}

	/**
	 * Hides the list and reuses the loading layout as an empty-result notice, with its progress
	 * bar hidden and a no-match tip.
	 */
	private void doLoadingInvisible() {
		findViewById(R.id.pull_to_refresh_listview).setVisibility(View.GONE);
		findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		((TextView) findViewById(R.id.loading_tips))
				.setText("抱歉，没有查找到你输入的关键字相关的用户");
	}

	private void doListViewVisible() {
		findViewById(R.id.pull_to_refresh_listview).setVisibility(View.VISIBLE);
		findViewById(R.id.loadingLayout).setVisibility(View.GONE);
	}

	@Override
	public void onBack() {
		finish();
	}

	private int currentDeletePosition = -1;

	public void setCurrentDeletePosion(int position) {
		currentDeletePosition = position;
	}

	/**
	 * Accumulates results across pages; the same instance is passed to the adapter each time, so
	 * row positions index it directly.
	 */
	private ArrayList<UserDetailEntity> entities = new ArrayList<UserDetailEntity>();

	private String search_text = null;

	@Override
	public void onTopRightEvent() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {
		final TextViewDialog textViewDialog = new TextViewDialog(this);
		textViewDialog.setText("确认添加关注");
		textViewDialog.setTitle("添加关注");
		textViewDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				textViewDialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The position captured at tap time indexes entities, which is the same list the
				// adapter shows.
				attendUser(entities.get(position));
				textViewDialog.cancel();
			}
		});
		textViewDialog.show();
	}

	private void attendUser(final UserDetailEntity entity) {
		// The progress dialog is closed in both callbacks.
		showProgressDialog("关注中,请稍候...");

		RequestInformation request = new RequestInformation(
				"http://api.service.example/friend/add?user=" + entity.getUid(),
				"GET");

		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				if (callback != null) {
					if (callback.getStat() == 200) {
						Utils.showMessage("关注成功！");
						// Sets the shared Utils.isAttentState flag after a successful follow.
						Utils.isAttentState = true;
						DBChatLstEntity chatRommEntity = new DBChatLstEntity();
						// 聊天室的相关信息
						chatRommEntity.setMid(Utils.getChatMid(
								entity.getUid() + "", CityLoveApplication
										.getUserInfo().getUid()));
						// The current user's uid string must parse as an int, or parseInt throws a
						// NumberFormatException.
						chatRommEntity.setOwnerUid(Integer
								.parseInt(CityLoveApplication.getUserInfo()
										.getUid()));
						chatRommEntity.setNickname(entity.getNickname());
						chatRommEntity.setFace(entity.getFace());
						chatRommEntity.setSex(entity.getSex());
						chatRommEntity.setAge(entity.getAge() + "");
						chatRommEntity.setHeight(entity.getHeight());
						// The target's sign is stored in the entry's good field.
						chatRommEntity.setGood(entity.getSign());
						chatRommEntity.setDistance(entity.getDistance());
						// The unread count is read from the local chat-list store for this room id
						// and owner.
						chatRommEntity
								.setNewMsgTotal(DBChatLstManager
										.getInstance()
										.getChatRoomNewMsgTotal(
												Utils.getChatMid(
														entity.getUid() + "",
														CityLoveApplication
																.getUserInfo()
																.getUid()),
												Integer.parseInt(CityLoveApplication
														.getUserInfo()
														.getUid())));
						chatRommEntity.setVip(entity.getVip() + "");
						chatRommEntity.setCredit(entity.getCredit() + "");

						ChatMsgActivity.startChatMsgActivity(
								AddFriendsActivity.this, Utils.getChatMid(entity
										.getUid(), CityLoveApplication
										.getUserInfo().getUid()), chatRommEntity);
						// The activity finishes after the chat screen is launched, so going back
						// from the chat skips the search screen.
						finish();
					} else {
						// A non-200 status shows the server's message; a null response only closes
						// the progress dialog.
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException error) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(BaseEntity.class));

		request.execute();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// One-option menu whose index 0 is the follow action.
		String[] codes = { "添加关注" };
		final SimpleListDialog mDialog = new SimpleListDialog(this);
		mDialog.setTitle("提示");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int itemPosition) {
				if (itemPosition == 0) {
					// Unlike a tap, the long-press path follows without a confirm dialog.
					attendUser(entities.get(position));
				}
			}
		});
		mDialog.show();
		// The long press is reported as consumed.
		return true;
	}
}
