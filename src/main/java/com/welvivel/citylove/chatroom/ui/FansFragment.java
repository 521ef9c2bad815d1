/*
 * Shows a chat room's fan ranking as two lists, today's and this month's, both filled from one GET
 * request for the current room. onCreateView binds the views and then calls loadData, which sends
 * the request. On a successful response the callback stores both lists and calls setTodayFansView
 * and setMonthFansView. Each of those builds its adapter the first time data arrives and later
 * only replaces the adapter's items. The isLoadData flag is shared between loadData and the
 * request callbacks so that only one request runs at a time.
 */
package com.welvivel.citylove.chatroom.ui;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomAllFansEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomFansEntity;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.userinfo.view.MyListView;

import java.util.ArrayList;

/**
 * 榜单
 *
 */
public class FansFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * 日榜单
	 */
	private static final int TODAY_TYPE_FANS = 0;
	/**
	 * 月榜单
	 */
	private static final int MONTH_TYPE_FANS = 1;
	
	
	private MyListView dayFansLst;
	private ListView monthFansLst;
	private TextView todayPromptTv;
	private EnhancedQuickAdapter<ChatRoomFansEntity> monthFansAdapter;
	private ArrayList<ChatRoomFansEntity> monthFansEntities;
	private TextView totalPromptTv;
	private ArrayList<ChatRoomFansEntity> toDayFansEntities;
	private EnhancedQuickAdapter<ChatRoomFansEntity> todayFansAdapter;
	/**
	 * Set to true just before a request is sent and cleared in both the success and the failure
	 * callback; while it is true, loadData sends nothing.
	 */
	private boolean isLoadData;
	private int currType = TODAY_TYPE_FANS;
	private LinearLayout stateLayout;
	private TextView leftStateTv,rightStateTv;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = null;
		try {
			// The views must be bound before loadData runs, because loadData returns early while
			// monthFansLst is null.
			v = inflater.inflate(R.layout.chat_room_fans_layout,null);
			todayPromptTv = (TextView) v.findViewById(R.id.promptTv);
			totalPromptTv = (TextView) v.findViewById(R.id.totalPromptTv);
			dayFansLst = (MyListView) v.findViewById(R.id.fansLst);
			monthFansLst = (ListView) v.findViewById(R.id.totalListView);
			// Passing true clears any cached lists, so each new view starts a fresh request.
			loadData(true);
		} catch (InflateException e) {
			e.printStackTrace();
		}
		return v;
	}
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * True forces a reload; false only requests when the month list is missing or empty.
	 */
	public void onLoadData(boolean isUserVisible) {
		loadData(isUserVisible);
	}
	private void setTodayFansView() {
		// A null or empty today list hides the list and shows the prompt text instead.
		if((toDayFansEntities!=null)&&(toDayFansEntities.size()>0)) {
			dayFansLst.setVisibility(View.VISIBLE);
			todayPromptTv.setVisibility(View.GONE);
			if(todayFansAdapter==null) {
				// The adapter is created only once, on the first non-empty data, and bound to the
				// list here; later loads go through replaceAll.
				todayFansAdapter = new EnhancedQuickAdapter<ChatRoomFansEntity>(getActivity(), R.layout.chat_room_fans_item, toDayFansEntities) {
					@Override
					protected void convert(BaseAdapterHelper helper,ChatRoomFansEntity item, boolean itemChanged) {
						helper.setImageUrl(R.id.iv_userhead, item.getFace());
						helper.setText(R.id.nickNameTv, item.getNickname());
						helper.setImageResource(R.id.levelImg,Utils.getConsumeLevelResourceId(item.getGrade()));
						// A total of 0 hides the consumption text; a total of 250 shows the string
						// "250".
						if(item.getTotal()!=0) {
							helper.setVisible(R.id.userConsumeTv, true);
							helper.setText(R.id.userConsumeTv, item.getTotal()+"");
						} else {
							helper.setVisible(R.id.userConsumeTv, false);
						}
					}
				};
				dayFansLst.setAdapter(todayFansAdapter);
			}else{
				todayFansAdapter.replaceAll(toDayFansEntities);
			}
		}else{  // 今日没有数据
			dayFansLst.setVisibility(View.GONE);
			todayPromptTv.setVisibility(View.VISIBLE);
		}
	}
	
	private void setMonthFansView() {
		// Same pattern as the today view, applied to the month list and its own prompt.
		if((monthFansEntities!=null)&&(monthFansEntities.size()>0)){
			monthFansLst.setVisibility(View.VISIBLE);
			totalPromptTv.setVisibility(View.GONE);
			if(monthFansAdapter==null) {
				monthFansAdapter = new EnhancedQuickAdapter<ChatRoomFansEntity>(getActivity(), R.layout.chat_room_fans_item, monthFansEntities) {
					@Override
					protected void convert(BaseAdapterHelper helper,ChatRoomFansEntity item, boolean itemChanged) {
						helper.setImageUrl(R.id.iv_userhead, item.getFace());
						helper.setText(R.id.nickNameTv, item.getNickname());
						helper.setImageResource(R.id.levelImg,Utils.getConsumeLevelResourceId(item.getGrade()));
						if(item.getTotal()!=0) {
							helper.setVisible(R.id.userConsumeTv, true);
							helper.setText(R.id.userConsumeTv, item.getTotal()+"");
						} else {
							helper.setVisible(R.id.userConsumeTv, false);
						}
					}
				};
				monthFansLst.setAdapter(monthFansAdapter);
			}else{
				monthFansAdapter.replaceAll(monthFansEntities);
			}
		} else{  // 本月没有数据
			totalPromptTv.setVisibility(View.VISIBLE);
			monthFansLst.setVisibility(View.GONE);
		}
	}
	
	public void loadData(boolean isUpdateData) {
		// Until onCreateView has bound the views there is nothing to fill, so no request is made.
		if(monthFansLst==null) {
			Trace.d("monthlist is null");
			return ;
		}
		// Dropping both cached lists makes the check below pass unless a request is already in
		// flight.
		if(isUpdateData){
			monthFansEntities = null;
			toDayFansEntities = null;
		}
		// Only the month list is checked. For example, with isUpdateData false and 5 month entries
		// but an empty today list, no request is sent.
		if((monthFansEntities==null||monthFansEntities.size()<=0)&&(!isLoadData)){
			isLoadData = true;
			// The URL is built from the room gid held by the ChatRoomManager singleton.
			RequestInformation request = new RequestInformation(UrlHelper.getFansUrl(ChatRoomManager.getInstance().getCurrRoomGid()),"GET");
			request.setCallback(new JsonCallback<ChatRoomAllFansEntity>(){

				@Override
				public void onCallback(ChatRoomAllFansEntity callback) {
					// The flag is cleared before the response is checked, so an error reply still
					// allows a later request.
					isLoadData = false;
					if(callback!=null) { 
						// A stat of 200 fills both lists; any other stat shows the server's
						// message; a null response leaves the views unchanged.
						if(callback.getStat() == 200){
							toDayFansEntities = callback.getDay();
							monthFansEntities = callback.getMonth();
							setTodayFansView();
							setMonthFansView();
						} else {
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException e) {
					isLoadData = false;
					// On failure the cached lists stay as they were, so the views keep their last
					// content.
					Utils.requestErrorTips();
				}
				
			}.setReturnType(ChatRoomAllFansEntity.class));
			request.execute();
		}
	}

	/**
	 * Does nothing while stateLayout is null.
	 */
	private void onDayFansState() {
		if(stateLayout != null) {
			stateLayout.setBackgroundResource(R.drawable.chat_room_state_left);
		}
	}

	private void onMonthFansState() {
		if(stateLayout != null) {
			stateLayout.setBackgroundResource(R.drawable.chat_room_state_right);
		}
	}
}
