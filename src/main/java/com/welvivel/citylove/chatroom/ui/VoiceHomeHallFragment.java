/*
 * Shows voice chat halls in a pull-to-refresh grid under a title bar, loading them one page at a
 * time and opening rooms from them. onCreateView builds the views and asks the grid to refresh in
 * mode 1. onRefresh adjusts currPage and calls loadData, whose callback clears the list on mode 1,
 * appends the page and redraws through setViewData. pageBeforeReload holds the page in effect
 * before a mode-1 reload so a failed request can restore it, and a failed later page steps
 * currPage back by one. Tapping a cell opens ChatRoomActivity for that hall; the title bar's right
 * button opens the user's own room or the room-creation screen, and back opens MsgHallActivity.
 */
package com.welvivel.citylove.chatroom.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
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
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.entity.ChatRoomAllHallEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomHallEntity;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.msg.MsgHallActivity;
import com.welvivel.citylove.pull.widget.PullToRefreshBase;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;

import java.util.ArrayList;

/**
 * 首页语音大厅
 * 
 * 
 */
public class VoiceHomeHallFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener, TitleNavView.TitleListener {
	private TitleNavView titleView;

	private GridView voiceHallGrd;

	private TextView errorInfoTv;

	private LinearLayout loadingLayout;

	private int currPage = 1;// 当前页面

	/**
	 * Saved only when a mode-1 reload starts: if currPage was 3, the reload asks for page 1 and a
	 * failure puts currPage back to 3.
	 */
	private int pageBeforeReload = 1;

	private PullToRefreshGridView mPullRefreshGridView;

	private EnhancedQuickAdapter<ChatRoomHallEntity> mAdapter;// 语音厅适配器

	/**
	 * Created on the first non-empty page and shared with the adapter; a mode-1 result clears it
	 * before appending.
	 */
	private ArrayList<ChatRoomHallEntity> hallEntities;

