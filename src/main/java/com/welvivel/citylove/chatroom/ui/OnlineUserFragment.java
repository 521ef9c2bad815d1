/*
 * Shows the current chat room's online users in a pull-to-refresh list, loading them one page at a
 * time and sharing the list with the ChatRoomManager singleton. onCreateView wires the list and
 * starts a first refresh. onRefresh picks the page and sends a GET request; its callback merges
 * the page in onDealDate, then redraws through setViewData and setOnlineUserView. The manager can
 * also push a whole list through onUpdateOnlineUsers once onResume has registered this fragment as
 * its listener. Tapping a row builds a message-detail entity for that user and hands it to an
 * operate listener, which comes from the constructor or from the host activity.
 */
package com.welvivel.citylove.chatroom.ui;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomAllUserEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomUserEntity;
import com.welvivel.citylove.chatroom.listener.ChatRoomOnlineListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomOperateListener;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.pull.widget.PullToRefreshView;

import java.util.ArrayList;

/**
 * 房间在线用户界面
 * 
 * 
 */
public class OnlineUserFragment extends BaseFragment implements PullToRefreshView.OnRefreshListener, AdapterView.OnItemClickListener,
		View.OnClickListener, ChatRoomOnlineListener {

	private PullToRefreshView mFragmentSquareLst;

	private EnhancedQuickAdapter<ChatRoomUserEntity> mOnlineAdapter;

	/**
	 * onRefresh resets this to 1 for a top refresh or an empty list and adds 1 for a footer load,
	 * and onDealDate reads it to choose between replacing and appending.
	 */
	private int currPage = 1;// 当前页面

	/**
	 * Null until the first loaded page or manager push. onDealDate passes it to the manager and
	 * onUpdateOnlineUsers takes the manager's list back.
	 */
	private ArrayList<ChatRoomUserEntity> onlineUsers;

	private ChatRoomAllUserEntity allUserEntity;

	/**
	 * Null when the no-argument constructor is used; onItemClick then tries the host activity
	 * instead.
	 */
	private ChatRoomOperateListener operaListener;

	public OnlineUserFragment() {
	}

	public OnlineUserFragment(ChatRoomOperateListener operaListener) {
		this.operaListener = operaListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		try {
			view = inflater.inflate(R.layout.chat_room_onlive_layout, null);
			mFragmentSquareLst = (PullToRefreshView) view.findViewById(R.id.listview);
			mFragmentSquareLst.setOnRefreshListener(this);
			mFragmentSquareLst.setOnItemClickListener(this);
			// Mode 0 is the value onRefresh treats as a reload from page 1.
			mFragmentSquareLst.initRefresh(0);

		} catch (InflateException e) {
			e.printStackTrace();
		}
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering on every resume lets the manager call onUpdateOnlineUsers, and the flag set
		// next marks the list for updating.
		ChatRoomManager.getInstance().setOnlineUserListener(this);
		ChatRoomManager.getInstance().setUpdateOnlineUser(true);// 更新在线用户列表
	}

	@Override
	public void onUpdateOnlineUsers() {

		Trace.d("onUpdateOnlineUsers");

		// Takes the manager's list as is, without changing currPage, then redraws.
		onlineUsers = ChatRoomManager.getInstance().getOnlineUsers();
		setOnlineUserView();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (onlineUsers != null) {
			// The adapter position is shifted down by one to index onlineUsers, so position 1
			// reads element 0.
			ChatRoomUserEntity  onlineUserEntity = onlineUsers.get(position-1);
			ChatRoomMsgDetailEntity userInfoEntity = new ChatRoomMsgDetailEntity();
			// The uid must be a decimal integer string, or parseInt throws.
			userInfoEntity.setRecv(Integer.parseInt(onlineUserEntity.getUid()));
			userInfoEntity.setRecv_nickname(onlineUserEntity.getNickname());
			userInfoEntity.setRecv_vip(onlineUserEntity.getVip() + "");
			userInfoEntity.setRecv_charm(onlineUserEntity.getCharm() + "");
			userInfoEntity.setRecv_grade(onlineUserEntity.getGrade() + "");
			// The host activity is looked up only when no listener was given and is then kept for
			// later taps.
			if (operaListener == null && getActivity() instanceof ChatRoomOperateListener) {
				operaListener = (ChatRoomOperateListener) getActivity();
			}
			if (operaListener != null) {
				operaListener.onShowOperaUser(userInfoEntity, null);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		
		
	}

	@Override
	public void onRefresh(final int which) {
		Trace.d("onrefresh which:" + which);
		// Paging moves only when a list is already shown, otherwise every refresh asks for page 1.
		// For example, with users on page 2, which 1 gives page 3 and which 0 gives page 1.
		if (onlineUsers != null && onlineUsers.size() > 0) {

			if (which == 0) {
				currPage = 1;

			} else {
				currPage = currPage + 1;

			}

		} else {
			currPage = 1;
		}

		// The request targets the manager's current room gid and the chosen page.
		RequestInformation request = new RequestInformation(UrlHelper.getOnlineUserUrl(ChatRoomManager.getInstance().getCurrRoomGid(), currPage), "GET");
		request.setCallback(new JsonCallback<ChatRoomAllUserEntity>() {
			@Override
			public void onCallback(ChatRoomAllUserEntity callback) {
				if (callback != null) {
					// Only stat 200 counts as success; a null callback leaves the refresh
					// indicator uncompleted.
					if (callback.getStat() == 200) {
						mFragmentSquareLst.onRefreshComplete(which, true);
						allUserEntity = callback;
						onDealDate();
						setViewData();
						// The footer stays enabled only while a page returns at least one user, so
						// an empty page stops further footer loads.
						if (allUserEntity.getList() != null && allUserEntity.getList().size() > 0) {
							Trace.d("alluserEntity size:" + allUserEntity.getList().size());
							mFragmentSquareLst.enableFooter(true);
						} else {
							Trace.d("allUserEntity is null");
							mFragmentSquareLst.enableFooter(false);
						}

					} else {
						mFragmentSquareLst.onRefreshComplete(which, false);
						Utils.showMessage(callback.getMsg());
					}
					
				}
			}
			
			@Override
			public void onFailure(AppException e) {
				mFragmentSquareLst.onRefreshComplete(which, false);
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
				
			}
		}.setReturnType(ChatRoomAllUserEntity.class));
		request.execute();


		

	}
	
	
	
	
	
	

	/**
	 * Starts a refresh only when the view exists and no users are held yet; with users already
	 * loaded it does nothing.
	 */
	public void loadData() {
		if (mFragmentSquareLst == null) {
			Trace.d("mFragment list is null");
			return;

		}
		if (onlineUsers == null || onlineUsers.size() <= 0) {
			
			mFragmentSquareLst.initRefresh(0);

		}
	}

	private void onDealDate() {
		// A non-empty page 1 replaces the whole list and a later page is appended to it. An empty
		// one keeps the previous list and leaves the manager's copy unchanged.
		if (allUserEntity != null) {
			if (allUserEntity.getList() != null && allUserEntity.getList().size() > 0) {
				if (currPage > 1) {
					// onRefresh raises currPage above 1 only when onlineUsers was non-empty at
					// request time.
					onlineUsers.addAll(allUserEntity.getList());
				} else {
					onlineUsers = allUserEntity.getList();
				}
				ChatRoomManager.getInstance().setOnlineUsers(onlineUsers);
				
			} 
		} 
	}

	/**
	 * Redraws the list, then lets the host activity refresh its online tab.
	 */
	private void setViewData() {
		setOnlineUserView();
		// 房间的在线标签人数跟着列表走
		if (getActivity() instanceof ChatRoomActivity) {
			((ChatRoomActivity) getActivity()).updateOnlineTab();
		}
	}

	private void setOnlineUserView() {
		if (mFragmentSquareLst == null) {
			Trace.d("setOnlineUserView  mFragmentSquareList is null");
			return;

		}
		mFragmentSquareLst.setVisibility(View.VISIBLE);

		// A null or empty list leaves the adapter and any rows already shown untouched.
		if (onlineUsers != null && onlineUsers.size() > 0) {

			// The adapter is built once around the current list; later lists reach it through
			// replaceAll.
			if (mOnlineAdapter == null) {
				mOnlineAdapter = new EnhancedQuickAdapter<ChatRoomUserEntity>(getActivity(), R.layout.chat_room_online_item, onlineUsers) {
					@Override
					protected void convert(BaseAdapterHelper helper, ChatRoomUserEntity item, boolean itemChanged) {
						helper.setImageUrl(R.id.iv_userhead, item.getFace());
						helper.setText(R.id.nickNameTv, item.getNickname());
						// The user's grade selects the background drawable through
						// Utils.getConsumeLevelResourceId.
						helper.setBackgroundRes(R.id.userConsumeTv, Utils.getConsumeLevelResourceId(item.getGrade()));
						
						
					}

				};
				mFragmentSquareLst.setAdapter(mOnlineAdapter);
			} else {
				mOnlineAdapter.replaceAll(onlineUsers);
			}
		}

	}

}
