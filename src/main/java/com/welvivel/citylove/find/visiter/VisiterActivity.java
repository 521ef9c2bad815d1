/*
 * Shows the user's visitors in a pull-to-refresh list fetched page by page. Tapping a row opens
 * that user's space, a long press offers to delete one visitor, and the top-right button offers to
 * clear all of them. onResume asks the list, whose refresh listener is this activity, to refresh
 * with mode 1. In onRefresh, mode 1 restarts at page 1 and replaces entities, and any other mode
 * appends the next page. A successful delete or clear triggers the same mode-1 refresh.
 * Utils.isVistorUI stays true from setContentView until onDestroy.
 */
package com.welvivel.citylove.find.visiter;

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
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.square.entity.UserListEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.view.SimpleListDialog;

import java.util.ArrayList;

public class VisiterActivity extends BaseFragmentActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener, TitleNavView.TitleListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private LinearLayout loadingLayout;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private EnhancedQuickAdapter<UserDetailEntity> mAdapter;
	/**
	 * Guards onRefresh against overlapping requests; cleared in both callbacks.
	 */
	private boolean isLoadingData = false;
	private int currPage = 1;
	/**
	 * Rows shown by the adapter; click and long-click positions index into it.
	 */
	private ArrayList<UserDetailEntity> entities = new ArrayList<UserDetailEntity>();

	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_find_visiter_layout);
		new TitleNavView(findViewById(R.id.topLayout), "来访者", this, false, false);
		Button topRightBtn = (Button) findViewById(R.id.topRightBtn);
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		// Drops the button's background so only the text label shows.
		topRightBtn.setBackgroundResource(0);
		topRightBtn.setText("清空");

		// The back button is looked up inside the top layout and routed to onClick like the
		// top-right button.
		Button backButton = (Button) findViewById(R.id.topLayout).findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Global flag that is set here and reset in onDestroy.
		Utils.isVistorUI = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initializeData is empty, so this is also the first load; every return to the screen
		// reloads from page 1.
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
		// Taps that come too soon after the previous one are ignored.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.topRightBtn:
					sureClean();
					break;
				default:
					break;
			}
		}
	}

	private void doClean() {
		// Deletes every visit record, then reloads; a non-200 result shows the server message and
		// a null result does nothing.
		String url = "http://api.service.example/find/visitdelall";
		RequestInformation request = new RequestInformation(url, "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void onCallback(BaseEntity callback) {
				if (callback != null) {
					if (callback.getStat() == 200) {
						mPullToRefreshListView.setRefreshing(1);
					} else {
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException error) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	private void setAdapterData() {
		// The adapter is created on the first successful load, bound to entities; later loads pass
		// entities through replaceAll.
		if (mAdapter == null) {
			mAdapter = new EnhancedQuickAdapter<UserDetailEntity>(VisiterActivity.this, R.layout.chat_msg_list_item, entities) {
				@Override
				protected void convert(BaseAdapterHelper helper, UserDetailEntity item, boolean isChanged) {

					helper.setImageUrl(R.id.head, item.getFace());
					helper.setVisible(R.id.newMstTotalTv, false);
					helper.setText(R.id.nicknameTv, item.getNickname());
					helper.setText(R.id.lstUpTimeTv, item.getTime());
					helper.setVisible(R.id.videoCredificationImg, item.getVideo() == 1);
					// The split0 separator appears only when there is a distance and a non-blank
					// time.
					if (item.getDistance() != null && item.getTime() != null && item.getTime().trim().length() > 0) {
						helper.setVisible(R.id.split0, true);
					} else {
						helper.setVisible(R.id.split0, false);
					}

					// VIP users get the VIP badge; the level badge is hidden in both cases.
					if (item.getVip() > 0) {
						helper.setVisible(R.id.vipImg, true);
						helper.setVisible(R.id.vipLevelImg, false);
					} else {
						helper.setVisible(R.id.vipLevelImg, false);
						helper.setVisible(R.id.vipImg, false);
					}

					// The credit badge shows from a credit of 100 upward.
					if (item.getCredit() >= 100) {
						helper.setVisible(R.id.creditLevelImg, true);
					} else {
						helper.setVisible(R.id.creditLevelImg, false);
					}

					helper.setText(R.id.lstContentTv, item.getSign());
					helper.setText(R.id.distance, item.getDistance());
					// A height of "0" counts as none; "170" is shown as "170cm".
					if (item.getHeight() != null && !"0".equals(item.getHeight())) {
						helper.setVisible(R.id.split, true);
						helper.setVisible(R.id.height, true);
						helper.setText(R.id.height, new StringBuilder(item.getHeight()).append("cm").toString());
					} else {
						helper.setVisible(R.id.split, false);
						helper.setVisible(R.id.height, false);
					}

					// Sex "1" gets the male background; anything else, including null, gets the
					// female one.
					if (item.getSex() != null && Integer.parseInt(item.getSex()) == 1) {
						helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_male);
					} else {
						helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_female);
					}
					helper.setText(R.id.sex_age_tv, item.getAge());
					helper.setText(R.id.age, item.getAge());
					if (item.getGood() != null && item.getGood().trim().length() > 0) {
						helper.setVisible(R.id.split2, true);
						helper.setVisible(R.id.good, true);
						helper.setText(R.id.good, item.getGood());
					} else {
						helper.setVisible(R.id.split2, false);
						helper.setVisible(R.id.good, false);
					}
					// These calls run after the checks above, so good, age, height and their
					// separators always end up hidden whatever those checks chose.
					helper.setVisible(R.id.split2, false);
					helper.setVisible(R.id.good, false);


					helper.setVisible(R.id.age, false);
					helper.setVisible(R.id.height, false);
					helper.setVisible(R.id.split, false);

				}
			};
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.replaceAll(entities);
		}
	}

	/**
	 * Hides the list and shows the loading layout with an empty-state text in place of the
	 * spinner.
	 */
	private void doLoadingInvisible() {
		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.setVisibility(View.GONE);
		}
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		TextView tipsView = (TextView) findViewById(R.id.loading_tips);
		if (tipsView != null) {
			tipsView.setText("暂时还没有任何来访记录");
		}
	}

	@Override
	public void onRefresh(final int mode) {
		if (!isLoadingData) {
			isLoadingData = true;
			final int prevPage = currPage;
			currPage = mode == 1 ? 1 : currPage + 1;
			if (entities.size() <= 0) {
				currPage = 1;
			}
			String url = "http://api.service.example/find/visit?page=" + currPage;
			RequestInformation request = new RequestInformation(url, "GET");
			Trace.d("url:" + url);
			request.setCallback(new JsonCallback<UserListEntity>() {
				@Override
				public void onCallback(UserListEntity callback) {
					// The loading view and refresh state are reset before the result is inspected,
					// so a null callback still ends the refresh but leaves currPage at the
					// requested page.
					loadingLayout.setVisibility(View.GONE);
					mPullToRefreshListView.onRefreshComplete();
					isLoadingData = false;
					if (callback != null) {
						if (callback.getStat() == 200) {
							// Old rows are cleared only on a successful mode-1 response, so a
							// failed refresh keeps them.
							if (mode == 1) {
								entities.clear();
							}
							// An empty first page switches to the empty-state view instead of
							// binding the list.
							if (currPage == 1 && callback.getList() != null && callback.getList().size() == 0) {
								doLoadingInvisible();
							} else {
								mPullToRefreshListView.setVisibility(View.VISIBLE);
								if (callback.getList() != null) {
									entities.addAll(callback.getList());
								}
								setAdapterData();
							}
						} else {
							// Restores the page so the next pull asks for the same page again.
							currPage = prevPage;
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException error) {
					isLoadingData = false;
					currPage = prevPage;
					mPullToRefreshListView.onRefreshComplete();
					loadingLayout.setVisibility(View.GONE);
					Utils.showMessage("获取网络数据失败");
				}
			}.setReturnType(UserListEntity.class));
			request.execute();
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UserSpaceActivity.startUserSpaceUI(VisiterActivity.this, entities.get(position).getUid(), entities.get(position)
				.getNickname());
	}

	public void delete(int position) {
		deleteFriend(position);
	}

	private void deleteFriend(final int position) {
		// A position of -1 is ignored.
		if (position != -1) {
			UserDetailEntity visiterDetailBean = entities.get(position);
			String url = "http://api.service.example/find/visitdel?user=" + visiterDetailBean.getUid();
			RequestInformation request = new RequestInformation(url, "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {
				@Override
				public void onCallback(BaseEntity callback) {
					if (callback != null) {
						if (callback.getStat() == 200) {
							// A successful delete reloads the list from page 1.
							mPullToRefreshListView.setRefreshing(1);
						} else {
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException error) {
					Utils.showMessage("获取网络数据失败");
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// One-option dialog; choosing index 0 deletes the pressed row.
		String[] codes = new String[] { "删除" };
		final SimpleListDialog mDialog = new SimpleListDialog(VisiterActivity.this);
		mDialog.setTitle("提示");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(VisiterActivity.this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int newPosition) {
				if (newPosition == 0) {
					delete(position);
				}
			}
		});
		mDialog.show();
		// Returning true consumes the long press so the item click does not also fire.
		return true;
	}

	public void sureClean() {
		// One-option confirmation; choosing index 0 clears all visits.
		String[] codes = new String[] { "确认清空" };
		final SimpleListDialog mDialog = new SimpleListDialog(VisiterActivity.this);
		mDialog.setTitle("提示");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(VisiterActivity.this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int newPosition) {
				if (newPosition == 0) {
					doClean();
				}
			}
		});
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the flag that setContentView set, then releases the root layout's views.
		Utils.isVistorUI = false;
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
