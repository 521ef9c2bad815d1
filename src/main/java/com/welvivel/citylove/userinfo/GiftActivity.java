/*
 * Shows a grid of gifts and sends the chosen one to another user, whose uid, nickname and optional
 * chat-list row come in through the Intent. The gift list is fetched with the cached version
 * number and falls back to the JSON cached in SharedPreferences when the request fails or returns
 * no gifts. Tapping a cell sets currPos, which both the grid highlight and the send request read.
 * After a successful send the diamond balance is refreshed from the reply, and the gift is either
 * broadcast to an open chat screen or written into the local chat database.
 */
package com.welvivel.citylove.userinfo;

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
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.userinfo.entity.GiftAllEntity;
import com.welvivel.citylove.userinfo.entity.GiftEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送礼物
 * 
 *
 */
public class GiftActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,AdapterView.OnItemClickListener,View.OnClickListener{
	/**保存数据**/
	private ArrayList<GiftEntity> giftEntities;
	/**grid列表**/
	private GridView giftGrd;
	private EnhancedQuickAdapter<GiftEntity> mAdapter;
	/**
	 * Index into giftEntities of the selected gift; -1 means nothing has been tapped yet.
	 */
	private int currPos=-1;
	/**
	 * True when the screen was opened from a chat, in which case a sent gift is broadcast instead
	 * of being written to the database here.
	 */
	private boolean isNeedUpdateUI = false;
	
	private String uid,username;
	/**我的钻石**/
	private TextView myDiamondTv;
	/**充值**/
	private TextView rechargeTv;
	/**是否是送的礼物**/
	private boolean isSendGift=false;
	/**加载中**/
	private LinearLayout loadingLayout;
	
	/**被赠送者昵称**/
	private TextView recNickNameTv;
	/**获得魅力值**/
	private TextView getExperienceTv;
	/**返还金币数**/
	private TextView returnMoneyTv;
	/**赠送按钮**/
	private TextView sendGiftBtn;
	/**图片**/
	private ImageView giftImg;
	/**赠送显示view**/
	private LinearLayout sendGiftLayout;
	
	public static final String INTENT_OTHER_UID_KEY="INTENT_OTHER_UID_KEY";
	public static final String INTENT_USER_NAME_KEY="INTENT_USER_NAME_KEY";
	public static final String INTENT_IS_CHAT_KEY = "INTENT_IS_CHAT_KEY";
	public static final String INTENT_OTHER_USER_INFO_KEY = "INTENT_OTHER_USER_INFO_KEY";
	/**
	 * Conversation row passed in by the caller; when it is null, insertMyDb writes nothing.
	 */
	private DBChatLstEntity chatRoomEntity;
	
	public static boolean isUpdateChatMsg = false;
	
