/*
 * Shows a paged, pull-to-refresh list of invited users fetched from the server, and opens a user's
 * space when a row is tapped. Each refresh runs onRefresh, which picks the page and sends a GET
 * request. Its callback fills the shared entities list and hands it to setAdapterData, which
 * builds the row adapter once and afterwards replaces its contents. The isLoadingData flag keeps
 * one page request in flight at a time, and currPage is rolled back when a request fails.
 * deleteFriend removes an entry on the server and then asks for a fresh first-page load.
 */
package com.welvivel.citylove.userinfo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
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

import java.util.ArrayList;

public class InviteUserActivity extends BaseFragmentActivity implements PullToRefreshBase.OnRefreshListener,TitleNavView.TitleListener, AdapterView.OnItemClickListener{

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private LinearLayout loadingLayout;
	/**
	 * True while a page request is in flight; set in onRefresh and cleared in both callbacks, so
	 * overlapping refresh gestures are ignored.
	 */
	private boolean isLoadingData = false;	
	
	/**
	 * Rows shown by the adapter; cleared on a mode-1 refresh and appended to on later pages, and
	 * also indexed by onItemClick and deleteFriend.
	 */
	private ArrayList<UserDetailEntity> entities = new ArrayList<UserDetailEntity>();
	private EnhancedQuickAdapter<UserDetailEntity> mAdapter;
	/**
	 * Page last requested, starting at 1; advanced before each request and restored from prevPage
	 * when the request fails or returns a non-200 stat.
	 */
	private int currPage = 1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_find_visiter_layout);
		new TitleNavView(findViewById(R.id.topLayout), "已邀请的好友", this, true, false);

		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// The loading panel stays up until the first response or failure hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);	
		
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks the list for a refresh with mode 1 on every resume, so returning to the screen
		// reloads from page 1.
		mPullToRefreshListView.setRefreshing(1);
	}

	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {

	}

	/**
	 * Builds the adapter over entities on the first call and attaches it to the list; later calls
	 * pass the same list to replaceAll to redraw the rows.
	 */
	private void setAdapterData() {
		if (mAdapter == null) {
			mAdapter = new EnhancedQuickAdapter<UserDetailEntity>(
					InviteUserActivity.this, R.layout.chat_msg_list_item,
					entities) {

				@Override
				protected void convert(BaseAdapterHelper helper,
						UserDetailEntity item, boolean itemChanged) {
					helper.setImageUrl(R.id.head, item.getFace());
					helper.setVisible(R.id.newMstTotalTv, false);
					helper.setText(R.id.nicknameTv, item.getNickname());
					helper.setText(R.id.lstUpTimeTv, item.getTime());
					helper.setVisible(R.id.videoCredificationImg,
							item.getVideo() == 1);
					// The separator before the time shows only when a distance exists and the time
					// is non-blank.
					if (item.getDistance() != null && item.getTime() != null
							&& item.getTime().trim().length() > 0) {
						helper.setVisible(R.id.split0, true);
					} else {
						helper.setVisible(R.id.split0, false);
					}
					// A positive vip value shows the VIP badge; the level badge stays hidden in
					// both branches.
					if (item.getVip() > 0) {
						helper.setVisible(R.id.vipImg, true);
						helper.setVisible(R.id.vipLevelImg, false);
					} else {
						helper.setVisible(R.id.vipImg, false);
						helper.setVisible(R.id.vipLevelImg, false);
					}
					// Credit of 100 or more shows the credit badge, e.g. 100 shows it and 99 hides
					// it.
					if (item.getCredit() >= 100) {
						helper.setVisible(R.id.creditLevelImg, true);
					} else {
						helper.setVisible(R.id.creditLevelImg, false);
					}
					helper.setText(R.id.lstContentTv, item.getSign());

					helper.setText(R.id.distance, item.getDistance());
					// A null or "0" height hides it; otherwise e.g. "170" is written as "170cm",
					// though the height view is hidden again at the end of convert.
					if (item.getHeight() == null
							|| "0".equals(item.getHeight())) {
						helper.setVisible(R.id.split, false);
						helper.setVisible(R.id.height, false);
					} else {
						helper.setVisible(R.id.split, true);
						helper.setVisible(R.id.height, true);
						helper.setText(R.id.height, new StringBuilder(String
								.valueOf(item.getHeight())).append("cm")
								.toString());
					}
					// A sex value of "1" gets the male background; null or any other number gets
					// the female one.
					if (item.getSex() != null
							&& Integer.parseInt(item.getSex()) == 1) {
						helper.setBackgroundRes(R.id.sex_age_tv,
								R.drawable.sex_male);
					} else {
						helper.setBackgroundRes(R.id.sex_age_tv,
								R.drawable.sex_female);
					}
					helper.setText(R.id.sex_age_tv, item.getAge());
					if (item.getGood() == null
							|| item.getGood().trim().length() == 0) {
						helper.setVisible(R.id.split2, false);
						helper.setVisible(R.id.good, false);
					} else {
						helper.setVisible(R.id.split2, true);
						helper.setVisible(R.id.good, true);
						helper.setText(R.id.good, item.getGood());
					}
					// These calls run after the branches above, so split2, good, age, height and
					// split end up hidden on every row.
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
	 * Empty-state view: hides the list and spinner, keeps the loading panel visible and shows a
	 * no-records message; used when page 1 comes back empty.
	 */
	private void doLoadingInvisible(){
		InviteUserActivity.this.findViewById(R.id.pull_to_refresh_listview).setVisibility(View.GONE);
		InviteUserActivity.this.findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
		InviteUserActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
		((TextView) InviteUserActivity.this.findViewById(R.id.loading_tips)).setText("暂时还没有任何记录");
	}
	
	@Override
	public void onRefresh(final int mode) {
		// A refresh that arrives while a request is still running is dropped.
		if (!isLoadingData) {
			isLoadingData = true;
			
			// Mode 1 restarts at page 1 and any other mode asks for the next page; e.g. currPage 3
			// with mode 2 requests page 4 and, on failure, goes back to 3.
			final int prevPage = currPage;
			currPage = (mode==1?1:currPage+1);	
			// With no rows loaded yet, even a load-more asks for page 1.
			if(entities.size()<=0){
				currPage = 1;
			}
			String url = "http://api.service.example/invite/users?page="+currPage;
			RequestInformation request = new RequestInformation(url, "GET");
			Trace.d("url:"+url);
			request.setCallback(new JsonCallback<UserListEntity>() {

				@Override
				public void onCallback(UserListEntity callback) {
					// Runs for every response, null included, so the spinner and pull state are
					// cleared before the result is checked.
					loadingLayout.setVisibility(View.GONE);
					mPullToRefreshListView.onRefreshComplete();
					isLoadingData = false;
					if (callback != null) {
						if (callback.getStat() == 200) {
							// Rows are cleared only after a successful response, so a failed
							// reload keeps the old rows on screen.
							if (mode == 1) {
								entities.clear();
							}
							// Only an empty first page switches to the empty state; an empty later
							// page or a null list just redraws the current rows.
							if(currPage == 1 && callback.getList() != null && callback.getList().size()==0){
								doLoadingInvisible();
							}else{
								if(callback.getList()!=null){
									entities.addAll(callback.getList());
								}
								mPullToRefreshListView.setVisibility(View.VISIBLE);
								setAdapterData();
							}
						} else {
							// Rolling back lets the next load-more retry the same page.
							currPage = prevPage;
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException e) {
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
	public void onBack() {this.finish();}

	@Override
	public void onTopRightEvent() {}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Opens the tapped user's space with the uid and nickname taken from entities at the
		// clicked position.
		UserSpaceActivity.startUserSpaceUI(this,
				entities.get(position).getUid(), entities.get(position)
						.getNickname());
	}
	
	public void delete(int index){
		deleteFriend(index);
	}
	private void deleteFriend(final int position){
		// An index of -1 sends nothing.
		if (position != -1) {
			UserDetailEntity visiterDetailBean = entities.get(position);
			RequestInformation request = new RequestInformation(
					"http://api.service.example/find/visitdel?user="
							+ visiterDetailBean.getUid(), "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					if (callback != null) {
						if (callback.getStat() == 200) {
							// On success the list is reloaded from page 1 instead of removing the
							// row locally, so entities follows the server's list.
							mPullToRefreshListView.setRefreshing(1);
						} else {
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException e) {
					Utils.showMessage("获取网络数据失败");
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}
	
}
