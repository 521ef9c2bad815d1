/*
 * Shows the user's blacklist in a pull-to-refresh list and lets the user open a blocked user's
 * space, remove one user, or clear the whole list. Each resume starts a refresh in mode 1.
 * onRefresh fetches one page and, on success, either replaces or extends entities, the list shared
 * with the adapter and indexed by the click handlers. A long press opens a one-item dialog whose
 * choice calls delete, which asks the server to remove that user and then refreshes. The title's
 * right button opens a confirmation dialog before clearing all entries. isLoadingData keeps page
 * loads from overlapping.
 */
package com.welvivel.citylove.userinfo.blacklist;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.userinfo.blacklist.adapter.BlackListAdapter;
import com.welvivel.citylove.userinfo.blacklist.entity.BlackListDetailBean;
import com.welvivel.citylove.userinfo.blacklist.entity.BlackListEntity;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.view.SimpleListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单
 *
 */
public class BlackListActivity extends BaseFragmentActivity implements View.OnClickListener,
																	   PullToRefreshBase.OnRefreshListener,
																	   TitleNavView.TitleListener,
																	   AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	/**
	 * Shared by reference with the adapter; click positions index into it, so it must match the
	 * rows on screen.
	 */
	private ArrayList<BlackListDetailBean> entities = new ArrayList<BlackListDetailBean>();
	private PullToRefreshListView mPullToRefreshListView;
	private boolean isLoadOver = false;
	private boolean isLoadingData = false;
	/**
	 * Number of the page last requested, starting at 1; it is rolled back when a request fails.
	 */
	private int currPage = 1;
	private ListView mListView;
	private BlackListAdapter blackListAdapter;

	private TitleNavView titleView;
	private LinearLayout loadingLayout;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_my_info_friends_layout);
		
		titleView = new TitleNavView(findViewById(R.id.topLayout),
				"黑名单",
				this, true , false);
		
		loadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
		// The loading overlay stays up until the first response or failure hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_to_refresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
        mPullToRefreshListView.setOnRefreshListener(this);
        blackListAdapter = new BlackListAdapter(this);
        mListView.setAdapter(blackListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts a mode-1 refresh each time the screen resumes, including the first start.
		mPullToRefreshListView.setRefreshing(1);
	}

	@Override
	protected void initializeViews() {}

	@Override
	protected void initializeData() {}

	@Override
	public void onClick(View v) {
		if(!BtnClickUtils.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.topRightBtn:
				doCreate();
				break;
			}
		}
	}
	/**
	 * 创建
	 */
	private void doCreate(){
		
	}
	/**
	 * Defaults to -1, the value that deleteBlack treats as no selection.
	 */
	private int currentDeletePosition = -1;
	public void setCurrentDeletePosion(int ps){
		this.currentDeletePosition = ps;
	}
	//下拉刷新
	@Override
	public void onRefresh(final int mode) {
		// Drops a refresh while another load is running; both callbacks clear the flag.
		if(isLoadingData)
			return;
		isLoadingData = true;
		
		// Mode 1 restarts at page 1 and any other mode asks for the next page; for example, from
		// page 3 a load-more requests page 4. The previous page is kept for rollback.
		final int prevPage = currPage;
		currPage = mode == 1 ? 1 : currPage + 1;
		
		RequestInformation request = new RequestInformation("http://api.example/profile/blacklist?page=" + currPage, "GET");
		request.setCallback(new JsonCallback<BlackListEntity>() {
			@Override
			public void onCallback(BlackListEntity callback) {
				loadingLayout.setVisibility(View.GONE);
				mPullToRefreshListView.onRefreshComplete();
				isLoadingData = false;
				if(callback != null){
					if(callback.getStat() != 200){
						// A failed reload with rows already shown returns to prevPage so the page
						// matches the visible list; otherwise the page is decremented, so a failed
						// load-more from page 4 goes back to 3.
						currPage = (mode == 1 && !entities.isEmpty()) ? prevPage : currPage - 1; //请求失败，自减
						Utils.showMessage(callback.getMsg());
						return;
					}
					
					// Cleared only after a successful reload, so a failed reload keeps the old
					// rows.
					if(mode == 1){
						entities.clear();
					}
					
					if(callback.getList() != null){
						List<BlackListDetailBean> tempBeans = callback.getList();
						if(tempBeans != null && tempBeans.size() > 0){
							// The clear label is set only once a page has returned entries.
							titleView.setRightBtnText("清空");
						}
						entities.addAll(tempBeans);
					}
					// Hands the same list object back to the adapter, then notifies it so the view
					// redraws.
					blackListAdapter.setEntities(entities);
					blackListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(AppException error) {
				isLoadingData = false;
				// Same page rollback as for a reply whose stat is not 200.
				currPage = (mode == 1 && !entities.isEmpty()) ? prevPage : currPage - 1;
				mPullToRefreshListView.onRefreshComplete();
				loadingLayout.setVisibility(View.GONE);
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BlackListEntity.class));
		request.execute();
	}
	

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		showClearBlackUserDialog();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the tapped user's space, passing the uid and nickname of the entry at that
		// position.
		UserSpaceActivity.startUserSpaceUI(this, entities.get(position).getUid(),entities.get(position).getNickname());
	}
	
	/**
	 * 清空黑名单确认对话框
	 */
	private void showClearBlackUserDialog() {
		CustomDialog userBlackDialog = new CustomDialog(BlackListActivity.this,
				new CustomDialogListener() {

					@Override
					public void onDialogClosed(int closeType) {
						// Only the positive button clears the list; other close types do nothing.
						switch (closeType) {
						case CustomDialogListener.BUTTON_POSITIVE:
							clearBlackLst();
							break;
						}
					}
		});
		userBlackDialog.setCustomMessage("请问是否清空黑名单列表？");
		userBlackDialog.setCancelable(true);
		userBlackDialog.setType(2);
		if(userBlackDialog != null)
			userBlackDialog.show();
	}
	
	/**
	 * 清空黑名单
	 */
	private void clearBlackLst(){
		RequestInformation request = new RequestInformation("http://api.example/profile/blackdelall", "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void onCallback(BaseEntity callback) {
				// On stat 200 the local list is emptied without a reload; any other stat shows the
				// server's message.
				if (callback.getStat() == 200) {
					entities.clear();
					blackListAdapter.notifyDataSetChanged();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}
			@Override
			public void onFailure(AppException error) {
				Utils.showMessage(
						Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	
	//删除黑名单
	public void delete(int position){
		deleteBlack(position);
	}
	
	/**
	 * 删除黑名单
	 */
	private void deleteBlack(int position) {
		// -1 means no row is chosen, so no request is sent.
		if(position == -1)
			return;
		// The entry is used through its UserDetailEntity type, which is enough to read getUid.
		UserDetailEntity blackListDetailBean = entities.get(position);
		RequestInformation request = new RequestInformation("http://api.example/profile/blackdel?user="+blackListDetailBean.getUid(), "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void onCallback(BaseEntity callback) {
				if(callback != null){
					if(!(callback.getStat() == 200)){
						Utils.showMessage(callback.getMsg());
						return;
					}
					// Starts a mode-1 refresh instead of removing the row locally.
					mPullToRefreshListView.setRefreshing(1);
				}
			}

			@Override
			public void onFailure(AppException error) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Only one option, so itemIndex 0 is the only choice that acts.
		String[] codes = {"移出黑名单"};
		SimpleListDialog mDialog = new SimpleListDialog(this);
    	mDialog.setTitle("提示");
		mDialog.setTitleLineVisibility(View.GONE);
    	mDialog.setAdapter(new SimpleListDialogAdapter(this,codes));
    	mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int itemIndex) {
				switch (itemIndex) {
				case 0:
					// position is captured as final from the long press, so the row that was
					// pressed is the one removed.
					delete(position);
					break;

				}
			}
		});
    	mDialog.show();
		// Returning true consumes the long press.
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
