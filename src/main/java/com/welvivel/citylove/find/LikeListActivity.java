/*
 * Shows a pull-to-refresh list of user entries that are fetched page by page as JSON and bound to
 * list rows. A refresh request sets the page counter, and the response callback then updates the
 * shared `entities` list and the adapter. On failure or a non-200 status, the callback puts the
 * page counter back. If the first page comes back empty, the list is swapped for an empty-state
 * message. Tapping a row opens that user's space, and `delete` asks the server to remove an entry
 * and then starts the refresh indicator again.
 */
package com.welvivel.citylove.find;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.square.entity.UserListEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;

import java.util.ArrayList;

public class LikeListActivity extends BaseFragmentActivity implements PullToRefreshBase.OnRefreshListener,
		TitleNavView.TitleListener, AdapterView.OnItemClickListener {

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private EnhancedQuickAdapter<UserDetailEntity> mAdapter;
	/**
	 * One-based page number. It is moved before each request and rolled back to the saved value
	 * when the request fails or is rejected.
	 */
	private int currPage = 1;
	private LinearLayout loadingLayout;
	/**
	 * Backing list shared by the adapter, the item click handler and `deleteFriend`. It is cleared
	 * only after a successful pull-down response.
	 */
	private ArrayList<UserDetailEntity> entities = new ArrayList<UserDetailEntity>();

	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_find_visiter_layout);

		new TitleNavView(findViewById(R.id.topLayout), "匹配结果", this, true, false);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// The loading layout stays visible until the first response arrives. Both `onCallback` and
		// `onFailure` hide it.
		loadingLayout.setVisibility(View.VISIBLE);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPullToRefreshListView.setRefreshing(true);
	}

	@Override
	protected void initializeViews() {
	}

	@Override
	protected void initializeData() {

	}

	/**
	 * Builds the adapter once, on the first successful load, and attaches it to the list. Later
	 * calls hand the same `entities` list to `replaceAll`.
	 */
	private void setAdapterData() {
		if (mAdapter == null) {
			mAdapter = new EnhancedQuickAdapter<UserDetailEntity>(this, R.layout.chat_msg_list_item, entities) {

				@Override
				protected void convert(BaseAdapterHelper helper, final UserDetailEntity item, boolean isChecked) {
					helper.setImageUrl(R.id.head, item.getFace());
					helper.setVisible(R.id.newMstTotalTv, false);
					helper.setText(R.id.nicknameTv, item.getNickname());
					helper.setText(R.id.lstUpTimeTv, item.getTime());
					helper.setVisible(R.id.videoCredificationImg, item.getVideo() == 1);
					// The `split0` separator appears only when distance is non-null and time is
					// non-blank.
					if (item.getDistance() != null && item.getTime() != null && item.getTime().trim().length() > 0) {
						helper.setVisible(R.id.split0, true);
					} else {
						helper.setVisible(R.id.split0, false);
					}

					if (item.getVip() > 0) {
						helper.setVisible(R.id.vipImg, true);
					} else {
						helper.setVisible(R.id.vipImg, false);
						// `vipLevelImg` is set only in this branch, so for VIP rows it keeps its
						// current visibility.
						helper.setVisible(R.id.vipLevelImg, false);
					}

					if (item.getCredit() >= 100) {
						helper.setVisible(R.id.creditLevelImg, true);
					} else {
						helper.setVisible(R.id.creditLevelImg, false);
					}

					helper.setText(R.id.lstContentTv, item.getSign());
					helper.setText(R.id.distance, item.getDistance());
					if (item.getHeight() == null || "0".equals(item.getHeight())) {
						helper.setVisible(R.id.split, false);
						helper.setVisible(R.id.height, false);
					} else {
						helper.setVisible(R.id.split, true);
						helper.setVisible(R.id.height, true);
						helper.setText(R.id.height, new StringBuilder(String.valueOf(item.getHeight())).append("cm").toString());
					}

					helper.setText(R.id.sex_age_tv, item.getAge());
					// A sex value of "1" gets the male background, and null or any other number
					// gets the female one. A non-numeric value makes `parseInt` throw
					// `NumberFormatException`.
					if (item.getSex() != null && Integer.parseInt(item.getSex()) == 1) {
						helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_male);
					} else {
						helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_female);
					}

					// The signature view is hidden, and the score, formatted through
					// `couple_score_str`, is shown as HTML in its place.
					helper.setVisible(R.id.lstContentTv, false);
					helper.setVisible(R.id.coupleFaceResultTv, true);
					helper.setHtmlText(R.id.coupleFaceResultTv, Utils.trans(R.string.couple_score_str, item.getScore()));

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
	 * Empty state: the list is hidden and the loading layout is reused without its progress bar,
	 * showing only the tip text.
	 */
	private void doLoadingInvisible() {
		findViewById(R.id.pull_to_refresh_listview).setVisibility(View.GONE);
		findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
		loadingTips.setText("暂时还没有任何记录");
	}

	@Override
	public void onRefresh(final int mode) {
		Trace.d("mode:" + mode);
		// mode 1: pull down (reload first page), mode 2: pull up (next page)
		if (mode == 1 || mode == 2) {
			// Saved so the callbacks can undo the page change. For example, a pull-up on page 3
			// requests page 4, and a failure resets the counter to 3.
			final int prevPage = currPage;
			if (mode == 1) {
				currPage = 1;
			} else {
				currPage++;
			}
			Trace.d("currPage:" + currPage);
			// When nothing has been loaded yet, a pull-up also asks for page 1, so the first page
			// is never skipped.
			if (entities.size() <= 0) {
				currPage = 1;
			}
			String url = "http://app.example/find/livelist?page=" + currPage;
			final RequestInformation request = new RequestInformation(url, "GET");
			Trace.d("url:" + url);
			request.setCallback(new JsonCallback<UserListEntity>() {

				@Override
				public void onCallback(UserListEntity callback) {
					loadingLayout.setVisibility(View.GONE);
					mPullToRefreshListView.onRefreshComplete();
					if (callback != null) {
						if (callback.getStat() == 200) {
							Trace.d("live list:" + JsonParser.serializeToJson(callback));
							// Clearing waits until the response succeeds, so old rows stay on
							// screen if a reload fails.
							if (mode == 1) {
								entities.clear();
							}
							// Only an empty first page shows the empty state. An empty later page
							// adds nothing and binds the adapter again.
							if (currPage == 1 && callback.getList() != null && callback.getList().size() == 0) {
								doLoadingInvisible();
							} else {
								if (callback.getList() != null)
									entities.addAll(callback.getList());
								mPullToRefreshListView.setVisibility(View.VISIBLE);
								setAdapterData();
							}
						} else {
							// A null callback skips both branches, so the page counter is not
							// rolled back in that case.
							currPage = prevPage;
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException error) {
					currPage = prevPage;
					mPullToRefreshListView.onRefreshComplete();
					loadingLayout.setVisibility(View.GONE);
					Utils.showMessage("获取网络数据失败");
				}
			}.setReturnType(UserListEntity.class));
			request.execute();
		} else {
			// For any other mode the indicator is stopped and no request is sent.
			mPullToRefreshListView.onRefreshComplete();

		}

	}

	@Override
	public void onBack() {
		this.finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position is used directly as the index into `entities`.
		UserSpaceActivity.startUserSpaceUI(this, entities.get(position).getUid(), entities.get(position).getNickname());
	}

	public void delete(int position) {
		deleteFriend(position);
	}

	/**
	 * A position of -1 is ignored.
	 */
	private void deleteFriend(int position) {
		if (position != -1) {
			final UserDetailEntity visiterDetailBean = entities.get(position);
			RequestInformation request = new RequestInformation("http://app.example/find/visitdel?user=" + visiterDetailBean.getUid(),
					"GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					if (callback != null) {
						if (callback.getStat() == 200) {
							// After the server confirms, the list is not edited locally. Setting
							// the refresh indicator is relied on to reload the data.
							mPullToRefreshListView.setRefreshing(true);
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
	protected void onDestroy() {
		super.onDestroy();
		// Releases the view tree under `rootLayout` after the base class has finished its own
		// teardown.
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}

}