	@Override
	protected void setContentView() {
		uid = getIntent().getStringExtra(INTENT_OTHER_UID_KEY);
		username = getIntent().getStringExtra(INTENT_USER_NAME_KEY);
		chatRoomEntity = (DBChatLstEntity)getIntent().getSerializableExtra(INTENT_OTHER_USER_INFO_KEY);
		// All extras are read before the layout is inflated, so initializeViews can already put
		// the nickname on screen.
		isNeedUpdateUI = getIntent().getBooleanExtra(INTENT_IS_CHAT_KEY, false);
		setContentView(R.layout.gift_layout);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout),"全部", this,true,false);
		
		loadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
		// Stays visible until loadData's request finishes, whether it succeeds or fails.
		loadingLayout.setVisibility(View.VISIBLE);
		
		giftGrd = (GridView)findViewById(R.id.gift_grd);
		giftGrd.setOnItemClickListener(this);
		
		/**我的钻石**/
		myDiamondTv = (TextView)findViewById(R.id.myDiamondTv);
		updateMyDiamond();
		/**充值**/
		rechargeTv = (TextView)findViewById(R.id.rechargeTv);
		rechargeTv.setOnClickListener(this);
		
		findViewById(R.id.sendGiftLl).setVisibility(View.VISIBLE);
		
		sendGiftLayout = (LinearLayout)findViewById(R.id.sendGiftLayout);
		// Hidden until a gift is tapped, when onItemClick fills it with that gift's picture, charm
		// and coins.
		sendGiftLayout.setVisibility(View.GONE);
		
		recNickNameTv = (TextView)findViewById(R.id.recNickNameTv);
		giftImg = (ImageView)findViewById(R.id.giftImg);
		getExperienceTv = (TextView)findViewById(R.id.getExperienceTv);
		returnMoneyTv = (TextView)findViewById(R.id.returnMoneyTv);
		
		sendGiftBtn = (TextView)findViewById(R.id.sendGiftBtn);
		sendGiftBtn.setOnClickListener(this);
		
		Trace.d("giftactivity username:"+username);
		recNickNameTv.setText(username);
	}

	@Override
	protected void initializeData() {
		loadData();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// A repaint is requested only when the selection moves, so the selected-background rule in
		// setViewData can move its highlight.
		if(currPos!=position)
			mAdapter.notifyDataSetChanged();
		currPos = position;
		isSendGift = true;
		// The chosen entity feeds the preview; requestSendGift reads the same index later.
		GiftEntity giftEntity = giftEntities.get(currPos);
		if(sendGiftLayout!=null){
			if(sendGiftLayout.getVisibility() == View.GONE){
				sendGiftLayout.setVisibility(View.VISIBLE);
			}
			ImageLoaderSync.getInstance().displayImage(giftEntity.getPic(), giftImg);
			getExperienceTv.setText("+"+giftEntity.getCharm()+"魅力");
			returnMoneyTv.setText("+"+giftEntity.getCoins()+"金币");
		}
	}
	
	/**
	 * 更新我的钻石数量
	 */
	public void updateMyDiamond(){
		if(myDiamondTv!=null){
			// Reads the balance from the global user info, which requestSendGift updates after a
			// successful send, so this always shows the last value the server reported.
			myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo().getDiamond()));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendGiftBtn:
			requestSendGift();
			break;
		case R.id.rechargeTv:
			startActivity(new Intent(this,MyMoneyActivity.class));
			break;
		}
	}
	
	/**
	 * Set while a send is in flight and cleared in both callbacks, so repeated taps cannot start a
	 * second request.
	 */
	private boolean isRequestSendGift;
	private void requestSendGift() {
		if (!isRequestSendGift) {
			isRequestSendGift = true;
			RequestInformation request = new RequestInformation(
					UrlHelper.getSendGiftUrl(uid,giftEntities.get(currPos).getId()),"GET");
			request.setCallback(new StringCallback() {
				@Override
				public void onFailure(AppException e) {
					isRequestSendGift = false;
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
				@Override
				public void onCallback(String callback) {
					isRequestSendGift = false;
					try {
						JSONObject jsonObj = new JSONObject(callback);
						if (jsonObj.optInt("stat") == 200) {
							// Sending a gift to your own uid only updates the balance; no chat
							// message is produced.
							if(!uid.equals(CityLoveApplication.getUserInfo().getUid())){
								ChatContentEntity entity = new ChatContentEntity();
								entity.setImg(giftEntities.get(currPos).getPic());
								entity.setDiamond(giftEntities.get(currPos).getDiamond());
								entity.setCharm(giftEntities.get(currPos).getCharm());
								entity.setName(giftEntities.get(currPos).getName());
								if(isNeedUpdateUI){
									Intent intent = new Intent("com.welvivel.citylove_update_send_gift_state");
									intent.putExtra("RECIVER_CHAT_ENTITY",(Serializable)giftEntities.get(currPos));
									// The whole GiftEntity goes in the broadcast, not the
									// ChatContentEntity built above, so the receiver gets the
									// gift's full fields.
									CityLoveApplication.mContext.sendBroadcast(intent);
								}else{
									// 7: 礼物消息类型
									insertMyDb(7,entity, Utils.getChatMid(uid, CityLoveApplication.getUserInfo().getUid()));
								}
							}
							/**更新自己钻石**/
							int diamond = jsonObj.optInt("diamond");
							// When "diamond" is missing, no balance was returned and the shown
							// count keeps its old value.
							if(jsonObj.has("diamond")){
								Trace.d("diamond :"+diamond);
								CityLoveApplication.getUserInfo().setDiamond(diamond);
								updateMyDiamond();
							}else{
								Trace.d("diamond is 0");
							}
							Utils.showCenterMessage(jsonObj.optString("msg"));
						}else if (jsonObj.optInt("stat") == 504) { // 504钻石不足
							isSendGift = false;
							// With isSendGift false, the prompt offers to buy diamonds, and its
							// positive button opens MyMoneyActivity.
							showSendGiftPrompt();
						}else{
							Utils.showCenterMessage(jsonObj.optString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			request.execute();
		}
	}
	
	private CustomDialog customDialog;
	/**
	 * 显示送礼物提示信息
	 */
	private void showSendGiftPrompt(){
		customDialog = new CustomDialog(this, new CustomDialogListener() {
			@Override
			public void onDialogClosed(int closeType) {
				switch (closeType) {
				case CustomDialogListener.BUTTON_POSITIVE:
					// Positive button either resends with the same currPos or goes to recharge,
					// depending on which prompt text was shown.
					if(isSendGift){
						requestSendGift();
					}else{
						startActivity(new Intent(GiftActivity.this,MyMoneyActivity.class));
					}
					break;
				}
			}
		});
		if(isSendGift){
			customDialog.setTitle("送礼");
			customDialog.setCustomMessage("你确定要送这个礼物吗");
			customDialog.setButtonText("确定","取消");
		}else{
			customDialog.setTitle("钻石不足");
			customDialog.setCustomMessage("抱歉,您的钻石余额不足,是否前往购买钻石?");
			customDialog.setButtonText("购买钻石","取消");
		}
		customDialog.setCancelable(true);
		customDialog.setType(2);
		customDialog.show();
	}
	
	private void insertMyDb(int msgType,ChatContentEntity entity,String mid){
		if(chatRoomEntity!=null){
			// One millisecond timestamp is used as the message's local id and, divided by 1000, as
			// the second-based times; for example 1700000000123 gives lid "1700000000123" and
			// times "1700000000".
			String lid = System.currentTimeMillis()+"";
			chatRoomEntity.setLstTime((Long.parseLong(lid)/1000)+"");
			chatRoomEntity.setSyncNetTime((Long.parseLong(lid)/1000)+"");
			chatRoomEntity.setSendUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			chatRoomEntity.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			chatRoomEntity.setSendState(2);
			chatRoomEntity.setMsg(Utils.getShowConversationMsg(msgType,entity,false));
			chatRoomEntity.setMsgType(msgType);
			/**插入对话**/
			DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);
			/**更新UI**/
			Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
			intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatRoomEntity);
			sendBroadcast(intent);
			
			/**插入对话详情**/
			DBChatMsgEntity chatEntity = new DBChatMsgEntity();
			chatEntity.setAdd_time((Long.parseLong(lid)/1000)+"");
			chatEntity.setMsg(JsonParser.serializeToJson(entity));
			chatEntity.setSendState(2);
			chatEntity.setLid(lid);
			chatEntity.setSend_uid(CityLoveApplication.getUserInfo().getUid());
			chatEntity.setType(msgType);
			// The message body is the ChatContentEntity as JSON, stored under the mid that
			// Utils.getChatMid builds from both uids.
			MsgDetailDBManager.getInstance().insertChatMsgToDb(chatEntity,mid);
		}
	}
	
	private void loadData() {
		int oldGiftVersion = SharedPreferenceTool.getInstance().getInt("GIFT_VERSION",0);// 礼物的版本
		String cacheStr = SharedPreferenceTool.getInstance().getString("GIFT_CONTENT_STR", "");
		// 首次请求传入的版本号为0
		if(cacheStr!=null&&cacheStr.trim().length()<=0){
			oldGiftVersion = 0;
		}
		RequestInformation request = new RequestInformation(
				"http://api.example/gift?version="+oldGiftVersion, "GET");
		request.setCallback(new JsonCallback<GiftAllEntity>() {
			@Override
			public void onCallback(GiftAllEntity callback) {
				loadingLayout.setVisibility(View.GONE);
				if (callback == null) {
					loadCacheData(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					// An empty mall is treated like a failure and the cache is tried, so a reply
					// meaning "no newer version" still shows the cached gifts.
					if(callback.getMall()==null||callback.getMall().size()<=0){
						loadCacheData(callback.getMsg());
					}else{
						// The version and the full reply are saved together, so the next start
						// sends a version that matches the cached content.
						SharedPreferenceTool.getInstance().saveInt("GIFT_VERSION", callback.getVersion());
						SharedPreferenceTool.getInstance().saveString("GIFT_CONTENT_STR", JsonParser.serializeToJson(callback));
						giftEntities = callback.getMall();
						setViewData();
					}
				} else {
					// A reply with another stat shows the error and does not fall back to the
					// cache.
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
	
	/**
	 * 加载缓存数据
	 */
	private void loadCacheData(String msg) {
		String cacheStr = SharedPreferenceTool.getInstance().getString("GIFT_CONTENT_STR", "");
		// The message passed in is shown only when neither the cache nor its mall list has any
		// gifts.
		if (cacheStr.trim().length() > 0) {
			GiftAllEntity allGiftEntity = JsonParser.deserializeByJson(cacheStr,GiftAllEntity.class);
			if (allGiftEntity.getMall()==null||allGiftEntity.getMall().size()<= 0) {
				Utils.showCenterMessage(msg);
			} else {
				giftEntities = allGiftEntity.getMall();
				setViewData();
			}
		} else {
			Utils.showCenterMessage(msg);
		}
	}
	
	private void setViewData(){
		if (mAdapter == null) {
			// The adapter is built once over the current list; later loads go through replaceAll
			// instead of creating a new adapter.
			mAdapter = new EnhancedQuickAdapter<GiftEntity>(this,R.layout.gift_item, giftEntities) {
						@Override
						protected void convert(BaseAdapterHelper helper,GiftEntity item, boolean itemChanged) {
							LinearLayout giftLayout = (LinearLayout)helper.getView(R.id.giftLayout);
							ViewGroup.LayoutParams param = giftLayout.getLayoutParams();
							// Four cells fill the screen width; a 1080-pixel-wide screen gives
							// each cell 270 pixels.
							param.width = MobileConfig.getMobileConfig(GiftActivity.this).getWidth()/4;
							giftLayout.setLayoutParams(param);
							
							helper.setImageUrl(R.id.gift_img, item.getPic());
							helper.setText(R.id.gift_diamond_tv,Utils.trans(R.string.chat_gift_diamond_str, item.getDiamond()));
							helper.setHtmlText(R.id.gift_charm_tv,Utils.trans(R.string.gift_cham_str, item.getCharm()));
							helper.setText(R.id.gift_name_tv, item.getName());
							// The background is set on every bind because grid cells are recycled;
							// without the else branch a reused cell would keep the highlight.
							if (helper.getPosition() == currPos) {
								helper.setBackgroundRes(R.id.gift_img,R.drawable.bg_gift_selected);
							} else {
								helper.setBackgroundRes(R.id.gift_img,R.drawable.bg_gift);
							}
						}
					};
			giftGrd.setAdapter(mAdapter);

		} else {
			mAdapter.replaceAll(giftEntities);
			giftGrd.setVisibility(View.VISIBLE);
		}
	}
	
	/***
	 * 摧毁上下文
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy to detach the layout tree that was inflated from gift_layout.
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
