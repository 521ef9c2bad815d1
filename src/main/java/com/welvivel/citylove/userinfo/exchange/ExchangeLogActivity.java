/*
 * Shows the user's exchange records in a pull-to-refresh list, fetched one page at a time from the
 * server. onRefresh turns the refresh value into a page number: 0 restarts at page 1, and any
 * other value moves on to the next page. requestExtendLog then sends the GET request. On success
 * the callback replaces or extends the shared entities list, and setViewData pushes that list into
 * an adapter it builds on first use. When a later page fails or returns a non-200 stat, currPage
 * is stepped back. An empty first page shows a prompt instead of rows.
 */
package com.welvivel.citylove.userinfo.exchange;

import android.view.View;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.userinfo.exchange.entity.ExchangeLogAllEntity;
import com.welvivel.citylove.userinfo.exchange.entity.ExchangeLogEntity;

import java.util.ArrayList;

public class ExchangeLogActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, PullToRefreshView.OnRefreshListener {

	private TextView promptTv;
	private PullToRefreshView mExchangeLogLst;
	/**
	 * Page number (starting at 1) sent with each request. onRefresh moves it before a request, and
	 * a failed later page moves it back so that page is asked for again.
	 */
	private int currPage = 1;
	/**
	 * Stays null until a non-empty page arrives. That is what makes onRefresh skip reloading when
	 * which is 0.
	 */
	private ArrayList<ExchangeLogEntity> entities;
	/**
	 * Created on the first call to setViewData and reused after that.
	 */
	private EnhancedQuickAdapter<ExchangeLogEntity> mAdapter;
	@Override
	protected void setContentView() {
		setContentView(R.layout.exchange_log_layout);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout), "兑换记录", this, true, false);
		promptTv = (TextView) findViewById(R.id.promptTv);
		promptTv.setVisibility(View.GONE);
		mExchangeLogLst = (PullToRefreshView) findViewById(R.id.exchangeLogListview);
		// Refresh events from the list arrive in onRefresh below, with a which value that picks
		// first page or next page.
		mExchangeLogLst.setOnRefreshListener(this);
		mExchangeLogLst.initRefresh(0);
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

	}

	@Override
	public void onRefresh(int which) {
		// Once any records are held, a which of 0 only ends the spinner and sends no request. For
		// example, a second pull-down after page 1 has loaded stops here, and the list is not
		// reloaded.
		if (which == 0 && entities != null) {
			mExchangeLogLst.onRefreshComplete(which);
			return;
		}
		// For example, while the footer loads more with currPage at 2, the next request asks for
		// page 3.
		if (which == 0) {
			currPage = 1;
		} else {
			currPage++;
		}
		requestExtendLog(which);
	}
	
	/**
	 * which is captured so the callback knows whether to replace or append and whether to undo the
	 * page step. currPage has already been set by onRefresh when the URL is built.
	 */
	private void requestExtendLog(final int which) {
    	RequestInformation request = new RequestInformation("http://app-server.example/shop/logs?page=" + currPage, "GET");
    	request.setCallback(new JsonCallback<ExchangeLogAllEntity>() {

			@Override
			public void onCallback(ExchangeLogAllEntity callback) {
				// The refresh state is ended first on every reply, even a null callback or a
				// non-200 stat.
				mExchangeLogLst.onRefreshComplete(which);
				if (callback != null) {
					if (callback.getStat() == 200) {
						if (which == 0) {
							if (callback.getList() != null && callback.getList().size() > 0) {
								// entities is created on the first non-empty page. Its being
								// non-null is what the check in onRefresh tests.
								if (entities == null) {
									entities = new  ArrayList<ExchangeLogEntity>();
								}
								// A first-page reply replaces the whole list rather than appending
								// to it.
								entities.clear();
								entities.addAll(callback.getList());
								setViewData();
							} else {
								// An empty or missing first page shows the prompt and leaves
								// entities as it was.
								promptTv.setVisibility(View.VISIBLE);
								promptTv.setText("暂无兑换记录");
							}
						} else {
							// A non-empty later page keeps the load-more footer on. An empty one
							// turns it off, and currPage stays on that empty page.
							if(callback.getList() != null && callback.getList().size() > 0) {
								if (entities == null) {
									entities = new  ArrayList<ExchangeLogEntity>();
								}
								entities.addAll(callback.getList());
								setViewData();
								mExchangeLogLst.enableFooter(true);
							} else {
								mExchangeLogLst.enableFooter(false);
							}
						}
					} else {
						// Only later pages roll back. For example, a failed request for page 3
						// resets currPage to 2, so the next pull-up asks for page 3 again.
						if (which != 0) {
							currPage--;
						}
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException e) {
				mExchangeLogLst.onRefreshComplete(which);
				// Same rollback as a non-200 reply, so a page that failed on the network is
				// requested again.
				if (which != 0) {
					currPage--;
				}
				Utils.requestErrorTips();
			}
    		
    	}.setReturnType(ExchangeLogAllEntity.class));
    	request.execute();
    }
	
	/**
	 * Hides the empty prompt. On first use it builds the adapter around entities; after that it
	 * passes the current list to replaceAll.
	 */
	private void setViewData() {
		promptTv.setVisibility(View.GONE);
		mExchangeLogLst.setVisibility(View.VISIBLE);
		if (mAdapter == null) {
			mAdapter = new EnhancedQuickAdapter<ExchangeLogEntity>(this, R.layout.exchange_log_item, entities) {

				@Override
				protected void convert(BaseAdapterHelper helper, ExchangeLogEntity item, boolean itemChanged) {
					// Types 0, 1 and 2 each pick an icon. Any other type sets no icon here.
					if (item.getType() == 0) {
						helper.setImageResource(R.id.iconImg, R.drawable.exchange_diamond);
					} else if (item.getType() == 1) {
						helper.setImageResource(R.id.iconImg, R.drawable.exchange_phone_money);
					} else if (item.getType() == 2) {
						helper.setImageResource(R.id.iconImg, R.drawable.exchange_qq_coin);
					}
					helper.setText(R.id.exchangeLogTimeTv, "兑换时间："+item.getAdd_time());
					helper.setText(R.id.exchangeMemoTv, item.getMemo());
					// Status 1 shows as handled in gray. Every other status, 0 included, shows as
					// not yet handled in red.
					if (item.getStatus() == 1) {
						helper.setTextColor(R.id.exchangeLogBtn, getResources().getColor(R.color.ondate_square_gray));
						helper.setText(R.id.exchangeLogBtn, "已处理");
					} else {
						helper.setTextColor(R.id.exchangeLogBtn, getResources().getColor(R.color.red));
						helper.setText(R.id.exchangeLogBtn, "暂未处理");
					}
				}
				
			};
			mExchangeLogLst.setAdapter(mAdapter);
		} else {
			mAdapter.replaceAll(entities);
		}
	}

}
