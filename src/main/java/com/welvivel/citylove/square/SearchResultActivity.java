/*
 * Shows a paged list of users matching search filters passed in as intent extras. setContentView
 * reads the filters, initializeViews wires the pull-to-refresh list to an adapter, and onRefresh
 * turns each refresh flag into a load: flag 0 loads the first page only once, and flag 1 loads the
 * next page. loadData builds a GET query from the non-blank filters plus a page number, then
 * appends each returned page to userEntities. The adapter renders that same list and onItemClick
 * indexes into it. currPage is advanced before each request and stepped back on any failure, so
 * the next load-more asks for the same page again.
 */
package com.welvivel.citylove.square;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.square.adapter.SquareListAdapter;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.square.entity.UserListEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;

import java.util.ArrayList;

/**
 * 搜索结果
 *
 */
public class SearchResultActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
														 AdapterView.OnItemClickListener, PullToRefreshView.OnRefreshListener{
	/**
	 * Extra keys that callers must use when starting this activity; each maps to one query
	 * parameter in loadData. The height key's string value differs from its constant name, so pass
	 * the constant rather than retyping the text.
	 */
	public static final String INTENT_USER_NAME_ID_KEY = "INTENT_USER_NAME_ID_KEY";
	public static final String INTENT_USER_AGE_KEY = "INTENT_USER_AGE_KEY";
	public static final String INTENT_USER_HEIGHT_KEY = "INTENT_USE_HEIGHT_KEY";
	public static final String INTENT_USER_LIVE_KEY = "INTENT_USER_LIVE_KEY";
	public static final String INTENT_USER_MARRIAGE_KEY = "INTENT_USER_MARRIAGE_KEY";
	public static final String INTENT_USER_EDUCATION_KEY = "INTENT_USER_EDUCATION_KEY";
	public static final String INTENT_USER_INCOME_KEY = "INTENT_USER_INCOME_KEY";
	public static final String INTENT_USER_RELABILITY_KEY = "INTENT_USER_RELABILITY_KEY";
	public static final String INTENT_USER_VIDEO_KEY = "INTENT_USER_VIDEO_KEY";
	public static final String INTENT_USER_NATIVE_KEY = "INTENT_USER_NATIVE_KEY";
	
	/**
	 * Filter values read once in setContentView; any of them is null when the caller omitted that
	 * extra, and loadData then leaves its parameter out.
	 */
	private String nameOrIdStr, age_key, height_key, live_key, marriage_key, education_key, income_key, relability_key, video_key, native_key;
	private PullToRefreshView mSearchResultLst;
	private SquareListAdapter searchResultAdapter;
	private LinearLayout loadingLayout;//加载层
	private TextView msgInfoTv; //消息 
	
	/**
	 * True until the first flag-0 refresh has run; after that, pull-down refreshes no longer
	 * reload.
	 */
	private boolean isFirst = true;
	/**
	 * The 1-based page of the latest request; it is bumped before a load-more request and
	 * decremented when that request fails.
	 */
	private int currPage = 1;
	/**
	 * All users loaded so far across pages, in order. The adapter is given this same list, so
	 * positions in the list view line up with indexes here.
	 */
	private ArrayList<UserDetailEntity> userEntities = new ArrayList<UserDetailEntity>();

	@Override
	protected void setContentView() {
		nameOrIdStr = getIntent().getStringExtra(INTENT_USER_NAME_ID_KEY);
		age_key = getIntent().getStringExtra(INTENT_USER_AGE_KEY);
		height_key = getIntent().getStringExtra(INTENT_USER_HEIGHT_KEY);
		live_key = getIntent().getStringExtra(INTENT_USER_LIVE_KEY);
		marriage_key = getIntent().getStringExtra(INTENT_USER_MARRIAGE_KEY);
		education_key = getIntent().getStringExtra(INTENT_USER_EDUCATION_KEY);
		income_key = getIntent().getStringExtra(INTENT_USER_INCOME_KEY);
		relability_key = getIntent().getStringExtra(INTENT_USER_RELABILITY_KEY);
		video_key = getIntent().getStringExtra(INTENT_USER_VIDEO_KEY);
		native_key = getIntent().getStringExtra(INTENT_USER_NATIVE_KEY);
		setContentView(R.layout.search_result_layout);
	}

	@Override
	protected void initializeViews() {
		// Title bar showing the escaped title text; this activity receives its back and
		// right-button events.
		new TitleNavView(findViewById(R.id.topLayout), "\u641c\u7d22\u7ed3\u679c", this, true, false);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// The loading layer stays visible until the first response or failure arrives, and the
		// empty-result message starts hidden.
		loadingLayout.setVisibility(View.VISIBLE);
		msgInfoTv = (TextView) findViewById(R.id.msgInfoTv);
		msgInfoTv.setVisibility(View.GONE);
		mSearchResultLst = (PullToRefreshView) findViewById(R.id.searchResultLst);
		mSearchResultLst.setOnRefreshListener(this);
		mSearchResultLst.setOnItemClickListener(this);
		mSearchResultLst.setOnItemClickListener(this);
		searchResultAdapter = new SquareListAdapter(this);
		mSearchResultLst.setAdapter(searchResultAdapter);
	}

	@Override
	protected void initializeData() {
		// Flag 0 is the first-load value that onRefresh acts on only once.
		mSearchResultLst.initRefresh(0);
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	public void onRefresh(int flag) {
		// A flag-0 call loads only the first time; a later flag 0, or any flag other than 0 and 1,
		// just ends the refresh as successful. Flag 1 always fetches the next page.
		if (flag == 0 && isFirst) {
			isFirst = false;
			loadData(flag);
		} else if (flag == 1) {
			loadData(flag);
		} else {
			mSearchResultLst.onRefreshComplete(flag, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position - 1: the list has a header row
		UserSpaceActivity.startUserSpaceUI(this, userEntities.get(position - 1)
				.getUid(), userEntities.get(position - 1).getNickname());
	}
	
	/**
	 * 填充数据
	 * @param initFlag
	 */
	private void  loadData(final int initFlag) {
		
		StringBuffer url = new StringBuffer();
		url.append("http://search-host.example/index/search");
		
		// Each filter is added only when it is non-null and not blank after trimming. The value
		// itself is appended untrimmed, with the name URL-encoded.
		if(nameOrIdStr != null && nameOrIdStr.trim().length() > 0){
			// indexOf returns -1 when there is no '?', and the base URL never starts with one, so
			// the separator is added once, before whichever parameter comes first.
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			// Unlike the later parameters, the name or ID goes in without a leading '&', and it is
			// the only value that is URL-encoded.
			url.append("key=");
			url.append(Uri.encode(nameOrIdStr));
		}
		
		if(age_key!= null && age_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			// With only an age of 30 and no name, the URL so far reads .../search?&age=30.
			url.append("&age=");
			url.append(age_key);
		}
		
		if(height_key!= null && height_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&height=");
			url.append(height_key);
		}
		
		if(live_key!= null && live_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&live=");
			url.append(live_key);
		}
		
		if(marriage_key!= null && marriage_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&marry=");
			url.append(marriage_key);
		}
		
		if(education_key!= null && education_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&degree=");
			url.append(education_key);
		}
		
		if(income_key!= null && income_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&wage=");
			url.append(income_key);
		}
		
		if(relability_key!= null && relability_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&credit=");
			url.append(relability_key);
		}
		
		if(video_key!= null && video_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&video=");
			url.append(video_key);
		}
		
		if(native_key!= null && native_key.trim().length() > 0){
			if(url.toString().indexOf("?") <= 0){
				url.append("?");
			}
			url.append("&home=");
			url.append(native_key);
		}
		
		// Flag 0 resets to page 1; any other flag asks for the following page, so a currPage of 2
		// becomes 3.
		currPage = initFlag == 0 ? 1
				: (currPage + 1);
		
		// The page number is always sent, so a search with no filters still produces
		// .../search?&page=1.
		if(url.toString().indexOf("?") <= 0){
			url.append("?");
		}
		url.append("&page=");
		url.append(currPage);
		
		Trace.d("search :"+url.toString());
		
		RequestInformation request = new RequestInformation(url.toString(),
				"GET");
		// Each path below hides the loading layer and reports completion to the list with the
		// original flag, so the list can end the refresh that this flag started.
		request.setCallback(new JsonCallback<UserListEntity>() {
			@Override
			public void onCallback(UserListEntity callback) {
				loadingLayout.setVisibility(View.GONE);
				if (callback != null) {
					// Status 200 counts as success even when it returns no rows; any other status
					// shows the server's own message.
					if (callback.getStat() == 200) {
						if (callback.getList() != null
								&& callback.getList().size() > 0) {
							mSearchResultLst.setVisibility(View.VISIBLE);
							msgInfoTv.setVisibility(View.GONE);
							// Appending rather than replacing keeps earlier pages. The adapter
							// already holds this list, so setting it and notifying only redraws
							// the list.
							userEntities.addAll(callback.getList());
							searchResultAdapter.setEntities(userEntities);
							searchResultAdapter.notifyDataSetChanged();
						} else {
							// An empty page disables the list's footer and leaves currPage on that
							// empty page. The empty-result message replaces the list only when
							// nothing at all has been loaded.
							mSearchResultLst.enableFooter(false);
							if (userEntities.size() == 0) {
								mSearchResultLst.setVisibility(View.GONE);
								msgInfoTv.setText("\u6ca1\u6709\u641c\u7d22\u7b26\u5408\u6761\u4ef6\u7684\u7528\u6237");
								msgInfoTv.setVisibility(View.VISIBLE);
							}
						}
						mSearchResultLst.onRefreshComplete(initFlag, true);
					} else {
						// Undo the page bump so the next load-more requests this page again; after
						// a failed first load, currPage drops to 0, so the next load-more asks for
						// page 1.
						currPage--;
						Utils.showMessage(callback.getMsg());
						mSearchResultLst.onRefreshComplete(initFlag, false);
					}
				} else {
					// A null result is handled like a failed status, but with the generic
					// fetch-error text.
					currPage--;
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
					mSearchResultLst.onRefreshComplete(initFlag, false);
				}
			}

			@Override
			public void onFailure(AppException error) {
				// The message depends only on whether a network is available at the moment of
				// failure.
				if (Utils.checkNetworkIsAvailable()) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else {
					Utils.showMessage(Utils.trans(R.string.net_error));
				}
				loadingLayout.setVisibility(View.GONE);
				currPage--;
				mSearchResultLst.onRefreshComplete(initFlag, false);
			}
		}.setReturnType(UserListEntity.class));
		request.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
