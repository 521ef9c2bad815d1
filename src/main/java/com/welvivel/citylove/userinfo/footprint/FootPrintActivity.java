/*
 * Lists the profiles the user has viewed, loaded page by page into a pull-to-refresh list. The
 * user can delete one entry with a long press or clear them all with the top-right button.
 * onResume and each successful delete or clear call setRefreshing(1). onRefresh treats mode 1 as a
 * reload from page 1 and any other mode as the next page. isLoadingData keeps at most one page
 * request in flight, and currPage is rolled back when a request fails. The entities list is shared
 * by the adapter, by the item click that opens a user space, and by the delete that reads a uid by
 * row position.
 */
package com.welvivel.citylove.userinfo.footprint;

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
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.userinfo.footprint.adapter.FootPrintAdapter;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.userinfo.footprint.entity.FootPrintDetailBean;
import com.welvivel.citylove.userinfo.footprint.entity.FootPrintEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.view.SimpleListDialog;

import java.util.ArrayList;

/**
 * 我的足迹
 */
public class FootPrintActivity extends BaseFragmentActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener,
		TitleNavView.TitleListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Visible until the first reply arrives. It is shown again, with a hint, when page 1 comes
	 * back empty.
	 */
	private LinearLayout loadingLayout;
	private TextView tipsView;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;

	private FootPrintAdapter footPrintAdapter;

	// 本页面相关
	private boolean isLoadOver = false;
	/**
	 * Set when onRefresh starts a request and cleared in both callbacks. While it is set, further
	 * onRefresh calls return at once, so a pull made during a load sends nothing.
	 */
	private boolean isLoadingData = false;
	/**
	 * Page last requested. onRefresh moves it before the URL is built.
	 */
	private int currPage = 1;
	private int currentDeletePosition = -1;

	/**
	 * Created here and never reassigned in this class. Rows are appended one page at a time and
	 * cleared when a mode 1 request gets a 200 reply.
	 */
	private ArrayList<FootPrintDetailBean> entities = new ArrayList<FootPrintDetailBean>();

	@Override
	protected void setContentView() {
		// All views are found and wired here because initializeViews is empty.
		setContentView(R.layout.city_love_my_info_friends_layout);
		new TitleNavView(findViewById(R.id.topLayout), "我的足迹", this, false,
				false);
		// 设置返回按钮
		Button backButton = (Button) findViewById(R.id.topLayout).findViewById(
				R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		// The background is removed so only the text shows. A tap goes through onClick to the
		// confirm dialog.
		Button topRightBtn = (Button) findViewById(R.id.topRightBtn);
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		topRightBtn.setBackgroundResource(0);
		topRightBtn.setText("清空");
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		tipsView = (TextView) findViewById(R.id.loading_tips);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		footPrintAdapter = new FootPrintAdapter(this);
		mListView.setAdapter(footPrintAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen comes back to the front, for example after a user space opened
		// from an item click is closed.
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
		// Taps that come too soon after the previous one are dropped, so the clear dialog is not
		// opened twice.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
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

	/***
	 * 清空数据
	 */
	private void doClean() {
		// Only a 200 reply refreshes the list. A non-200 reply shows the server message, and a
		// null reply does nothing.
		RequestInformation request = new RequestInformation(
				"http://app-server.example/profile/footdelall", "GET");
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
			public void onFailure(AppException e) {
				Utils.showMessage("获取网络数据失败");
			}

		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	public void setCurrentDeletePosion(int position) {
		this.currentDeletePosition = position;
	}

	/**
	 * 隐藏mPullToRefreshListView，显示loadingLayout
	 */
	private void doLoadingInvisible() {
		// Swaps the list for the loading layout and reuses its tips text as the empty-state
		// message.
		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.setVisibility(View.GONE);
		}
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		if (tipsView != null) {
			tipsView.setText("你还没看过别人，抓紧到附近里看看吧");
		}
	}

	@Override
	public void onRefresh(final int mode) {
		if (!isLoadingData) {
			isLoadingData = true;
		} else {
			return;// 如果不能去请求数据，则不需要继续向下
		}
		// Saved so a failed reload can restore the page from before the reset to 1. For example,
		// with three pages shown (currPage 3), a failed mode 1 request puts currPage back to 3
		// rather than 0.
		final int prevPage = currPage;
		// mode 1 reloads from the first page
		if (mode == 1) {
			currPage = 1;
		} else {
			// Any mode other than 1 loads the next page, for example from 2 to 3.
			currPage++;
		}

		RequestInformation request = new RequestInformation(
				"http://app-server.example/profile/footprint?page=" + currPage, "GET");
		request.setCallback(new JsonCallback<FootPrintEntity>() {

			@Override
			public void onCallback(FootPrintEntity callback) {
				// The loading view and busy flag are cleared before the null check, so even a null
				// reply frees onRefresh for the next pull.
				loadingLayout.setVisibility(View.GONE);
				mPullToRefreshListView.onRefreshComplete();
				isLoadingData = false;
				if (callback != null) {
					if (callback.getStat() == 200) {
						if (mode == 1) {
							entities.clear();
						}
						// Only an empty, non-null first page counts as having no footprints. A
						// null list on page 1 falls through to the else branch.
						if (currPage == 1
								&& callback.getList() != null
								&& callback.getList().size() == 0) {
							doLoadingInvisible();
						} else {
							mPullToRefreshListView.setVisibility(View.VISIBLE);
							if (callback.getList() != null
									&& callback.getList().size() > 0) {
								entities.addAll(callback.getList());
							} else {
								// An empty or null later page steps currPage back. For example, an
								// empty page 4 leaves currPage at 3, so the next pull-up asks for
								// page 4 again.
								currPage -= 1;
							}
							footPrintAdapter.setEntities(entities);
							footPrintAdapter.notifyDataSetChanged();
						}

					} else {
						// A non-200 stat rolls back the page in the same way as a failure.
						if (mode == 1 && !entities.isEmpty()) {
							currPage = prevPage;
						} else {
							currPage -= 1;
						}
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException e) {
				isLoadingData = false;
				// A failed first-page load with an empty list leaves currPage at 0, so the next
				// pull-up requests page 1. With entries shown, the previous page is kept.
				if (mode == 1 && !entities.isEmpty()) {
					currPage = prevPage;
				} else {
					currPage -= 1;
				}
				mPullToRefreshListView.onRefreshComplete();
				loadingLayout.setVisibility(View.GONE);
				Utils.showMessage("获取网络数据失败");
			}

		}.setReturnType(FootPrintEntity.class));
		request.execute();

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
		// The row position is used directly as the index into entities, the same list passed to
		// the adapter in onCallback.
		UserSpaceActivity.startUserSpaceUI(this, entities.get(position).getUid(),
				entities.get(position).getNickname());
	}

	/***
	 * 删除数据
	 */
	public void delete(int position) {
		deleteFootPrint(position);

	}

	private void deleteFootPrint(final int position) {
		// -1 stands for no row and sends no request.
		if (position == -1) {
			return;
		}
		// The entry is read through its UserDetailEntity type, and only its uid goes into the
		// delete URL.
		final UserDetailEntity footPrintDetailBean = entities.get(position);
		RequestInformation request = new RequestInformation(
				"http://app-server.example/profile/footdel?user="
						+ footPrintDetailBean.getUid(), "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				if (callback != null) {
					if (callback.getStat() == 200) {
						// A successful delete reloads from page 1 instead of removing the row from
						// entities here.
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

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The dialog has a single option, so pos 0 is the only choice that deletes. The captured
		// position is the row that was long-pressed.
		String codes[] = { "删除" };
		SimpleListDialog mDialog = new SimpleListDialog(this);
		mDialog.setTitle("提示");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				if (0 == pos) {
					delete(position);
				}
			}
		});
		mDialog.show();
		// Returning true consumes the long press, so the item click does not also fire.
		return true;
	}
	
	public void sureClean(){
		// A one-item menu that works as a confirmation. Only choosing that item calls doClean.
		String codes[] = { "确认清空" };
		SimpleListDialog mDialog = new SimpleListDialog(this);
		mDialog.setTitle("提示");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				if (0 == pos) {
					// 确认清空
					doClean();
				}
			}
		});
		mDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}

}
