/*
 * Shows the gifts another user has received as a pull-to-refresh grid, loading pages from the
 * server and opening a popup with sender details when a gift image is tapped. The user id and name
 * arrive as intent extras in setContentView. They are used to build each page request and are
 * passed on to GiftActivity from the title bar's right button. onRefresh picks the page number,
 * and loadData fetches that page and either replaces or appends to the shared giftEntities list.
 * setViewData then binds that list to a grid adapter that is created once and refreshed
 * afterwards.
 */
package com.welvivel.citylove.userinfo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;
import com.welvivel.citylove.userinfo.entity.SendAllGiftEntity;
import com.welvivel.citylove.userinfo.entity.SendGiftUserInfoEntity;

import java.util.ArrayList;

public class ReceiverGiftActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		PullToRefreshBase.OnRefreshListener{

	public static final String INTENT_OTHER_UID_KEY = "INTENT_OTHER_UID_KEY";
	public static final String INTENT_USER_NAME_KEY = "INTENT_USER_NAME_KEY";
	/**
	 * Page to request next. It starts at 1 and is stepped back whenever a later page fails or
	 * comes back empty, so the next refresh asks for the same page again.
	 */
	private int currPage = 1;
	/**
	 * Backing list shared with the adapter: a state-1 load clears it, and loads with any other
	 * state append to it.
	 */
	private ArrayList<SendGiftUserInfoEntity> giftEntities = new ArrayList<SendGiftUserInfoEntity>();
	private EnhancedQuickAdapter<SendGiftUserInfoEntity> mAdapter;

	private String uid;
	private LinearLayout loadingLayout;
	private GridView giftGrd;

	private PullToRefreshGridView mPullRefreshGridView;
	private String username;

	private SendGiftUserInfoPopWindow popwindow;
	@Override
	protected void setContentView() {
		uid = getIntent().getStringExtra(INTENT_OTHER_UID_KEY);
		username = getIntent().getStringExtra(INTENT_USER_NAME_KEY);
		Trace.d("rec gift username:"+username);
		setContentView(R.layout.receiver_gift_layout);
	}

	@Override
	protected void initializeViews() {

		(new TitleNavView(findViewById(R.id.topLayout), "收到礼物", this, true,
				false)).setRightResId(R.drawable.store_shop_cart_status);

		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gift_grd_refresh);
		giftGrd = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnRefreshListener(this);

