/*
 * Shows a discovery screen as three stacked lists: a head group and a middle group that start with
 * built-in entries, and an extension group that comes only from the server. updateFindItem fetches
 * the list at most once an hour and otherwise reloads the JSON copy kept in shared preferences.
 * Either source goes through setData, which sorts items into the three lists by group number,
 * stores the entity as cacheEntity and refreshes the adapters. Tapping an item clears its memo
 * badge in the cache first and then opens the screen that matches the item's type.
 */
package com.welvivel.citylove.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.find.activity.entity.FindItemAllEntity;
import com.welvivel.citylove.find.activity.entity.FindItemEntity;
import com.welvivel.citylove.find.visiter.VisiterActivity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.ondate.square.OndatingSquareActivity;
import com.welvivel.citylove.rectphoto.MatchFaceLoadingActivity;
import com.welvivel.citylove.userinfo.task.TaskActivity;
import com.welvivel.citylove.userinfo.view.MyListView;
import com.welvivel.citylove.web.AdEntity;
import com.welvivel.citylove.web.CacheWebViewActivity;

import java.util.ArrayList;

/**
 * Each list is backed by its own ArrayList, which its adapter also receives. setData therefore
 * clears and refills these same list objects rather than replacing them.
 */
public class CityLoveFindFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		TitleNavView.TitleListener {

	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), the minimum gap between two server
	 * fetches.
	 */
	private static final long UPDATE_FIND = 1 * 60 * 60 * 1000;

	private ListView headListView;
	private MyListView middleListView;
	private MyListView extendListView;
	private ArrayList<FindItemEntity> headItemEntities;
	private ArrayList<FindItemEntity> middleItemEntities;
	private ArrayList<FindItemEntity> extendItemEntities;
	private EnhancedQuickAdapter<FindItemEntity> mHeadAdapter;
	private EnhancedQuickAdapter<FindItemEntity> mMiddleAdapter;
	private EnhancedQuickAdapter<FindItemEntity> mExtendAdapter;
	/**
	 * The last full entity passed to setData. Badge edits change this object and write it back to
	 * preferences, so the cache and the screen stay in step.
	 */
	private FindItemAllEntity cacheEntity;

	/**
	 * Type strings that come with each item. They pick the local icon in setData and the target
	 * screen in onItemClick.
	 */
	public static final String WIFE_TYPE = "wife";
	public static final String STAR_TYPE = "star";
	public static final String VISIT_TYPE = "visit";
	public static final String ONDATE_TYPE = "dates";
	public static final String TASK_TYPE = "task";
	public static final String PRODUCT_TYPE = "app";

	/**
	 * Fills the head and middle lists with defaults at construction time, so the screen has
	 * content before any cache or server data arrives.
	 */
	public CityLoveFindFragment() {

		initFindItem();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View somPopuLayout = inflater.inflate(R.layout.find_layout, null);
		// The title bar is built with this fragment as its listener. Both of its callbacks are
		// empty, so it only shows the title.
		new TitleNavView(somPopuLayout.findViewById(R.id.topLayout), "发现", CityLoveFindFragment.this, false, false);
		headListView = (MyListView) somPopuLayout.findViewById(R.id.findHeadListView);
		middleListView = (MyListView) somPopuLayout.findViewById(R.id.findMiddleListView);
		extendListView = (MyListView) somPopuLayout.findViewById(R.id.findextendListView);
		headListView.setOnItemClickListener(this);
		middleListView.setOnItemClickListener(this);
		extendListView.setOnItemClickListener(this);
		setAdapterData();
		return somPopuLayout;
	}

	@Override
	public void onBack() {

	}

	@Override
	public void onTopRightEvent() {

	}

	/**
	 * Finds which of the three lists was tapped by comparing parent with each field, then reads
	 * the item at position in that list's backing ArrayList.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == headListView) {
			if (headItemEntities.get(position) != null) {
				updateStateAndView(headItemEntities.get(position), headListView);
				// Types are compared in a fixed order, and a head item whose type matches none of
				// them does nothing more than have its badge cleared.
				if (headItemEntities.get(position).getType().equals(WIFE_TYPE)) {
					startActivity(new Intent(getActivity(), WifeFaceActivity.class));
				} else if (headItemEntities.get(position).getType().equals(STAR_TYPE)) {
					Intent starIntent = new Intent(getActivity(), MatchFaceLoadingActivity.class);
					starIntent.putExtra("INTENT_STAR_FACE_KEY", true);
					startActivity(starIntent);
				} else if (headItemEntities.get(position).getType().equals(TASK_TYPE)) {
					startActivity(new Intent(getActivity(), TaskActivity.class));
				} else if (headItemEntities.get(position).getType().equals(ONDATE_TYPE)) {
					startActivity(new Intent(getActivity(), OndatingSquareActivity.class));
				} else if (headItemEntities.get(position).getType().equals(PRODUCT_TYPE)) {
					// Product items open the cached web view with an AdEntity built from the
					// item's name and url, as every extension item does below.
					AdEntity ae = new AdEntity();
					ae.setTitle(headItemEntities.get(position).getName());
					ae.setUrl(headItemEntities.get(position).getUrl());
					Intent webIntent = new Intent(getActivity(), CacheWebViewActivity.class);
					webIntent.putExtra("KEY_AD_ENTITY", ae);
					startActivity(webIntent);
				}

			}
		} else if (parent == middleListView) {
			if (middleItemEntities.get(position) != null) {
				updateStateAndView(middleItemEntities.get(position), middleListView);
				if (middleItemEntities.get(position).getType().equals(VISIT_TYPE)) {
					startActivity(new Intent(getActivity(), VisiterActivity.class));
				}

			}
		} else if (parent == extendListView) {
			// Extension items all open in the web view, whatever their type.
			updateStateAndView(extendItemEntities.get(position), extendListView);
			// 拓展菜单
			if (extendItemEntities.get(position) != null) {
				AdEntity ae = new AdEntity();
				ae.setTitle(extendItemEntities.get(position).getName());
				ae.setUrl(extendItemEntities.get(position).getUrl());
				Intent newIntent = new Intent(getActivity(), CacheWebViewActivity.class);
				newIntent.putExtra("KEY_AD_ENTITY", ae);
				startActivity(newIntent);
			}
		}
	}

	/**
	 * Clears a tapped item's memo only if its color is not 0, so grey informational memos (color
	 * 0) survive a tap.
	 */
	private void updateStateAndView(FindItemEntity findItemEntity, ListView listView) {
		if (findItemEntity.getColor() != 0) {
			findItemEntity.setMemo(null);
			// The cached copy is searched by type, and only the first match is changed. Its memo
			// is cleared, the cache is saved, and the screen is rebuilt from it through setData.
			// With no cache, only the in-memory item loses its memo.
			if (cacheEntity != null && cacheEntity.getList() != null && cacheEntity.getList().size() > 0) {
				for (int i = 0; i < cacheEntity.getList().size(); i++) {
					if (cacheEntity.getList().get(i).getType().equals(findItemEntity.getType())) {
						cacheEntity.getList().get(i).setMemo(null);
						SharedPreferenceTool.getInstance().saveString("FIND_CACHE_LIST_STR",
								JsonParser.serializeToJson(cacheEntity));
						setData(cacheEntity);
						return;
					}
				}
			} else {
				return;
			}

		}
	}

	/**
	 * Lets callers put a badge on an item by type. The first cached entry whose type equals key
	 * gets the memo and color 1, which setViewData shows as white text on red. The cache is then
	 * saved and redrawn. Nothing changes if there is no cache or no entry matches.
	 */
	public void updateCacheItem(String key, String memo) {
		if (cacheEntity != null && cacheEntity.getList() != null && cacheEntity.getList().size() > 0) {
			for (int i = 0; i < cacheEntity.getList().size(); i++) {
				if (cacheEntity.getList().get(i).getType().equals(key)) {
					cacheEntity.getList().get(i).setMemo(memo);
					cacheEntity.getList().get(i).setColor(1);
					SharedPreferenceTool.getInstance().saveString("FIND_CACHE_LIST_STR",
							JsonParser.serializeToJson(cacheEntity));
					setData(cacheEntity);
					return;
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Built-in defaults: five head items in group 0 and one visitor item in group 1. All have
	 * color 0 and no memo, so no badges show. The extension list stays null until data with group
	 * 2 arrives.
	 */
	private void initFindItem() {
		FindItemEntity coupleFaceEntity = new FindItemEntity();
		coupleFaceEntity.setIconResId(R.drawable.find_couple_face_icon);
		coupleFaceEntity.setGroup(0);
		coupleFaceEntity.setName("夫妻相");
		coupleFaceEntity.setColor(0);
		coupleFaceEntity.setType(WIFE_TYPE);

		FindItemEntity starFaceEntity = new FindItemEntity();
		starFaceEntity.setIconResId(R.drawable.find_star_face_icon);
		starFaceEntity.setGroup(0);
		starFaceEntity.setName("明星范");
		starFaceEntity.setColor(0);
		starFaceEntity.setType(STAR_TYPE);

		FindItemEntity ondateEntity = new FindItemEntity();
		ondateEntity.setIconResId(R.drawable.find_ondate_icon);
		ondateEntity.setGroup(0);
		ondateEntity.setName("约会");
		ondateEntity.setColor(0);
		ondateEntity.setType(ONDATE_TYPE);

		FindItemEntity taskEntity = new FindItemEntity();
		taskEntity.setIconResId(R.drawable.find_task_icon);
		taskEntity.setGroup(0);
		taskEntity.setName("任务");
		taskEntity.setColor(0);
		taskEntity.setType(TASK_TYPE);

		FindItemEntity productRecomEntity = new FindItemEntity();
		productRecomEntity.setIconResId(R.drawable.find_product_recommend_icon);
		productRecomEntity.setGroup(0);
		productRecomEntity.setName("精品推荐");
		productRecomEntity.setColor(0);
		productRecomEntity.setType(PRODUCT_TYPE);

		if (headItemEntities == null) {
			headItemEntities = new ArrayList<FindItemEntity>();
		}
		headItemEntities.add(coupleFaceEntity);
		headItemEntities.add(starFaceEntity);
		headItemEntities.add(ondateEntity);
		headItemEntities.add(taskEntity);
		headItemEntities.add(productRecomEntity);

		FindItemEntity visitEntity = new FindItemEntity();
		visitEntity.setIconResId(R.drawable.find_visitor_icon);
		visitEntity.setGroup(1);
		visitEntity.setName("来访者");
		visitEntity.setColor(0);
		visitEntity.setType(VISIT_TYPE);

		if (middleItemEntities == null) {
			middleItemEntities = new ArrayList<FindItemEntity>();
		}
		middleItemEntities.add(visitEntity);
	}

	/**
	 * Does nothing until onCreateView has found the list views. Before that, setData only fills
	 * the lists, and this method runs again from onCreateView.
	 */
	private void setAdapterData() {
		if (headListView != null) {
			if (headItemEntities != null) {
				// Each adapter is created once and attached. Later calls hand the refilled list to
				// replaceAll instead.
				if (mHeadAdapter == null) {
					mHeadAdapter = new EnhancedQuickAdapter<FindItemEntity>(getActivity(), R.layout.find_item_layout,
							headItemEntities) {
						@Override
						protected void convert(BaseAdapterHelper helper, FindItemEntity item, boolean itemChanged) {
							setViewData(helper, item);
						}
					};
					headListView.setAdapter(mHeadAdapter);
				} else {
					mHeadAdapter.replaceAll(headItemEntities);
				}
			}

			if (middleItemEntities != null) {
				if (mMiddleAdapter == null) {
					mMiddleAdapter = new EnhancedQuickAdapter<FindItemEntity>(getActivity(), R.layout.find_item_layout,
							middleItemEntities) {
						@Override
						protected void convert(BaseAdapterHelper helper, FindItemEntity item, boolean itemChanged) {
							setViewData(helper, item);
						}
					};
					middleListView.setAdapter(mMiddleAdapter);
				} else {
					mMiddleAdapter.replaceAll(middleItemEntities);
				}
			}

			if (extendItemEntities != null) {
				if (mExtendAdapter == null) {
					mExtendAdapter = new EnhancedQuickAdapter<FindItemEntity>(getActivity(), R.layout.find_item_layout,
							extendItemEntities) {
						@Override
						protected void convert(BaseAdapterHelper helper, FindItemEntity item, boolean itemChanged) {
							setViewData(helper, item);
						}
					};
					extendListView.setAdapter(mExtendAdapter);
				} else {
					mExtendAdapter.replaceAll(extendItemEntities);
				}
			}

		}
	}

	/**
	 * Binds one row. A remote icon address (getIco) takes priority over the local drawable id that
	 * setData or initFindItem assigned.
	 */
	private void setViewData(BaseAdapterHelper helper, FindItemEntity item) {
		helper.setText(R.id.findNameTv, item.getName());
		if (item.getIco() != null) {
			helper.setImageUrl(R.id.iconImg, item.getIco());
		} else {
			helper.setImageResource(R.id.iconImg, item.getIconResId());
		}
		// The memo view is tagged with type + name, for example "visit" + the item's name, which
		// gives each row a key built from its content.
		helper.setTag(R.id.findMemoTv, item.getType() + item.getName());
		if (item.getMemo() != null && item.getMemo().trim().length() > 0) {
			// Memo style by color: 0 gives grey text with no background, 1 gives white on a red
			// shape, and any other value gives white on a blue shape. A null or blank memo hides
			// the view.
			if (item.getColor() == 0) {
				helper.setTextColor(R.id.findMemoTv, getResources().getColor(R.color.ondate_square_gray));
				helper.setBackgroundRes(R.id.findMemoTv, 0);

			} else if (item.getColor() == 1) {
				helper.setTextColor(R.id.findMemoTv, getResources().getColor(R.color.white));
				helper.setBackgroundRes(R.id.findMemoTv, R.drawable.find_memo_red_shape);
			} else {
				helper.setTextColor(R.id.findMemoTv, getResources().getColor(R.color.white));
				helper.setBackgroundRes(R.id.findMemoTv, R.drawable.find_memo_blue_shape);
			}

			helper.setText(R.id.findMemoTv, item.getMemo());
			helper.setVisible(R.id.findMemoTv, true);
		} else {
			helper.setVisible(R.id.findMemoTv, false);
		}
	}

	/**
	 * Callers trigger the hourly refresh here. It decides between a network fetch and the cached
	 * copy.
	 */
	public void updateFindItem() {

		// The last fetch time is stored as a millisecond string. The default "0" makes the first
		// call always fetch.
		String str = SharedPreferenceTool.getInstance().getString("FIND_UPDATE_LSIT", "0");

		long curTime = System.currentTimeMillis();

		// For example, a fetch at time T followed by a call at T + 30 min gives 1,800,000 <
		// 3,600,000, so the cache is used. At T + 60 min the network is used.
		if (curTime - Long.parseLong(str) >= UPDATE_FIND) {
			// The time is saved before the request runs. A failed request therefore still blocks
			// refetching for an hour, and the failure handlers fall back to the cache.
			SharedPreferenceTool.getInstance().saveString("FIND_UPDATE_LSIT", curTime + "");
		} else {
			setCacheData();
			return;
		}

		String url = "http://api.app.example/find?pf=" + MobileConfig.getMobileConfig(getActivity()).getOS()
				+ "&udid=" + MobileConfig.getMobileConfig(getActivity()).getIemi() + "&uid="
				+ CityLoveApplication.getUserInfo().getUid();
		RequestInformation info = new RequestInformation(url, "GET");
		info.setCallback(new JsonCallback<FindItemAllEntity>() {

			@Override
			public void onCallback(FindItemAllEntity callback) {
				if (callback == null) {
					setCacheData();
					return;
				}
				// A response is accepted only with stat 200 and a non-empty list. Otherwise the
				// screen keeps or reloads the cached data.
				if (callback.getStat() == 200 && callback.getList() != null && callback.getList().size() > 0) {// 更新缓存数据
					// setData must run first, because it assigns cacheEntity, and that field is
					// what gets serialized into the cache on the next line.
					setData(callback);
					// 缓存
					SharedPreferenceTool.getInstance().saveString("FIND_CACHE_LIST_STR",
							JsonParser.serializeToJson(cacheEntity));
				} else {
					setCacheData();
				}

			}

			@Override
			public void onFailure(AppException ex) {
				setCacheData();
			}
		}.setReturnType(FindItemAllEntity.class));
		info.execute();
	}

	/**
	 * Rebuilds the screen from the saved JSON. If nothing is stored, the current lists (for
	 * example the defaults) are left as they are.
	 */
	private void setCacheData() {
		String str = SharedPreferenceTool.getInstance().getString("FIND_CACHE_LIST_STR", "");
		if (str != null && str.trim().length() > 0) {
			FindItemAllEntity cacheEntity = JsonParser.deserializeByJson(str, FindItemAllEntity.class);
			setData(cacheEntity);
		}
	}

	/**
	 * Replaces all three lists' contents with entity's items and makes entity the new cacheEntity.
	 * Group 0 goes to head, 1 to middle and 2 to extension, and items with any other group are
	 * dropped.
	 */
	private void setData(FindItemAllEntity entity) {
		ArrayList<FindItemEntity> cacheItemEntities = entity.getList();

		// 清空数据
		if (headItemEntities != null) {
			// Clearing first means a group that is missing from the new data shows empty rather
			// than keeping stale or default entries.
			headItemEntities.clear();
		}
		if (middleItemEntities != null) {
			middleItemEntities.clear();
		}
		if (extendItemEntities != null) {
			extendItemEntities.clear();
		}
		// 添加新数据
		for (int i = 0; i < cacheItemEntities.size(); i++) {
			FindItemEntity httpFindItemEntity = cacheItemEntities.get(i);
			// Only groups 0 and 1 get a local icon chosen by type, which shows when the item has
			// no remote icon. Extension items rely on their remote icon.
			if (httpFindItemEntity.getGroup() < 2) {
				if (httpFindItemEntity.getType().equals(WIFE_TYPE)) {
					httpFindItemEntity.setIconResId(R.drawable.find_couple_face_icon);
				} else if (httpFindItemEntity.getType().equals(STAR_TYPE)) {
					httpFindItemEntity.setIconResId(R.drawable.find_star_face_icon);
				} else if (httpFindItemEntity.getType().equals(ONDATE_TYPE)) {
					httpFindItemEntity.setIconResId(R.drawable.find_ondate_icon);
				} else if (httpFindItemEntity.getType().equals(TASK_TYPE)) {
					httpFindItemEntity.setIconResId(R.drawable.find_task_icon);
				} else if (httpFindItemEntity.getType().equals(PRODUCT_TYPE)) {
					httpFindItemEntity.setIconResId(R.drawable.find_product_recommend_icon);
				} else if (httpFindItemEntity.getType().equals(VISIT_TYPE)) {
					httpFindItemEntity.setIconResId(R.drawable.find_visitor_icon);
				}
			}
			if (httpFindItemEntity.getGroup() == 0) {
				headItemEntities.add(httpFindItemEntity);
			}
			if (httpFindItemEntity.getGroup() == 1) {
				middleItemEntities.add(httpFindItemEntity);
			}
			if (httpFindItemEntity.getGroup() == 2) {
				// The extension list is created on first use, since initFindItem never creates it.
				if (extendItemEntities == null) {
					extendItemEntities = new ArrayList<FindItemEntity>();
				}
				extendItemEntities.add(httpFindItemEntity);
			}
		}
		// Sets the cache reference before the adapters refresh, so later badge updates work on
		// this same object.
		cacheEntity = entity;
		setAdapterData();
	}

}
