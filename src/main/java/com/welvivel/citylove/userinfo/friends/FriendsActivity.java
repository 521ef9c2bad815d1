/*
 * Shows a paged pull-to-refresh list of friends fetched from the friend endpoint, with a top-right
 * button that opens AddFriendsActivity. onRefresh picks a page, requests it and, in its callback,
 * either fills the shared entities list and the SquareListAdapter or turns the loading panel into
 * an empty-state message. Tapping a row opens the user space for the matching entity. A long press
 * offers a two-item dialog whose choices send a level-change or delete request and, on success,
 * reload from page 1. The isLoadingData flag keeps at most one list request in flight, and
 * currPage rolls back when a list request fails.
 */
package com.welvivel.citylove.userinfo.friends;

import android.content.Intent;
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
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.square.adapter.SquareListAdapter;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.friends.entity.FriendEntity;
import com.welvivel.citylove.view.SimpleListDialog;

import java.util.ArrayList;

/**
 * 我的好友列表界面
 * */
public class FriendsActivity extends BaseFragmentActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener, TitleNavView.TitleListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Shown while the first page loads and reused by doLoadingInvisible as the empty-state panel;
	 * every list response or failure hides it first.
	 */
	private LinearLayout loadingLayout;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private boolean isLoadOver = false;

	/**
	 * Set when onRefresh sends a list request and cleared in both callbacks; while it is set,
	 * further onRefresh calls return at once.
	 */
	private boolean isLoadingData = false;
	/**
	 * Page number of the last requested page, starting at 1; restored to its earlier value when a
	 * list request fails.
	 */
	private int currPage = 1;// 当前页数
	private int currentDeletePosition = -1;// 记录要被点击删除的position

	private SquareListAdapter friendsAdapter;

	@Override
	protected void setContentView() {
		// The whole screen is built here: title bar, back and add buttons, the loading panel, and
		// the list with its adapter and listeners.
		setContentView(R.layout.city_love_my_info_friends_layout);
		new TitleNavView(findViewById(R.id.topLayout), "我的关注", this, false, false);

		Button backButton = (Button) findViewById(R.id.topLayout).findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		Button nextButton = (Button) findViewById(R.id.topLayout).findViewById(R.id.topRightBtn);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(this);
		// Clears the button's background so only the text label shows.
		nextButton.setBackgroundResource(0);
		nextButton.setText("添加");

		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// The adapter and item listeners go on the inner ListView, while the refresh listener goes
		// on the pull-to-refresh wrapper.
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);

		friendsAdapter = new SquareListAdapter(this);
		mListView.setAdapter(friendsAdapter);

		// 设置ListView的item点击事件
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including coming back from AddFriendsActivity; mode
		// 1 is the value onRefresh treats as a reload from page 1.
		mPullToRefreshListView.setRefreshing(1);
	}

	@Override
	protected void initializeViews() {
	}

	@Override
	protected void initializeData() {
	}

	@Override
	public void onClick(View v) {
		// Clicks that BtnClickUtils reports as a fast double click are dropped.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.topRightBtn:// 按钮
				addFriend();
				break;
			case R.id.back:// 按钮
				finish();
			default:
				break;
			}
		}
	}

	private void addFriend() {
		Intent intent = new Intent(this, AddFriendsActivity.class);
		startActivity(intent);
	}

	/**
	 * Turns the loading panel into the empty state: hides the list, shows the panel and sets its
	 * tip text; used for a null response or an empty first page.
	 */
	private void doLoadingInvisible() {
		if (null != mPullToRefreshListView) {
			mPullToRefreshListView.setVisibility(View.GONE);
		}

		if (null != loadingLayout) {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		TextView textView = (TextView) findViewById(R.id.loading_tips);
		if (textView != null) {
			textView.setText("您还没有关注好友，关注将获得对方更多的信息");
		}
	}

	public void setCurrentDeletePosion(int postion) {
		currentDeletePosition = postion;
	}

	@Override
	public void onRefresh(final int mode) {
		if (isLoadingData) {
			return;
		}
		isLoadingData = true;
		// Captured as a final local so that either callback can put the page back if the request
		// fails.
		final int prevPage = currPage;
		Trace.d("mode:" + mode);
		// Mode 1 restarts at page 1; any other mode asks for the next page, e.g. currPage 2
		// becomes 3.
		if (mode == 1) {// 下拉刷新
			currPage = 1;
		} else {
			currPage++;
		}
		// With no rows loaded yet, the request is forced back to page 1 whatever the mode.
		if (entities.size() <= 0) {
			currPage = 1;
		}

		String url = "http://api.server.example/friend/?page=" + currPage;
		RequestInformation request = new RequestInformation(url, "GET");
		Trace.d("attent list url:" + url);
		request.setCallback(new JsonCallback<FriendEntity>() {
			@Override
			public void onCallback(FriendEntity callback) {
				// Runs for every response, including null; the panel is hidden first and
				// doLoadingInvisible may show it again.
				loadingLayout.setVisibility(View.GONE);
				mPullToRefreshListView.onRefreshComplete();
				isLoadingData = false;
				if (callback == null) {
					doLoadingInvisible();
				} else {
					if (callback.getStat() == 200) {
						// A reload replaces the rows; a load-more keeps them and appends the new
						// page below.
						if (mode == 1) {// 下拉刷新
							entities.clear();
						}
						if (null != callback.getFriend()) {
							Trace.d("size:" + callback.getFriend().size());
						}
						// An empty first page means there are no friends at all; an empty later
						// page just leaves the existing rows in place.
						if (currPage == 1 && (null == callback.getFriend() || callback.getFriend().size() == 0)) {
							doLoadingInvisible();
						} else {
							// the empty state hid the list; rows now come, so it shows again
							mPullToRefreshListView.setVisibility(View.VISIBLE);
							if (null != callback.getFriend()) {
								entities.addAll(callback.getFriend());
							}
							friendsAdapter.setEntities(entities);
							friendsAdapter.notifyDataSetChanged();
						}
					} else {
						// Restores the page held before this request, so the next load-more asks for
						// the same page again.
						currPage = prevPage;
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException exception) {
				isLoadingData = false;
				// Restores the page held before this request, so a failed page is requested again.
				currPage = prevPage;
				// Ends the pull animation and hides the loading panel, leaving the list and its
				// rows as they were.
				mPullToRefreshListView.onRefreshComplete();
				loadingLayout.setVisibility(View.GONE);
				Utils.showMessage("获取网络数据失败");

			}
		}.setReturnType(FriendEntity.class));
		request.execute();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	/**
	 * Rows currently shown, in list order: cleared on reload, appended on load-more, and indexed
	 * by position in the click, delete and level handlers.
	 */
	private ArrayList<UserDetailEntity> entities = new ArrayList<UserDetailEntity>();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores taps while nothing is loaded; otherwise position indexes entities directly.
		if (entities.size() > 0) {
			UserSpaceActivity.startUserSpaceUI(this, entities.get(position).getUid(), entities.get(position).getNickname());
		}
	}

	/**
	 * Entry point for deletion; the long-press dialog calls it with the pressed row's position.
	 */
	public void delete(int postion) {
		deleteFriend(postion);
	}

	// 删除好友
	private void deleteFriend(int postion) {
		// -1 means no row is selected, so nothing is sent.
		if (postion != -1) {
			UserDetailEntity friendDetailBean = entities.get(postion);
			RequestInformation request = new RequestInformation("http://api.server.example/friend/del?user=" + friendDetailBean.getUid(),
					"GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					if (callback != null) {
						if (callback.getStat() == 200) {
							// On success the whole list reloads from page 1 instead of removing
							// the row locally; a null response is ignored without a message.
							mPullToRefreshListView.setRefreshing(1);
						} else {
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException exception) {
					Utils.showMessage("获取网络数据失败");
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	// 特别关注
	public void changeLevel(int postion) {
		if (postion != -1) {
			UserDetailEntity friendDetailBean = entities.get(postion);
			// Sends the level as the fixed string in the query; the response handling matches
			// deleteFriend's, plus a success message.
			RequestInformation request = new RequestInformation("http://api.server.example/friend/level?user=" + friendDetailBean.getUid()
					+ "&level=01", "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					if (callback != null) {
						if (callback.getStat() == 200) {
							mPullToRefreshListView.setRefreshing(1);
							Utils.showMessage("特别关注-修改成功");
						} else {
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException exception) {
					Utils.showMessage("获取网络数据失败");
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Index 0 is the level change and index 1 the delete, matching the order of this array.
		String[] codes = {"特别关注", "删除"};
		SimpleListDialog mDialog = new SimpleListDialog(this);
		mDialog.setTitle("提示");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {

			@Override
			public void onItemClick(int clickIndex) {
				if (clickIndex == 0) {
					changeLevel(position);
				}
				if (clickIndex == 1) {
					delete(position);
				}
			}
		});
		mDialog.show();

		// Returning true consumes the long press, so the normal item click does not also fire.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