		// Starts a refresh with state 1 so the first page loads while loadingLayout is still
		// visible.
		mPullRefreshGridView.setRefreshing(1);

	}

	@Override
	protected void initializeData() {

	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		Intent intent = new Intent(this, GiftActivity.class);
		intent.putExtra(INTENT_OTHER_UID_KEY, uid);
		intent.putExtra(INTENT_USER_NAME_KEY, username);
		startActivity(intent);
	}
	

	@Override
	public void onRefresh(int state) {
		// With state 1 and gifts already shown, the refresh just closes without a request, so a
		// state-1 refresh fetches data only while the list is empty.
		if(state == 1 && giftEntities != null && giftEntities.size() > 0){
			mPullRefreshGridView.onRefreshComplete();
			return;
		}
		
		// Example: after page 2 has loaded, any state other than 1 asks for page 3. If the list is
		// still empty, the page is forced back to 1 whatever the state.
		currPage = (state == 1) ? 1 : currPage + 1;
		if (giftEntities.size() == 0) {
			currPage = 1;
		}
		loadData(state);
	}

	private void loadData(final int state) {

		RequestInformation request = new RequestInformation(
				UrlHelper.getReceiverGiftUrl(uid, currPage), "GET");
		request.setCallback(new JsonCallback<SendAllGiftEntity>() {

			@Override
			public void onCallback(SendAllGiftEntity sendAllGiftEntity) {
				// Every reply, even a null one, hides the loader and closes the refresh indicator
				// before the body is checked.
				loadingLayout.setVisibility(View.GONE);
				mPullRefreshGridView.onRefreshComplete();
				if (sendAllGiftEntity != null) {
					int stat = sendAllGiftEntity.getStat();
					if (stat == 200) {
						if (sendAllGiftEntity.getList() != null
								&& sendAllGiftEntity.getList().size() > 0) {
							mPullRefreshGridView.setVisibility(View.VISIBLE);

							// A state-1 load replaces the list; other states append the new page
							// to what is already shown.
							if (state == 1) {
								giftEntities.clear();
							}
							giftEntities.addAll(sendAllGiftEntity.getList());
							setViewData();
						} else {
							// An empty page undoes the increment from onRefresh, so page 3
							// returning nothing sets currPage back to 2.
							if (currPage != 1) {
								currPage = currPage - 1;
							}
							if (sendAllGiftEntity.getMsg() != null
									&& sendAllGiftEntity.getMsg().trim().length() > 0) {
								Utils.showCenterMessage(sendAllGiftEntity.getMsg());
							}
						}
					} else {
						if (currPage != 1) {
							currPage = currPage - 1;
						}
						Utils.showCenterMessage(Utils
								.trans(R.string.get_info_fail));
					}

				}
			}

			@Override
			public void onFailure(AppException e) {
				// Same rollback as for an empty page, so a failed page is asked for again on the
				// next refresh.
				if (currPage != 1) {
					currPage = currPage - 1;
				}
				loadingLayout.setVisibility(View.GONE);
				Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				mPullRefreshGridView.onRefreshComplete();
			}

		}.setReturnType(SendAllGiftEntity.class));
		request.execute();
	}

	/**
	 * Builds the adapter on the first successful load and afterwards hands it the whole list again
	 * through replaceAll.
	 */
	private void setViewData() {
		if (mAdapter == null) {
			mAdapter = new EnhancedQuickAdapter<SendGiftUserInfoEntity>(this,
					R.layout.gift_item, giftEntities) {

				@Override
				protected void convert(final BaseAdapterHelper helper,
						final SendGiftUserInfoEntity item, boolean changed) {
					
					LinearLayout giftLayout = (LinearLayout)helper.getView(R.id.giftLayout);
					ViewGroup.LayoutParams param = giftLayout.getLayoutParams();
					// Each cell is a quarter of the screen width, so a 1080-pixel screen gives
					// 270-pixel cells and four gifts per row.
					param.width = MobileConfig.getMobileConfig(ReceiverGiftActivity.this).getWidth()/4;
					giftLayout.setLayoutParams(param);
					
					helper.setImageUrl(R.id.gift_img, item.getPic());
					helper.setText(R.id.gift_diamond_tv, Utils.trans(R.string.chat_gift_diamond_str,item.getDiamond()));
					
					helper.setHtmlText(R.id.gift_charm_tv, Utils.trans(R.string.gift_cham_str,item.getCharm()));
					helper.setText(R.id.gift_name_tv, item.getName());
					// The tag of name plus charm is what the click handler uses to find this image
					// view again as the popup anchor.
					helper.setTag(R.id.gift_img, item.getName()+item.getCharm());
					helper.setOnClickListener(R.id.gift_img, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Trace.d("uid:"+item.getUid());
							// Gifts without a sender uid open no popup.
							if (item.getUid() != null) {
								// One popup is created lazily and reused. It is dismissed first so
								// that a popup opened for another gift closes before it is
								// refilled and shown again.
								if (popwindow == null) {
									popwindow = new SendGiftUserInfoPopWindow(ReceiverGiftActivity.this);
								}
								popwindow.dismiss();
								ImageView img = (ImageView)helper.retrieveTagView(item.getName()+item.getCharm());
								popwindow.setSendGiftUserInfo(item);
								popwindow.show(img);
							}
							
						}
					});
				}
			};
			giftGrd.setAdapter(mAdapter);
		} else {
			mAdapter.replaceAll(giftEntities);
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
