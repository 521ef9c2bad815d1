/*
 * Shows two pageable lists of users, recently logged-in and nearby, in one pull-to-refresh list
 * that shares a single adapter. The list widget calls onRefresh, which builds a GET URL for the
 * current type and page. Its callback clears or appends to that type's list, then setAdapterData
 * puts that list into the adapter and restores the saved scroll row. Each type keeps its own page
 * counter, list and scroll position, and currType decides which set every method reads. A failed
 * load-more steps the counter back so the next pull-up asks for the same page again.
 */
package com.welvivel.citylove.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.LoadAddress;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.square.SearchActivity;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.square.entity.UserListEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 广场
 */
@SuppressLint("ValidFragment")
public class SquareFragment extends BaseFragment implements TitleNavView.TitleListener,
		PullToRefreshView.OnRefreshListener, AdapterView.OnItemClickListener, TitleNavView.SquareTypeListener {
	/**
	 * Pull-to-refresh list; onRefresh treats its mode argument 0 as a reload from page 1 and any
	 * other value as a request for the next page.
	 */
	private PullToRefreshView mFragmentSquareLst;// 列表控件

	/**
	 * Last requested nearby page: reset to 1 on mode 0, raised before each load-more request and
	 * lowered again when that request fails.
	 */
	private int currNearByPage = 1;
	private int currRecentlyLoginPage = 1;// 最近登录当前页数
	/**
	 * Selects which list, page counter, URL and saved position every method uses; it starts as
	 * RECENTLY_LOGIN_TYPE.
	 */
	private int currType = 1;// 当前搜索类型 1为最近登录 2为附近的人
	private int tempType = NEARBY_TYPE;
	// 列表适配器
	private EnhancedQuickAdapter<UserDetailEntity> mAdapter;
	/**
	 * Each type accumulates its pages in its own list, so switching type can redisplay loaded rows
	 * without fetching again.
	 */
	private ArrayList<UserDetailEntity> nearbyUserEntities = new ArrayList<UserDetailEntity>();// 附近的人
	private ArrayList<UserDetailEntity> recentlyLoginUserEntities = new ArrayList<UserDetailEntity>();// 最近登录的人

	/**
	 * First visible row saved for each type when the user leaves it or taps it again;
	 * setAdapterData scrolls back to it after replacing the adapter contents.
	 */
	private int nearbyPosition, recentPosition;// 设置列表当前位置

	public static final int RECENTLY_LOGIN_TYPE = 1;
	public static final int NEARBY_TYPE = 2;
	private LinearLayout loadingLayout;// 进入页面后加载的图片
	private TextView msgInfoTv;

	public SquareFragment() {
		Trace.d("squarefragment()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Trace.d("squarefragment onCreateView()");
		View containerView = inflater.inflate(
				R.layout.city_love_square_layout, null);

		// Passing this as the listener sends the title's right button to onTopRightEvent, and
		// setSegMentVisible(this) sends segment taps to onChangeSquareType.
		TitleNavView titleNavView = new TitleNavView(
				containerView.findViewById(R.id.topLayout),
				Utils.trans(R.string.app_name), this, false, false);
		titleNavView.setSegMentVisible(this);
		titleNavView.setRightBtnText("筛选");

		loadingLayout = (LinearLayout) containerView
				.findViewById(R.id.loadingLayout);
		// The loading view stays up until the first response or failure hides it; the message text
		// stays hidden until a first-page error puts it in place of the list.
		loadingLayout.setVisibility(View.VISIBLE);

		msgInfoTv = (TextView) containerView.findViewById(R.id.msgInfoTv);
		msgInfoTv.setVisibility(View.GONE);

		mFragmentSquareLst = (PullToRefreshView) containerView
				.findViewById(R.id.pull_refresh_grid);
		mFragmentSquareLst.setOnRefreshListener(this);
		mFragmentSquareLst.setOnItemClickListener(this);
		// Asks for the initial refresh with mode 0, the reload-from-page-1 case in onRefresh.
		mFragmentSquareLst.initRefresh(0);
		return containerView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Turns load-more back on when returning, since an empty page 4 or later turns it off.
		if (mFragmentSquareLst != null)
			mFragmentSquareLst.enableFooter(true);
	}

	@Override
	public void onBack() {

	}

	@Override
	public void onTopRightEvent() {// 筛选
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh(final int mode) {
		Trace.d("square onrefresh mode:" + mode);
		// Only a full reload reports the device location; load-more requests skip it.
		if (mode == 0) {
			uploadLatAndLon();
		}
		// The blocking dialog appears only while the nearby list is still empty; otherwise the
		// pull indicator is the only feedback.
		if (currType == NEARBY_TYPE && nearbyUserEntities.size() == 0)
			showProgressDialog("正在获取数据，请稍候...");

		StringBuffer url = null;
		if (currType == NEARBY_TYPE) {
			// Mode 0 resets to page 1; any other mode pre-increments, so page 2 becomes 3 before
			// the request, and the failure paths subtract the 1 again.
			currNearByPage = mode == 0 ? 1 : ++currNearByPage;
			url = new StringBuffer("http://server.example/index/nearby?page=" + currNearByPage);
		} else {
			currRecentlyLoginPage = mode == 0 ? 1
					: ++currRecentlyLoginPage;
			url = new StringBuffer("http://server.example/index/newsign?page="
					+ currRecentlyLoginPage);
			// Later recently-login pages send the last loaded user's login_time as a cursor: after
			// 20 rows, page 2 carries the 20th row's time.
			if (currRecentlyLoginPage != 1 && recentlyLoginUserEntities != null
					&& recentlyLoginUserEntities.size() > 0) {
				url.append("&");
				url.append("login_time=");
				url.append(recentlyLoginUserEntities.get(
						recentlyLoginUserEntities.size() - 1).getLogin_time());
			}
		}

		// Coordinates and the URL-encoded address are added only for nearby and only once an
		// address is known; without one the request carries just the page.
		if (currType == NEARBY_TYPE
				&& LoadAddress.getInstance().getAddress() != null) {
			url.append("&");
			url.append("longitude=");
			url.append(LoadAddress.getInstance().getLongitude());
			url.append("&");
			url.append("latitude=");
			url.append(LoadAddress.getInstance().getLatitude());
			url.append("&");
			url.append("address=");
			try {
				url.append(URLEncoder.encode(LoadAddress.getInstance()
						.getAddress(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		tempType = currType;
		// Captured so the callback can tell whether the user switched type while this request was
		// pending.
		final int requestType = currType;
		Trace.d("square url:" + url.toString());
		RequestInformation request = new RequestInformation(url.toString(),
				"GET");
		request.setCallback(new JsonCallback<UserListEntity>() {

			@Override
			public void onCallback(UserListEntity response) {
				cancelProgressDialog();
				loadingLayout.setVisibility(View.GONE);
				// A null response is handled like an error: on page 1 the message replaces the
				// list, on later pages the counter drops by one and a toast is shown.
				if (response == null) {
					if (currType == NEARBY_TYPE) {// 请求出错则当前页-1
						if (currNearByPage == 1) {
							msgInfoTv.setText(R.string.get_info_fail);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						} else {
							currNearByPage--;
							Utils.showMessage(Utils
									.trans(R.string.get_info_fail));
						}
					} else {
						if (currRecentlyLoginPage == 1) {
							msgInfoTv.setText(R.string.get_info_fail);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						} else {
							currRecentlyLoginPage--;
							Utils.showMessage(Utils
									.trans(R.string.get_info_fail));
						}
					}
					mFragmentSquareLst.onRefreshComplete(mode, false);
				} else {
					Trace.d("nearbypage:" + currNearByPage + " currLoginPage:"
							+ currRecentlyLoginPage);
					if (response.getStat() == 200) {
						msgInfoTv.setVisibility(View.GONE);
						mFragmentSquareLst.setVisibility(View.VISIBLE);
						// Clearing on reload and appending both happen only if currType still
						// equals the type this request was made for, so rows never land in the
						// other type's list.
						if (mode == 0 && currType == requestType) {
							if (currType == NEARBY_TYPE)
								nearbyUserEntities.clear();
							else
								recentlyLoginUserEntities.clear();
						}
						if (response.getList() != null
								&& currType == requestType) {
							if (currType == NEARBY_TYPE) {
								nearbyUserEntities.addAll(response.getList());
							} else {
								recentlyLoginUserEntities.addAll(response
										.getList());
							}
						}
						// Runs even when the rows were not added, which redisplays whatever the
						// current type already holds.
						setAdapterData();
						
						if(mode == 0)//列表返回顶端
							mFragmentSquareLst.setSelection(0);
						
						mFragmentSquareLst.onRefreshComplete(mode, true);
						// A non-empty page keeps load-more on; an empty page keeps it on only
						// below page 4, so an empty page 3 still allows another pull-up while an
						// empty page 4 disables it.
						if (response.getList() != null && response.getList().size() > 0)
							mFragmentSquareLst.enableFooter(true);
						else {// 没有内容时，超过3页就不能继续加载了
							Trace.d("square list is null currType:" + currType
									+ " nearbylogin:" + currNearByPage
									+ " loginpage:" + currRecentlyLoginPage);
							if (currType == NEARBY_TYPE) {
								if (currNearByPage < 4)
									mFragmentSquareLst.enableFooter(true);
								else
									mFragmentSquareLst.enableFooter(false);
							} else {
								if (currRecentlyLoginPage < 4)
									mFragmentSquareLst.enableFooter(true);
								else
									mFragmentSquareLst.enableFooter(false);
							}
						}
					} else {// 请求出错则当前页-1
						if (currType == NEARBY_TYPE) {
							if (currNearByPage == 1) {
								msgInfoTv.setText(response.getMsg());
								msgInfoTv.setVisibility(View.VISIBLE);
								mFragmentSquareLst.setVisibility(View.GONE);
							} else {
								currNearByPage--;
								Utils.showMessage(response.getMsg());
							}
						} else {
							if (currRecentlyLoginPage == 1) {
								msgInfoTv.setText(response.getMsg());
								msgInfoTv.setVisibility(View.VISIBLE);
								mFragmentSquareLst.setVisibility(View.GONE);
							} else {
								currRecentlyLoginPage--;
								Utils.showMessage(response.getMsg());
							}
						}
						mFragmentSquareLst.onRefreshComplete(mode, false);
					}
				}
			}

			@Override
			public void onFailure(AppException throwable) {
				cancelProgressDialog();
				loadingLayout.setVisibility(View.GONE);

				// On page 1 with rows already shown, only a toast appears and the rows stay; with
				// no rows the message replaces the list. Later pages step the counter back by one.
				if (currType == NEARBY_TYPE) {
					if (currNearByPage == 1)// 请求出错则当前页-1
					{
						if (nearbyUserEntities.size() > 0) {
							Utils.showMessage(Utils.trans(R.string.net_error));
						}else{
							msgInfoTv.setText(R.string.net_error);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						}
					} else {
						currNearByPage--;
						Utils.showMessage(Utils.trans(R.string.net_error));
					}
				} else {
					if (currRecentlyLoginPage == 1) {
						if(recentlyLoginUserEntities.size() > 0)
							Utils.showMessage(Utils.trans(R.string.net_error));
						else{
							msgInfoTv.setText(R.string.net_error);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						}
					} else {
						currRecentlyLoginPage--;
						Utils.showMessage(Utils.trans(R.string.net_error));
					}
				}
				mFragmentSquareLst.onRefreshComplete(mode, false);
			}
		}.setReturnType(UserListEntity.class));

		request.execute();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Location updates stop whenever the fragment is no longer visible.
		LoadAddress.getInstance().stopLoadPosition();
	}

	/**
	 * 设置列表数据适配器
	 */
	private void setAdapterData() {
		// The first call creates the one shared adapter over the current type's list; later calls
		// replace its contents with the current type's list and jump to that type's saved row.
		if (currType == NEARBY_TYPE) {
			if (mAdapter == null) {
				mAdapter = new EnhancedQuickAdapter<UserDetailEntity>(
						getActivity(), R.layout.chat_msg_list_item,
						nearbyUserEntities) {

					@Override
					protected void convert(BaseAdapterHelper helper,
							UserDetailEntity item, boolean isScrollIdle) {
						initAdapterAndData(helper, item);
					}
				};
				mFragmentSquareLst.setAdapter(mAdapter);
			} else {
				mAdapter.replaceAll(nearbyUserEntities);
				Trace.d("附近 的人 pos:" + nearbyPosition);
				mFragmentSquareLst.setSelection(nearbyPosition);
			}
		} else {
			if (mAdapter == null) {
				mAdapter = new EnhancedQuickAdapter<UserDetailEntity>(
						getActivity(), R.layout.chat_msg_list_item,
						recentlyLoginUserEntities) {

					@Override
					protected void convert(BaseAdapterHelper helper,
							UserDetailEntity item, boolean isScrollIdle) {
						initAdapterAndData(helper, item);
					}
				};
				mFragmentSquareLst.setAdapter(mAdapter);
			} else {
				mAdapter.replaceAll(recentlyLoginUserEntities);
				Trace.d("最近登录pos：" + recentPosition);
				mFragmentSquareLst.setSelection(recentPosition);
			}
		}
	}

	private void initAdapterAndData(BaseAdapterHelper helper,
			UserDetailEntity item) {
		// Fills one row; every view is set on each call because rows are reused across users.
		helper.setImageUrl(R.id.head, item.getFace());
		helper.setVisible(R.id.newMstTotalTv, false);
		helper.setText(R.id.nicknameTv, item.getNickname());
		helper.setText(R.id.lstUpTimeTv, item.getTime());// 用户最后登录时间
		helper.setVisible(R.id.videoCredificationImg, item.getVideo() == 1);
		// The separator appears only when there is a distance and a non-blank time.
		if (item.getDistance() == null
				|| item.getTime() == null
				|| item.getTime().trim().length() <= 0)// 距离或登录时间不存在时隐藏分隔符
			helper.setVisible(R.id.split0, false);
		else
			helper.setVisible(R.id.split0, true);
		Trace.d("video:" + item.getVideo());
		// vipLevelImg is hidden in both branches; only vipImg depends on vip being above 0.
		if (item.getVip() > 0) {
			helper.setVisible(R.id.vipImg, true);
			helper.setVisible(R.id.vipLevelImg, false);
		} else {
			helper.setVisible(R.id.vipImg, false);
			helper.setVisible(R.id.vipLevelImg, false);
		}
		// A credit of 100 or more shows the credit badge; 99 hides it.
		if (item.getCredit() >= 100) {
			helper.setVisible(R.id.creditLevelImg, true);
		} else {
			helper.setVisible(R.id.creditLevelImg, false);
		}
		helper.setText(R.id.lstContentTv, item.getSign());// 个性签名
		helper.setText(R.id.distance, item.getDistance());// 距离
		// A null height or the string "0" hides both the height text and its separator.
		if (item.getHeight() == null || "0".equals(item.getHeight())) {
			helper.setVisible(R.id.split, false);
			helper.setVisible(R.id.height, false);
		} else {
			helper.setVisible(R.id.split, true);
			helper.setVisible(R.id.height, true);
			helper.setText(R.id.height, item.getHeight() + "cm");// 身高
		}
		// The sex string is parsed as an integer: "1" gives the male background, null or any other
		// number gives the female one, and non-numeric text throws NumberFormatException.
		if (item.getSex() != null && Integer.parseInt(item.getSex()) == 1)
			helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_male);// 性别
		else
			helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_female);
		helper.setText(R.id.sex_age_tv, item.getAge());// 年龄

		if (item.getGood() == null || item.getGood().trim().length() <= 0) {
			helper.setVisible(R.id.split2, false);
			helper.setVisible(R.id.good, false);
		} else {
			helper.setVisible(R.id.split2, true);
			helper.setVisible(R.id.good, true);
			helper.setText(R.id.good, item.getGood());
		}

		// These five views end up hidden for every row, whatever the branches above set.
		helper.setVisible(R.id.split2, false);
		helper.setVisible(R.id.good, false);
		helper.setVisible(R.id.age, false);
		helper.setVisible(R.id.height, false);
		helper.setVisible(R.id.split, false);
	}

	/**
	 * 上传经纬度和地址
	 */
	private void uploadLatAndLon() {
		// Nothing is sent until an address exists and the latitude is non-zero.
		if (LoadAddress.getInstance().getAddress() == null
				|| LoadAddress.getInstance().getLatitude() == 0) {
			Trace.d("lat:" + LoadAddress.getInstance().getLatitude()
					+ " address:" + LoadAddress.getInstance().getAddress());
			return;
		}
		StringBuffer sb = new StringBuffer(
				"http://server.example/profile/latlon?");
		sb.append("udid=");
		sb.append(MobileConfig.getMobileConfig(getActivity()).getIemi());
		sb.append("&longitude=");
		sb.append(LoadAddress.getInstance().getLongitude());
		sb.append("&latitude=");
		sb.append(LoadAddress.getInstance().getLatitude());
		sb.append("&address=");
		try {
			sb.append(URLEncoder.encode(LoadAddress.getInstance()
					.getAddress(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		RequestInformation request = new RequestInformation(sb.toString(),
				"GET");
		// The reply is only logged and a failure is ignored; the list request goes ahead either
		// way.
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException throwable) {
			}

			@Override
			public void onCallback(String response) {
				if (response.indexOf("200") > 0) {
					Trace.d("上传经纬度成功！");
				}
			}
		});
		request.execute();
	}

	@Override
	public void onChangeSquareType(int type) {
		// Tapping the active type only records its scroll row and fetches nothing.
		if (type == currType) {
			if (currType == NEARBY_TYPE) {
				nearbyPosition = mFragmentSquareLst.getFirstVisiblePosition();
			} else {
				recentPosition = mFragmentSquareLst.getFirstVisiblePosition();
			}
			return;
		}
		if (type == NEARBY_TYPE) {
			currType = NEARBY_TYPE;
			// The row of the type being left is saved before switching, so coming back restores
			// it.
			recentPosition = mFragmentSquareLst.getFirstVisiblePosition();
			if (nearbyUserEntities.size() > 0) {
				mFragmentSquareLst.enableFooter(true);
				mFragmentSquareLst.setVisibility(View.VISIBLE);
				setAdapterData();
			} else {
				// An empty target list triggers a reload from page 1 instead of showing stale
				// rows.
				mFragmentSquareLst.initRefresh(0);
			}
		} else {
			currType = RECENTLY_LOGIN_TYPE;
			nearbyPosition = mFragmentSquareLst.getFirstVisiblePosition();
			if (recentlyLoginUserEntities.size() > 0) {
				mFragmentSquareLst.enableFooter(true);
				mFragmentSquareLst.setVisibility(View.VISIBLE);
				setAdapterData();
			} else {
				// A freshly fetched recently-login list starts at its top row.
				recentPosition = 0;
				mFragmentSquareLst.initRefresh(0);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is treated as one-based: position 1 opens index 0, and the check
		// position <= size keeps position - 1 inside the list.
		if (currType == NEARBY_TYPE) {
			if (nearbyUserEntities.size() > 0
					&& position <= nearbyUserEntities.size())
				UserSpaceActivity.startUserSpaceUI(getActivity(),
						nearbyUserEntities.get(position - 1).getUid(),
						nearbyUserEntities.get(position - 1).getNickname());
		} else {
			if (recentlyLoginUserEntities.size() > 0
					&& position <= recentlyLoginUserEntities.size())
				UserSpaceActivity
						.startUserSpaceUI(getActivity(),
								recentlyLoginUserEntities.get(position - 1)
										.getUid(),
								recentlyLoginUserEntities.get(position - 1)
										.getNickname());
		}
	}
}