	/**
	 * Holds the last successful non-empty response. onTopRightEvent reads my_room from it, so
	 * before such a response the button takes the create-room branch.
	 */
	private ChatRoomAllHallEntity allEntity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		try {
			view = inflater.inflate(R.layout.chat_room_hall_layout, null);
			titleView = new TitleNavView(view.findViewById(R.id.topLayout), "语音大厅", this, true, true);
			titleView.setLeftResId(R.drawable.voice_hall_icon);
			errorInfoTv = (TextView) view.findViewById(R.id.errorInfo);
			loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
			// Stays visible until the first callback or failure hides it.
			loadingLayout.setVisibility(View.VISIBLE);
			mPullRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.mVoiceHallSquareGrd);
			voiceHallGrd = mPullRefreshGridView.getRefreshableView();
			mPullRefreshGridView.setOnRefreshListener(this);
			mPullRefreshGridView.setRefreshing(1);
			voiceHallGrd.setOnItemClickListener(this);

		} catch (InflateException e) {
			e.printStackTrace();
		}

		return view;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Here position indexes hallEntities directly, and the hall's uid, which must parse as an
		// integer, becomes the room gid.
		if (hallEntities != null && hallEntities.get(position).getUid() != null) {
			Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
			intent.putExtra("INTENT_ROOM_GID_KEY", Integer.parseInt(hallEntities.get(position).getUid()));
			startActivity(intent);
		}


	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBack() {
		Intent intent = new Intent(getActivity(), MsgHallActivity.class);
		startActivity(intent);

	}

	@Override
	public void onTopRightEvent() {
		// my_room 1 opens the user's own room, using the user's uid as the gid in the same way
		// onItemClick uses a hall's uid.
		if (allEntity != null && allEntity.getMy_room() == 1) {// 自己有房间
			Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
			intent.putExtra("INTENT_ROOM_GID_KEY", Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			startActivity(intent);
		} else {// 自己没房间
			Intent intent = new Intent(getActivity(), ChatRoomThemeActivity.class);
			// This flag tells ChatRoomThemeActivity to open in create-room mode.
			intent.putExtra("INTENT_CREATE_ROOM_KEY", true);
			startActivity(intent);
		}

	}

	@Override
	public void onRefresh(int mode) {
		// Mode 1 reloads from page 1 and any other mode advances a page, but an empty list forces
		// page 1 in either case. For example, currPage 2 with mode 2 gives 3, or 1 when no halls
		// are held.
		if (mode == 1) {
			pageBeforeReload = currPage;
			currPage = 1;
		} else {
			currPage = currPage + 1;
		}

		if (hallEntities == null || hallEntities.size() == 0) {
			currPage = 1;
		}
		loadData(mode);

	}

	private void loadData(final int mode) {
		Trace.d("gridView mode:" + mode);

		// currPage is sent as the page query parameter.
		RequestInformation request = new RequestInformation("http://chat.example/chat/?page=" + currPage, "GET");
		request.setCallback(new JsonCallback<ChatRoomAllHallEntity>() {
			@Override
			public void onCallback(ChatRoomAllHallEntity callback) {
				// The loading view and the refresh indicator are cleared on every callback, before
				// the null and stat checks.
				loadingLayout.setVisibility(View.GONE);
				mPullRefreshGridView.onRefreshComplete();
				if (callback != null) {
					if (callback.getStat() == 200) {
						
						// allEntity and the right button text change only when the page holds
						// halls.
						if (callback.getList() != null && callback.getList().size() > 0) {
							allEntity = callback;
							titleView.setRightBtnText("我的房间");
							errorInfoTv.setVisibility(View.GONE);
							mPullRefreshGridView.setVisibility(View.VISIBLE);
							
						
							if (hallEntities == null) {
								hallEntities = new ArrayList<ChatRoomHallEntity>();
							}
							if (mode == 1) {// 如果是下拉则清除原有数据
								hallEntities.clear();
							}
							hallEntities.addAll(callback.getList());
							setViewData();
							
						}else {
							// An empty page keeps the halls already shown and shows only a
							// non-blank server message; with nothing shown, the error text
							// appears, with a default prompt when the message is blank.
							if (hallEntities != null && hallEntities.size() > 0) {
								errorInfoTv.setVisibility(View.GONE);
								if (callback.getMsg() != null && callback.getMsg().trim().length() > 0) {
									Utils.showCenterMessage(callback.getMsg());
								}

							} else {
								errorInfoTv.setVisibility(View.VISIBLE);
								if (callback.getMsg() != null && callback.getMsg().trim().length() > 0) {
									errorInfoTv.setText(callback.getMsg());
								} else {
									errorInfoTv.setText("小伙伴~你快来开个房间吧");
								}

							}
						}
						
						
					} else {
						// A non-200 reply rolls the page back: mode 1 restores pageBeforeReload,
						// and a footer load that moved from 3 to 4 returns to 3. Page 1 is never
						// lowered.
						errorInfoTv.setVisibility(View.GONE);
						if (mode == 1) {
							currPage = pageBeforeReload;
						} else if (currPage != 1) {
							currPage = currPage - 1;
						}
						Utils.showMessage(callback.getMsg());
					}
						
				}
			}

			@Override
			public void onFailure(AppException e) {
				loadingLayout.setVisibility(View.GONE);
				if (mode == 1) {
					currPage = pageBeforeReload;
				} else if (currPage > 1) {
					currPage = currPage - 1;
				}
				errorInfoTv.setVisibility(View.GONE);
				// The toast text depends on whether the network is available.
				if (Utils.checkNetworkIsAvailable()) {
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
					
				} else {
					Utils.showCenterMessage(Utils.trans(R.string.net_error));
				}
				mPullRefreshGridView.onRefreshComplete();
			}
		}.setReturnType(ChatRoomAllHallEntity.class));
		request.execute();

	}

	private void setViewData() {
		// The adapter is built once around hallEntities; later pages reach it through replaceAll.
		if (mAdapter == null) {

			mAdapter = new EnhancedQuickAdapter<ChatRoomHallEntity>(getActivity(), R.layout.chat_room_hall_item, hallEntities) {

				@Override
				protected void convert(BaseAdapterHelper helper, ChatRoomHallEntity item, boolean itemChanged) {
					helper.setImageUrl(R.id.chatRoomIcon, item.getPic());// 添加头像
					
					ImageView thumbImg = (ImageView) helper.getView(R.id.chatRoomIcon);
					if (thumbImg != null) {
						android.view.ViewGroup.LayoutParams params = thumbImg.getLayoutParams();
						// Each thumbnail gets half the width from MobileConfig and a height 20
						// pixels smaller, so a width of 1080 gives 540 by 520.
						int tempWidth = MobileConfig.getMobileConfig(context).getWidth() / 2;
						if (params != null) {
							params.width = tempWidth;
							params.height = tempWidth - 20;// 小于宽度的高度
							thumbImg.setLayoutParams(params);
						}

					}

					// is_live 1 shows the live progress view, and any other value shows the
					// not-live image.
					if (item.getIs_live() == 1) {// 直播中
						helper.setVisible(R.id.liveProgress, true);
						helper.setVisible(R.id.noLiveImg, false);
					} else {// 非直播
						helper.setVisible(R.id.liveProgress, false);
						helper.setVisible(R.id.noLiveImg, true);
					}
					// A null distance hides the distance view instead of showing empty text.
					if (item.getDistance() != null) {
						helper.setText(R.id.distance, item.getDistance());
						helper.setVisible(R.id.distance, true);
					} else {
						helper.setVisible(R.id.distance, false);
					}
					helper.setText(R.id.nickNameTv, item.getName());
					helper.setText(R.id.hall_charm_value, item.getCharm() + "");
					helper.setText(R.id.hall_wealth_value, item.getGrade() + "");
				};

			};
			voiceHallGrd.setAdapter(mAdapter);

		} else {
			mAdapter.replaceAll(hallEntities);

		}

	}

}
