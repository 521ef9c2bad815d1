/*
 * Shows a grid of gifts in a chat room, lets the user pick one and send it to a receiver, and
 * reports the result to the room over the socket. onCreateView binds the views, shows the diamond
 * balance and calls loadData. loadData asks the server for the gift list, passing the cached
 * version, and falls back to the cached JSON when the request fails; setViewData then fills the
 * grid. Tapping a gift sets currPos and fills the send panel. The send button calls
 * requestSendGift, which reads currPos, recUid and recName; on success it broadcasts a gift
 * message, adds upgrade or charm messages when the server reports them, and updates the stored
 * balance.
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
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomUpGradeEntity;
import com.welvivel.citylove.chatroom.entity.EnumGroupMsgType;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.entity.GiftAllEntity;
import com.welvivel.citylove.userinfo.entity.GiftEntity;
import com.welvivel.citylove.userinfo.entity.GiftSendSuccEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

import java.util.ArrayList;

/**
 * 群聊礼物.
 */
public class GiftFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	public static boolean isUpdateChatMsg = false;
	private GridView giftGrd;
	private LinearLayout loadingLayout;

	/**
	 * Gift list behind the grid; loadData or loadCacheData replace it as a whole, and currPos
	 * indexes into it.
	 */
	private ArrayList<GiftEntity> giftEntities;
	private EnhancedQuickAdapter<GiftEntity> mAdapter;
	private TextView myDiamondTv;
	private TextView rechargeTv;

	private LinearLayout sendGiftLayout;
	private TextView recNickNameTv;
	private ImageView giftImg;
	private TextView getExperienceTv; // 获得魅力
	private TextView returnMoneyTv; // 返还金币

	/**
	 * Receiver nickname; setRecInfo sets it, or onItemClick fills it from ChatRoomManager's user
	 * info while it is still null.
	 */
	private String recName; // 接收方nickname
	/**
	 * Receiver uid; 0 means unset, and onItemClick then takes the uid of ChatRoomManager's room
	 * info.
	 */
	private int recUid; // 接收方id
	/**
	 * When non-null, its vip, charm and grade strings go into outgoing messages in place of
	 * ChatRoomManager's user info.
	 */
	private ChatRoomMsgDetailEntity recUserInfo; // 传进来的接收方信息
	private TextView sendGiftBtn;

	/**
	 * Makes taps on the send button do nothing while a request is in flight; both request
	 * callbacks clear it.
	 */
	private boolean isSendGiftReq; // 是否发送礼物请求中

	/**
	 * Index of the chosen gift, or -1 before any tap; the adapter compares it with each row
	 * position to pick the background.
	 */
	private int currPos = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays null if inflation throws, so the method then returns null and none of the view
		// fields are bound.
		View view = null;

		try {
			view = inflater.inflate(R.layout.gift_layout, null);

			// 隐藏头部,去掉背景
			((LinearLayout) view.findViewById(R.id.topLayout))
					.setVisibility(View.GONE);
			loadingLayout = (LinearLayout) view
					.findViewById(R.id.loadingLayout);
			// The loading layout starts hidden, and each loadData callback hides it again.
			loadingLayout.setVisibility(View.GONE);
			((LinearLayout) view.findViewById(R.id.giftContentLl))
					.setBackgroundResource(0);

			myDiamondTv = (TextView) view.findViewById(R.id.myDiamondTv);
			// myDiamondTv must be bound first, because updateMyDiamond does nothing while the
			// field is null.
			updateMyDiamond();
			rechargeTv = (TextView) view.findViewById(R.id.rechargeTv);
			rechargeTv.setOnClickListener(this);

			giftGrd = (GridView) view.findViewById(R.id.gift_grd);
			giftGrd.setOnItemClickListener(this);

			// The send area is shown, but its detail panel stays hidden until the first gift is
			// tapped.
			view.findViewById(R.id.sendGiftLl).setVisibility(View.VISIBLE);
			sendGiftLayout = (LinearLayout) view
					.findViewById(R.id.sendGiftLayout);
			// onItemClick makes this panel visible.
			sendGiftLayout.setVisibility(View.GONE);
			recNickNameTv = (TextView) view.findViewById(R.id.recNickNameTv);
			giftImg = (ImageView) view.findViewById(R.id.giftImg);
			getExperienceTv = (TextView) view
					.findViewById(R.id.getExperienceTv);
			returnMoneyTv = (TextView) view.findViewById(R.id.returnMoneyTv);
			sendGiftBtn = (TextView) view.findViewById(R.id.sendGiftBtn);
			sendGiftBtn.setOnClickListener(this);

			// 请求礼物信息
			loadData();
		} catch (InflateException e) {
			// The failure is only logged, and the method falls through to return the null view.
			e.printStackTrace();
			Trace.d("fragment is error");
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Redraws rows when the choice changes; convert reads currPos on redraw, so the selected
		// background moves to the tapped item.
		if (currPos != position) {
			// 刷新默认选中
			mAdapter.notifyDataSetChanged();
		}
		currPos = position;

		// The grid's adapter is built on giftEntities, so a grid position indexes this list
		// directly.
		GiftEntity info = giftEntities.get(currPos);

		if (sendGiftLayout != null) {
			if (sendGiftLayout.getVisibility() == View.GONE) {
				sendGiftLayout.setVisibility(View.VISIBLE);
			}
			// 接收方
			if (recName == null
					&& ChatRoomManager.getInstance().getUserInfoEntity() != null) {
				// This default is used only when setRecInfo has not supplied a name.
				recName = ChatRoomManager.getInstance().getUserInfoEntity()
						.getNickname();

			}
			if (recUid == 0) {
				// The room info entity's uid becomes the receiver when no uid was set.
				recUid = (int) ChatRoomManager.getInstance().getRoomInfoEntity()
						.getUid();
			}
			if (ChatRoomManager.getInstance().getUserInfoEntity() != null) {
				// The label is filled only when ChatRoomManager has user info, the same source
				// that the name default uses.
				recNickNameTv.setText(recName);
			}
			ImageLoaderSync.getInstance().displayImage(info.getPic(), giftImg);
			// Shows the gift's rewards with a leading plus sign; for example a charm of 10 shows
			// "+10" before the charm label.
			getExperienceTv.setText("+" + info.getCharm() + "魅力");
			returnMoneyTv.setText("+" + info.getCoins() + "金币");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendGiftBtn: // 送出礼物
			requestSendGift();

			break;
		case R.id.rechargeTv:
			startActivity(new Intent(getActivity(), MyMoneyActivity.class));
			break;
		default:
			break;
		}
	}

	public void updateMyDiamond() {
		// Does nothing until onCreateView has bound the view; the balance comes from the
		// application's user info.
		if (myDiamondTv != null) {
			myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt,
					CityLoveApplication.getUserInfo().getDiamond()));
		}
	}

	public void setRecInfo(ChatRoomMsgDetailEntity recUserInfoEntity) {
		// Replaces any earlier receiver, including the default that onItemClick fills in.
		recUserInfo = recUserInfoEntity;
		recUid = recUserInfoEntity.getRecv();
		recName = recUserInfoEntity.getRecv_nickname();
		// The label may not exist yet if this runs before onCreateView; then onItemClick sets it
		// later.
		if (recNickNameTv != null) {
			recNickNameTv.setText(recName);
		}
	}

	/**
	 * 
	 * requestSendGift:请求发送礼物. <br/>
	 */
	private void requestSendGift() {
		// Ignores repeat taps until the running request calls back.
		if (!isSendGiftReq) {

			isSendGiftReq = true;
			// Builds the request from the current room gid, recUid and the id of the gift at
			// currPos, so a gift must have been tapped first.
			RequestInformation request = new RequestInformation(
					UrlHelper.getChatRoomSendGift(ChatRoomManager.getInstance()
							.getCurrRoomGid(), recUid,
							giftEntities.get(currPos).getId()), "GET");
			request.setCallback(new JsonCallback<GiftSendSuccEntity>() {

				@Override
				public void onCallback(GiftSendSuccEntity callback) {
					// Cleared before the status is checked, so every outcome allows another send.
					isSendGiftReq = false;
					if (callback != null) {
						// A status of 200 means sent, 504 means too few diamonds, and any other
						// status shows the server's message.
						if (callback.getStat() == 200) {

							// 自己送出礼物,发socket
							ChatRoomMsgEntity giftEntity = new ChatRoomMsgEntity();
							// The gift message carries the sender's own details from the
							// application's user info; vip, charm and grade are turned into
							// strings.
							giftEntity.setFace(CityLoveApplication.getUserInfo()
									.getFace());
							giftEntity.setGid(ChatRoomManager.getInstance()
									.getCurrRoomGid());
							giftEntity.setMsg_type(EnumGroupMsgType.gift);
							giftEntity.setNickname(CityLoveApplication
									.getUserInfo().getNickname());
							giftEntity.setType(EnumMsgType.group);
							// The stored uid string is parsed to an int, which throws
							// NumberFormatException if it is not numeric.
							giftEntity.setUid(Integer.parseInt(CityLoveApplication
									.getUserInfo().getUid()));

							// 用户vip等级
							giftEntity.setVip(CityLoveApplication
									.getUserInfo().getVip()
									+ "");
							// 魅力
							giftEntity.setCharm(CityLoveApplication
									.getUserInfo().getCharm()
									+ "");
							// 等级
							giftEntity.setGrade(CityLoveApplication
									.getUserInfo().getGrade()
									+ "");

							// The detail payload holds the receiver's name and uid and the chosen
							// gift's picture, diamond cost, charm and name.
							ChatRoomMsgDetailEntity entity = new ChatRoomMsgDetailEntity();
							entity.setRecv_nickname(recName);
							entity.setRecv(recUid);
							// 接收方vip、魅力、等级
							if (recUserInfo != null) {
								// The receiver's stats come from recUserInfo when setRecInfo
								// supplied it.
								entity.setRecv_vip(recUserInfo.getRecv_vip());
								entity.setRecv_charm(recUserInfo
										.getRecv_charm());
								entity.setRecv_grade(recUserInfo
										.getRecv_grade());
							} else {
								// Otherwise they come from ChatRoomManager's user info; if that is
								// also null, the stats stay unset.
								if (ChatRoomManager.getInstance()
										.getUserInfoEntity() != null) {
									entity.setRecv_vip(ChatRoomManager
											.getInstance().getUserInfoEntity()
											.getVip()
											+ "");
									entity.setRecv_charm(ChatRoomManager
											.getInstance().getUserInfoEntity()
											.getCharm()
											+ "");
									entity.setRecv_grade(ChatRoomManager
											.getInstance().getUserInfoEntity()
											.getGrade()
											+ "");
								}
							}

							// 设置礼物图片
							entity.setImg(giftEntities.get(currPos).getPic());
							// Gift details are read again from currPos, which has not changed
							// since the request was built.
							entity.setDiamond(giftEntities.get(currPos)
									.getDiamond());
							entity.setCharm(giftEntities.get(currPos)
									.getCharm());
							entity.setName(giftEntities.get(currPos).getName());

							giftEntity.setData(entity);

							// Broadcasts the gift to the room as JSON over the socket.
							SocketManager.getInstance(getActivity())
									.sendMsg(
											JsonParser
													.serializeToJson(giftEntity));

							// 升级、升魅力都用ChatRoomUpGradeEntity
							// 发出者升级时uid=发出者uid，魅力升级时uid=接收者uid
							if (callback.getUpgrade() > 0) {
							// 直接升级
							ChatRoomUpGradeEntity upGradeEntity = new ChatRoomUpGradeEntity();
							// A positive upgrade value is the sender's new grade. The message
							// carries the sender's uid, nickname, vip and charm with that grade,
							// and the locally cached grade is set to it too.
							upGradeEntity.setGid(ChatRoomManager
									.getInstance().getCurrRoomGid());
							upGradeEntity
									.setMsg_type(EnumGroupMsgType.upgrade);
							// 发出者nickname
							upGradeEntity.setNickname(CityLoveApplication
									.getUserInfo().getNickname());
							// 发送者vip、魅力、等级
								upGradeEntity.setVip(CityLoveApplication
										.getUserInfo().getVip());
										upGradeEntity.setCharm(CityLoveApplication
												.getUserInfo().getCharm());
									upGradeEntity
											.setType(EnumMsgType.group);

									upGradeEntity
											.setUid(Integer.parseInt(CityLoveApplication
													.getUserInfo().getUid()));
									upGradeEntity.setGrade(callback
											.getUpgrade());

									// 修改本地缓存
									CityLoveApplication.getUserInfo()
											.setGrade(callback.getUpgrade());
									SocketManager
											.getInstance(getActivity())
											.sendMsg(
													JsonParser
															.serializeToJson(upGradeEntity));
							}
							// A positive upcharm value is the receiver's new charm; the message is
							// sent under recUid and recName.
							if (callback.getUpcharm() > 0) {
								// 魅力升级
								ChatRoomUpGradeEntity upGradeEntity = new ChatRoomUpGradeEntity();
								upGradeEntity.setGid(ChatRoomManager
										.getInstance().getCurrRoomGid());
								upGradeEntity
										.setMsg_type(EnumGroupMsgType.upcharm);
								// 接受者nickname
								upGradeEntity.setNickname(recName);
								// 接受者vip、魅力、等级
								upGradeEntity.setType(EnumMsgType.group);

								upGradeEntity.setUid(recUid);
								upGradeEntity.setCharm(callback.getUpcharm());

								// The vip and grade strings are parsed only when non-empty, so
								// blank values leave those fields unset.
								if (recUserInfo != null) {
									if (recUserInfo.getRecv_vip() != null
											&& recUserInfo.getRecv_vip()
													.length() > 0) {
										upGradeEntity.setVip(Integer
												.parseInt(recUserInfo
														.getRecv_vip()));
									}
									if (recUserInfo.getRecv_grade() != null
											&& recUserInfo.getRecv_grade()
													.length() > 0) {
										upGradeEntity.setGrade(Integer
												.parseInt(recUserInfo
														.getRecv_grade()));
									}
									// Stores the new charm so that later messages to this receiver
									// carry it.
									recUserInfo.setRecv_charm(callback.getUpcharm() + "");
								} else if (ChatRoomManager.getInstance()
										.getUserInfoEntity() != null) {
									// Without recUserInfo, ChatRoomManager's user info supplies
									// vip and grade, and its charm is updated in place.
									upGradeEntity.setVip(ChatRoomManager
											.getInstance().getUserInfoEntity()
											.getVip());
									upGradeEntity.setGrade(ChatRoomManager
											.getInstance().getUserInfoEntity()
											.getGrade());
									ChatRoomManager.getInstance()
											.getUserInfoEntity()
											.setCharm(callback.getUpcharm());
								}

								// Compares as strings: uid "123" matches recUid 123 because 123 +
								// "" gives "123". The user's own charm is updated only when they
								// are the receiver.
								if (CityLoveApplication.getUserInfo().getUid()
										.equals(recUid + "")) {
									CityLoveApplication.getUserInfo().setCharm(
											callback.getUpcharm());
								}

								SocketManager
										.getInstance(getActivity())
										.sendMsg(
												JsonParser
														.serializeToJson(upGradeEntity));
							}

							// 更新本地钻石余额
							CityLoveApplication.getUserInfo().setDiamond(
									callback.getDiamond());
							// The server's balance replaces the local one, and then the label is
							// refreshed.
							updateMyDiamond();
						} else if (callback.getStat() == 504) {

							// 提示钻石不足
							showBuyDiamondPrompt();
						} else {
							// Any other status shows the message the server returned.
							Utils.showMessage(callback.getMsg());
						}

					}

				}

				@Override
				public void onFailure(AppException e) {
					// On network failure the flag is cleared and a generic error tip is shown.
					isSendGiftReq = false;
					Utils.requestErrorTips();
				}
			}.setReturnType(GiftSendSuccEntity.class));
			// Runs without blocking; the results come back in the callbacks above.
			request.execute();
		}
	}

	/**
	 * Created on first use and reused for later prompts.
	 */
	private CustomDialog customDialog;

	private void showBuyDiamondPrompt() {
		if (customDialog == null) {
			// Only the positive button acts; it opens the recharge screen, and any other way of
			// closing does nothing.
			customDialog = new CustomDialog(getActivity(),
					new CustomDialogListener() {

						@Override
						public void onDialogClosed(int closeType) {
							switch (closeType) {
							case CustomDialogListener.BUTTON_POSITIVE:
								startActivity(new Intent(getActivity(),
										MyMoneyActivity.class));
								break;

							default:
								break;
							}
						}
					});
		}
		// The text and buttons are set again before every show.
		customDialog.setTitle("钻石不足");
		customDialog.setCustomMessage("抱歉,您的钻石余额不足,是否前往购买钻石?");
		customDialog.setButtonText("购买钻石", "取消");
		customDialog.setCancelable(true);
		customDialog.setType(2);
		customDialog.show();
	}

	private void loadData() {
		// Version of the cached gift list, which is 0 when none is stored.
		int oldGiftVersion = SharedPreferenceTool.getInstance().getInt(
				"GIFT_VERSION", 0);

		String cacheStr = SharedPreferenceTool.getInstance().getString(
				"GIFT_CONTENT_STR", "");

		// With no cached content, the request reports version 0 even if a version number is
		// stored.
		if (cacheStr != null) {
			if (cacheStr.trim().length() <= 0) {
				oldGiftVersion = 0;
			}
		}

		RequestInformation request = new RequestInformation(
				"http://api.example/gift?version=" + oldGiftVersion,
				"GET");
		request.setCallback(new JsonCallback<GiftAllEntity>() {

			@Override
			public void onCallback(GiftAllEntity callback) {
				// Each outcome hides the loading layout first.
				loadingLayout.setVisibility(View.GONE);
				// A null response falls back to the cache, with a generic failure message.
				if (callback == null) {
					loadCacheData(Utils.trans(R.string.get_info_fail));
					return;
				}
				if (callback.getStat() == 200) {
					// A non-empty list is cached, with its version and the whole response as JSON,
					// and then shown; an empty or missing list falls back to the cache with the
					// server's message.
					if (callback.getMall() != null && callback.getMall().size() > 0) {

						// 更新本地缓存
						SharedPreferenceTool.getInstance()
								.saveInt("GIFT_VERSION", callback.getVersion());
						SharedPreferenceTool.getInstance().saveString(
								"GIFT_CONTENT_STR",
								JsonParser.serializeToJson(callback));

						giftEntities = callback.getMall();
						setViewData();
					} else {

						loadCacheData(callback.getMsg());
					}
				} else {
					// A non-200 status shows only the error and leaves the cache unused.
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
			}

			@Override
			public void onFailure(AppException e) {
				loadingLayout.setVisibility(View.GONE);

				loadCacheData(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(GiftAllEntity.class));
		request.execute();
	}

	private void loadCacheData(String msg) {
		// Shows msg only when there is no cached JSON or its gift list is empty; otherwise the
		// cached gifts are shown.
		String cacheStr = SharedPreferenceTool.getInstance().getString(
				"GIFT_CONTENT_STR", "");
		if (cacheStr.trim().length() > 0) {
			// Parses the JSON saved by loadData into the same response type.
			GiftAllEntity allGiftEntity = JsonParser.deserializeByJson(
					cacheStr, GiftAllEntity.class);
			if (allGiftEntity.getMall() != null
					&& allGiftEntity.getMall().size() > 0) {
				giftEntities = allGiftEntity.getMall();
				setViewData();
			} else {
				// 无缓存,提示错误信息
				Utils.showCenterMessage(msg);
			}
		} else {
			// 无缓存,提示错误信息
			Utils.showCenterMessage(msg);
		}
	}

	private void setViewData() {
		// The first call builds the adapter on the current list; later calls swap in the new list
		// and show the grid.
		if (mAdapter == null) {
			mAdapter = new EnhancedQuickAdapter<GiftEntity>(getActivity(),
					R.layout.gift_item, giftEntities) {

				@Override
				protected void convert(BaseAdapterHelper helper,
						GiftEntity item, boolean itemChanged) {

					LinearLayout giftLayout = (LinearLayout) helper
							.getView(R.id.giftLayout);

					ViewGroup.LayoutParams param = giftLayout.getLayoutParams();
					// Each cell is a quarter of the screen width, so four gifts fit in one row.
					param.width = MobileConfig.getMobileConfig(getActivity())
							.getWidth() / 4;

					giftLayout.setLayoutParams(param);

					helper.setImageUrl(R.id.gift_img, item.getPic());
					helper.setText(
							R.id.gift_diamond_tv,
							Utils.trans(R.string.chat_gift_diamond_str,
									item.getDiamond()));
					helper.setHtmlText(R.id.gift_charm_tv,
							Utils.trans(R.string.gift_cham_str,
									item.getCharm()));
					helper.setText(R.id.gift_name_tv, item.getName());
					// Only the row at currPos gets the selected background; with -1, no row
					// matches.
					if (helper.getPosition() == currPos) {
						helper.setBackgroundRes(R.id.gift_img,
								R.drawable.bg_gift_selected);
					} else {
						helper.setBackgroundRes(R.id.gift_img,
								R.drawable.bg_gift);
					}

				}
			};
			giftGrd.setAdapter(mAdapter);
		} else {
			// Replaces the adapter's data with the freshly loaded list.
			mAdapter.replaceAll(giftEntities);
			giftGrd.setVisibility(View.VISIBLE);
		}

	}
}
