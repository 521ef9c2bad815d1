/*
 * Shows a paged grid of videos fetched as JSON, in one of two modes chosen by an intent boolean:
 * the current user's own videos or the public square. Pull-to-refresh calls onRefresh, which sets
 * currPage and calls loadData. The request callback replaces or extends videoEntities, and
 * setViewData pushes that list into the grid adapter. Tapping a cell records the chosen entity and
 * opens the detail screen. On return, onResume removes that entity if the detail screen set the
 * static IS_DEL_VIDEO flag.
 */
package com.welvivel.citylove.video;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.record.MediaRecorderActivity;
import com.welvivel.citylove.camera.ui.record.helper.PublishVideoManager;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.video.entity.VideoInfoEntity;
import com.welvivel.citylove.video.entity.VideoInfoLstEntity;

import java.util.ArrayList;

/**
 * <p>
 * 用户视频广场和我的视频
 * </p>
 * 
 * 
 */
public class UserVideoSquareActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		PullToRefreshBase.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private PullToRefreshGridView mPullRefreshGridView;
	private EnhancedQuickAdapter<VideoInfoEntity> mAdapter;
	private LinearLayout loadingLayout;
	private TextView errorInfo, numCacheTv;
	/**
	 * One-based page number put into the request URL; it is advanced before a load-more request
	 * and stepped back when that request fails, so the same page is asked for again.
	 */
	private int currPage = 1;
	/**
	 * The adapter is built on this list, so any change to it must be followed by setViewData to
	 * reach the grid.
	 */
	private ArrayList<VideoInfoEntity> videoEntities = new ArrayList<VideoInfoEntity>();

	/***
	 * <b>进入该页面的意图标志</b>
	 */
	public static final String INTENT_MY_VIDEO_KEY = "INTENT_MY_VIDEO_KEY";

	/**
	 * True selects own-video mode and the drafts button; set in setContentView, which must run
	 * before initializeViews reads it.
	 */
	private boolean isMyVideo = false;

	@Override
	protected void setContentView() {
		// Defaults to true, so an intent without the extra opens own-video mode.
		isMyVideo = getIntent().getBooleanExtra(INTENT_MY_VIDEO_KEY, true);
		setContentView(R.layout.video_square_layout);
	}

	@Override
	protected void initializeViews() {
		TitleNavView titleView = new TitleNavView(findViewById(R.id.topLayout), isMyVideo ? "我的视频" : "视频广场", this, true,
				false);
		if (isMyVideo) {
			titleView.setRightBtnText("草稿箱");

			numCacheTv = (TextView) findViewById(R.id.datesJoinNumTv);
			if (null != numCacheTv) {
				// The draft badge shows the cached video count and is hidden when the count is
				// zero.
				int videoCacheNum = PublishVideoManager.getInstance().getCacheVideoCount();
				if (videoCacheNum == 0) {
					numCacheTv.setVisibility(View.GONE);
				} else {
					numCacheTv.setText(videoCacheNum + "");
					numCacheTv.setVisibility(View.VISIBLE);
				}
			}
		}
		errorInfo = (TextView) findViewById(R.id.errorInfo);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_start_video_record).setOnClickListener(this);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.mVideoSquareGrd);
		videoGrd = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnRefreshListener(this);
		// Refresh type 1 is the type onRefresh treats as a reload from page 1; initializeData is
		// empty, so no other code here starts the first request.
		mPullRefreshGridView.setRefreshing(1);
		videoGrd.setOnItemClickListener(this);
	}

	private GridView videoGrd;

	@Override
	protected void initializeData() {
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored so the recorder is not opened twice.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_start_video_record:
			// Recording is refused below API level 15.
			if (MobileConfig.getMobileConfig(this).getAndroidSDKVersion() < 15) {
				Utils.showMessage("SDK版本过低，暂不支持手机视频录制！");
				return;
			}
			startActivity(new Intent(this, MediaRecorderActivity.class));
			break;

		default:
			break;
		}

	}

	/**
	 * The item last opened in detail, kept so onResume can drop it from the list if it was deleted
	 * there.
	 */
	private VideoInfoEntity currChooseEntity;

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static and is cleared after handling, so a later resume does not remove
		// another entry.
		if (VideoDetailActivity.IS_DEL_VIDEO) {
			if (null != currChooseEntity && null != videoEntities) {
				videoEntities.remove(currChooseEntity);
				setViewData();
				// If the list is empty after the removal, the no-videos text is shown instead of
				// an empty grid.
				if (videoEntities.size() <= 0) {
					errorInfo.setVisibility(View.VISIBLE);
					errorInfo.setText("小伙伴~你还没发布个人视频哦");
				}
			}
			VideoDetailActivity.IS_DEL_VIDEO = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position maps straight onto videoEntities because the adapter is built on that list.
		currChooseEntity = videoEntities.get(position);
		// The list entry is changed in place, so after the grid redraws this cell's nickname is no
		// longer null and its user row becomes visible.
		if (isMyVideo) {
			currChooseEntity.setUid(CityLoveApplication.getUserInfo().getUid());
			currChooseEntity.setNickname(CityLoveApplication.getUserInfo().getNickname());
			currChooseEntity.setFace(CityLoveApplication.getUserInfo().getFace());
		}
		Intent intent = new Intent(this, VideoDetailActivity.class);
		intent.putExtra(INTENT_MY_VIDEO_KEY, isMyVideo);
		intent.putExtra("INTENT_VIDEO_INFO_KEY", currChooseEntity);
		startActivity(intent);
	}

	@Override
	public void onRefresh(int refreshType) {
		// A type-1 pull on a non-empty list only stops the spinner, so pulling down never reloads
		// shown data.
		if (refreshType == 1 && videoEntities != null && videoEntities.size() > 0) {
			mPullRefreshGridView.onRefreshComplete();
			return;
		}
		// Any other refresh type asks for the next page, for example currPage 2 becomes 3.
		int tempPage = refreshType == 1 ? 1 : ++currPage;
		currPage = tempPage;
		// With nothing loaded yet, every request starts again from page 1.
		if (videoEntities.size() == 0) {
			currPage = 1;
		}
		loadData(refreshType);
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		if (!isMyVideo) {
			return;
		}
		// The badge is hidden on entering the drafts screen; it is shown again only when
		// initializeViews runs.
		if (null != numCacheTv) {
			int videoCacheNum = PublishVideoManager.getInstance().getCacheVideoCount();
			if (videoCacheNum != 0) {
				numCacheTv.setVisibility(View.GONE);
			}
		}
		startActivity(new Intent(this, CacheVideoActivity.class));
	}

	/***
	 * <b>加载数据</b>
	 * 
	 */
	private void loadData(final int refreshType) {
		// The endpoint depends on the mode, and currPage is appended as the page query.
		String url = "";
		if (isMyVideo) {
			url = "http://api.videoapp.example/video/my?page=" + currPage;
		} else {
			url = "http://api.videoapp.example/video?page=" + currPage;
		}

		RequestInformation requestInformation = new RequestInformation(url, "GET");
		requestInformation.setCallback(new JsonCallback<VideoInfoLstEntity>() {

			@Override
			public void onCallback(VideoInfoLstEntity callback) {
				// The loading view and the spinner are cleared first, whatever the response holds.
				loadingLayout.setVisibility(View.GONE);
				mPullRefreshGridView.onRefreshComplete();
				if (callback != null) {
					if (callback.getStat() == 200) {
						if (callback.getList() != null && callback.getList().size() > 0) {
							errorInfo.setVisibility(View.GONE);
							mPullRefreshGridView.setVisibility(View.VISIBLE);
							// Type 1 replaces the list and other types append to it, so load-more
							// pages accumulate.
							if (refreshType == 1) {
								videoEntities.clear();
							}
							videoEntities.addAll(callback.getList());
							setViewData();
						} else {
							// An empty page with nothing on screen shows the server message, or
							// the default no-videos text; with items already on screen the grid
							// stays and the message is only toasted.
							if (videoEntities == null || videoEntities.size() <= 0) {
								errorInfo.setVisibility(View.VISIBLE);
								if (null != callback.getMsg() && callback.getMsg().trim().length() > 0) {
									errorInfo.setText(callback.getMsg());
								} else {
									errorInfo.setText("小伙伴~你还没发布个人视频哦");
								}
							} else {
								errorInfo.setVisibility(View.GONE);
								if (null != callback.getMsg() && callback.getMsg().trim().length() > 0) {
									Utils.showCenterMessage(callback.getMsg());
								}
							}
						}
					} else {
						// A non-200 status rolls the page back so the next load-more asks for the
						// same page.
						errorInfo.setVisibility(View.GONE);
						if (currPage != 1) {
							currPage--;
						}
						Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
					}
				}
			}

			@Override
			public void onFailure(AppException exception) {
				// On failure the page is rolled back only when it is above 1, so it never drops
				// below the first page.
				if (currPage > 1) {
					currPage--;
				}
				errorInfo.setVisibility(View.GONE);
				if (Utils.checkNetworkIsAvailable()) {
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				} else {
					Utils.showCenterMessage(Utils.trans(R.string.net_error));
				}
				loadingLayout.setVisibility(View.GONE);
				mPullRefreshGridView.onRefreshComplete();
			}
		}.setReturnType(VideoInfoLstEntity.class));
		requestInformation.execute();
	}

	private void setViewData() {
		// The first call creates the adapter over videoEntities and attaches it to the grid; later
		// calls pass the same list to replaceAll.
		if (null == mAdapter) {
			mAdapter = new EnhancedQuickAdapter<VideoInfoEntity>(this, R.layout.video_square_item, videoEntities) {
				@Override
				protected void convert(BaseAdapterHelper helper, final VideoInfoEntity item, boolean isAddData) {
					helper.setImageUrl(R.id.videoThemeIcon, item.getImg());
					ImageView thumbImg = (ImageView) helper.getView(R.id.videoThemeIcon);
					if (null != thumbImg) {
						ViewGroup.LayoutParams params = thumbImg.getLayoutParams();
						// The thumbnail is half the screen width and 20 px shorter, for example
						// 540 by 520 on a 1080-wide screen.
						int tempWidth = MobileConfig.getMobileConfig(context).getWidth() / 2;
						if (null != params) {
							params.width = tempWidth;
							params.height = tempWidth - 20;
							thumbImg.setLayoutParams(params);
						}
					}

					// Items with no nickname hide the user row; otherwise the avatar and name are
					// shown, and tapping the avatar opens that user's space.
					if (item.getNickname() == null) {
						helper.setVisible(R.id.userInfoLayout, false);
					} else {
						helper.setImageUrl(R.id.friend_icon, item.getFace());
						helper.setOnClickListener(R.id.friend_icon, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								UserSpaceActivity.startUserSpaceUI(UserVideoSquareActivity.this, item.getUid(),
										item.getNickname());
							}
						});
						helper.setText(R.id.nickNameTv, item.getNickname());
						helper.setVisible(R.id.userInfoLayout, true);
					}
				}
			};
			videoGrd.setAdapter(mAdapter);
		} else {
			mAdapter.replaceAll(videoEntities);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The root layout is unbound after the base class tears down.
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}

}
