/*
 * Handles each message the websocket layer delivers, branching on its type to update the local
 * chat, read-state and date tables, send in-app broadcasts, post system notifications or show
 * modal dialogs. onMsgReceived is the single entry point. Private chat goes through dealPrivChat,
 * which stores the conversation row and the message, may fetch the sender's profile through
 * loadFriendUserInfo, and then either broadcasts to the open chat screen or calls
 * startNotification. isNotification, syncMsgSize and count are shared across calls and control
 * batch sync and UI refresh. notifyContext is used by broadcasts, notifications and the socket
 * manager, and several paths call it without a null check, so setNotifyContext must be called
 * before messages arrive.
 */
package com.welvivel.citylove;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.GroupBaseEntity;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.home.CityLoveHomeActivity;
import com.welvivel.citylove.home.MainActivity;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.msg.ChatMsgActivity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.entity.DatesSocketEntity;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.OnMsgReceiveListener;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;
import com.welvivel.citylove.msg.socket.entity.SocketKickoutEntity;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.msg.socket.entity.SocketReadEntity;
import com.welvivel.citylove.msg.socket.entity.SocketSyncTimeEntity;
import com.welvivel.citylove.ondate.dbhelper.DatesManager;
import com.welvivel.citylove.ondate.square.OndatingDetailActivity;
import com.welvivel.citylove.userinfo.entity.UserSpaceAllEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

/**
 * 
 * @Description: websocket收到数据后处理
 *
 */
public class DealSocketMsg implements OnMsgReceiveListener{
	/**
	 * The persisted counter "msg_notice_count_key" is compared with <=, so sound and vibration are
	 * added while it is 0 through 5. That gives six audible notifications, after which
	 * notifications stay silent because nothing here lowers the counter.
	 */
	private static final int NOTICE_COUNT = 5;//Notification消息提醒数量
	/**
	 * When false, dealPrivChat and loadFriendUserInfo skip the system notification and the
	 * fragment_ui broadcast. The screens are then refreshed once by the refresh_ui broadcast sent
	 * when a sync batch completes.
	 */
	private boolean isNotification = true;//后台同步消息是通知，不需要刷新ui
	/**
	 * Used to send broadcasts, build notifications and pending intents, and obtain the
	 * SocketManager. The broadcast and chat-message paths check it for null; the notification,
	 * batch-end and dialog paths do not.
	 */
	private Context notifyContext;
	/**
	 * Expected number of messages in the current sync batch. Any value of 0 or less stops count
	 * from growing, and -1 keeps the batch check from ever matching.
	 */
	private int syncMsgSize = -1;
	/**
	 * Messages counted so far in the current batch. It is reset to 0 only when it equals
	 * syncMsgSize.
	 */
	private int count;
	
	
	/**
	 * count is not reset here, so a batch already under way keeps its progress. The batch ends
	 * only when count becomes exactly equal to the new syncMsgSize.
	 */
	public void setNotification(boolean isNotification, int syncMsgSize) {
		this.isNotification = isNotification;
		this.syncMsgSize = syncMsgSize;
	}
	
	/**
	 * Must be set before startSocket and before any message arrives, because later calls use this
	 * context directly.
	 */
	public void setNotifyContext(Context notifyContext) {
		this.notifyContext = notifyContext;
	}
	
	/**
	 * Called by the socket layer for every message. The casts in the type branches rely on the
	 * socket layer handing over the matching entity subclass for each type, while the group branch
	 * reparses the raw content string instead.
	 */
	@Override
	public void onMsgReceived(BaseSocketEntity entity,String content) {
		// While syncMsgSize is positive, every incoming message advances count, whatever its type.
		// The batch check after the switch runs for every message. With the default of -1, count
		// stays 0 and the batch check never matches.
		if(syncMsgSize>0){
			count=count+1;
		}
		switch (entity.getType()) {
			// Marks the socket as both connected and logged in, using shared flags that other
			// parts of the app read.
			case login:// 登录
				Utils.isSocketConnected = true;
				Utils.isSocketLogin = true;
				Trace.d("登录 content:"+ content);
				break;
			case quit:// 退出
				Trace.d("退出  content:"+ content);
				break;
			case enter:// 进入
				Trace.d("进入  content:"+ content);
				break;
			case out:// 退出
				Trace.d("退出  content:"+ content);
				break;
			// The flag is set before the dialog is attempted, so it stays set even when no live
			// activity exists and no dialog appears.
			case reconn:// 重连
				Utils.isAgainLogin = true;
				showAgainLoginDialog();
				Trace.d("多点登录  content:"+ content);
				break;
			case priv:// 对方的message以及聊天列表
				Trace.d("priv content:" + content);
				dealPrivChat(entity);
				break;
			case group:// 房间聊天
				Trace.d("房间" + " content:" + content);
				// Group messages are parsed from the raw JSON content. Unparseable messages and
				// those without msg_type are ignored.
				GroupBaseEntity groupBaseEntity = JsonParser.deserializeByJson(content, GroupBaseEntity.class);
				if(groupBaseEntity!=null && groupBaseEntity.getMsg_type()!= null){
					ChatRoomManager.getInstance().dealGroupData(groupBaseEntity,content);
				}
				break;
			case read: // recv :发送信息用户所属的id
				Trace.d("read content:" + content);
				// The conversation id is built from recv and uid through Utils.getChatMid, the
				// same way dealPrivChat builds it. This lets the read receipt locate the
				// conversation row and the message rows that private chat stored.
				SocketReadEntity socketReadEntity = (SocketReadEntity) entity;
				String chatId = Utils.getChatMid(socketReadEntity.getRecv() + "", socketReadEntity.getUid() + "");
			    DBChatLstManager.getInstance().updateReadState(chatId, CityLoveApplication.getUserInfo().getUid());
			    DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance().getCacheEntity(chatId,CityLoveApplication.getUserInfo().getUid());
			    // A cached row exists only for known conversations. Its copy is marked delivered
			    // (sendState 2) and read (is_read 1) so the list fragment can redraw that row from
			    // the broadcast extra alone.
			    if(chatRoomEntity!=null){
			    	chatRoomEntity.setMid(chatId);
			    	chatRoomEntity.setSendState(2);
			    	chatRoomEntity.setIs_read(1);
			    	chatRoomEntity.setSendUid(socketReadEntity.getRecv());
			    	Trace.d("用户 已经读取了 sendstate  sdfsf send succ");
			    	Intent intent = new Intent("com.welvivel.citylove.update.read_state_fragment");
					intent.putExtra("RECEIVER_UPDATE_READ_ENTITY", chatRoomEntity);
					if(notifyContext!=null){
						intent.setPackage(notifyContext.getPackageName());
						notifyContext.sendBroadcast(intent);
					}
			    }
			    // Message detail rows are updated even when no list row was found, and then a
			    // package-less broadcast asks the chat screen to reload read state.
			    MsgDetailDBManager.getInstance().updatePartReadState(chatId);
			    if(notifyContext!=null){
			    	notifyContext.sendBroadcast(new Intent("com.welvivel.citylove.update.read_state"));
			    }
				break;
			case visit: // recv:访谁 uid：访客
				// The static flag records the new visitor, so a screen created after this
				// broadcast can still show it.
				Utils.isShowNewVistor = true;
				if(notifyContext!=null){
					notifyContext.sendBroadcast(new Intent("com.welvivel.citylove.new.vistor"));
				}
				break;
			case kickout:
				// The kickout text comes from the server and is shown as the dialog message.
				SocketKickoutEntity socketKickoutEntity = (SocketKickoutEntity) entity;
				showKickoutDialog(socketKickoutEntity.getMsg());
				break;
			case emailauth:
				if(notifyContext!=null){
					notifyContext.sendBroadcast(new Intent("com.welvivel.citylove.update.email.state"));
				}
				break;
			case vip: // recv：被操作的人，uid：操作者的uid,username：操作者的用户名
				//收到vip消息，通知界面用户可能是vip，需要变更界面显示内容
				Utils.isShowVIP = true;
				if(notifyContext!=null){
					notifyContext.sendBroadcast(new Intent("has_vip_change_reciver"));
				}
				break;
			case credit: // recv：被操作的人，uid：操作者的uid,username：操作者的用户名
				// Same pattern as vip: a static flag for later screens plus an immediate
				// broadcast.
				Utils.isShowCredit = true;
				if(notifyContext!=null){
					notifyContext.sendBroadcast(new Intent("has_credit_change_reciver"));
				}
				break;
			case updateprofile: // 更新资料
				Trace.d("update profile");
				// Fetches the user's own profile again and copies it into the shared login entity.
				updateMyInfo();
				break;
			case dates:// 约会
				DatesSocketEntity datesSocketEntity = (DatesSocketEntity)entity;
				Trace.d("dates msg dates id:"+datesSocketEntity.getId());
				// plus is added to the stored join count and clamped at zero. For example, stored
				// 2 with plus -3 gives -1, which is stored as 0. When no row exists yet, a
				// negative plus is stored as 0.
				if(DatesManager.getInstance().checkIsDates(datesSocketEntity.getId(), datesSocketEntity.getRecv())){
					int joinNum = DatesManager.getInstance().getDatesJoinNum(datesSocketEntity.getId(), datesSocketEntity.getRecv()) +(datesSocketEntity.getPlus());
					if(joinNum<0){
						joinNum = 0;
					}
					DatesManager.getInstance().updateDatesNum(datesSocketEntity.getId(), datesSocketEntity.getRecv(),joinNum);
				}else{
					DatesManager.getInstance().insertDatesNumToDb(datesSocketEntity.getId(), datesSocketEntity.getRecv(), datesSocketEntity.getPlus()>0?datesSocketEntity.getPlus():0);
				}
				
				// The int recv is turned into a string to compare with the string uid, so recv 123
				// matches uid "123". Only the date's owner is notified, and only for sign-ups
				// (plus > 0).
				if(CityLoveApplication.getUserInfo().getUid().equals(datesSocketEntity.getRecv()+"")){
					if(datesSocketEntity.getPlus()>0){//接收到报名消息，并且不是取消报名
						Trace.d("开启通知");
						startDatesNotification(datesSocketEntity.getId(),datesSocketEntity.getNickname());
					}
				}
				break;
			case broadcast://全站广播
				Trace.d("broadcast");
				// Uses the application context rather than notifyContext, so this broadcast is
				// sent even when setNotifyContext was never called.
				SocketBroadcaseEntity noticeEnity = (SocketBroadcaseEntity)entity;
				Intent intent = new Intent("com.welvivel.citylove.system.notice");
		        intent.putExtra("RECEIVER_NOTICE_ENTITY_KEY", noticeEnity);
		        intent.setPackage(CityLoveApplication.mContext.getPackageName());
		        CityLoveApplication.mContext.sendBroadcast(intent);
				break;
			default:
				break;
		}
		// This closes a batch of synced messages. For example, after
		// setNotification(false, 3), the third counted message, whatever its type, resets count
		// to 0, reports the stored server time back over the socket and asks the UI to refresh.
		// If syncMsgSize is 0, count never grows, so 0 == 0 and every message triggers this.
		if(count == syncMsgSize){
			// The logged time is the same stored server time that sendSyncTime is about to report.
			Trace.d("同步到 count:"+syncMsgSize + " 同步时间："+DBChatLstManager.getInstance().getChatServerTime(Integer.parseInt(CityLoveApplication.getUserInfo().getUid())) );
			count = 0;
			sendSyncTime();
			Intent intent = new Intent("com.welvivel.citylove.refresh_ui");
			notifyContext.sendBroadcast(intent);
		}else{
			Trace.d("count:"+count+" syncMsgSize:"+syncMsgSize);
		}
	}
	
	/**
	 * The request's failure callback is empty, so a failed fetch leaves the cached profile
	 * unchanged. On success with stat 200 and a userinfo, fields are copied into the shared
	 * LoginUserEntity. Sex is parsed only when non-blank, and face is replaced only when non-null,
	 * so a missing value keeps the old one.
	 */
	private void updateMyInfo(){
		 RequestInformation request = new RequestInformation("http://api.example/"
			          + CityLoveApplication.getUserInfo().getUid(), "GET");
		 request.setCallback(new JsonCallback<UserSpaceAllEntity>() {

			@Override
			public void onFailure(AppException e) {
			}

			@Override
			public void onCallback(UserSpaceAllEntity callback) {
				if (callback != null && callback.getStat() == 200
						&& callback.getUserinfo() != null) {
					UserSpaceAllEntity userSpaceAllEntity = callback;
					LoginUserEntity loginUserEntity = CityLoveApplication
							.getUserInfo();
					loginUserEntity.setHeight(userSpaceAllEntity.getUserinfo()
							.getHeight());
					loginUserEntity.setSignal(userSpaceAllEntity.getUserinfo()
							.getSign());
					if (userSpaceAllEntity.getUserinfo().getSex() != null
							&& userSpaceAllEntity.getUserinfo().getSex().trim()
									.length() > 0) {
						loginUserEntity.setSex(Integer
								.parseInt(userSpaceAllEntity.getUserinfo()
										.getSex()));
					}
					loginUserEntity.setNickname(userSpaceAllEntity.getUserinfo().getNickname());
					loginUserEntity.setAge(userSpaceAllEntity.getUserinfo().getAge()+"");
					loginUserEntity.setVip(userSpaceAllEntity.getUserinfo().getVip());
					loginUserEntity.setCredit(userSpaceAllEntity.getUserinfo().getCredit());
					if(userSpaceAllEntity.getUserinfo().getFace()!=null){
						loginUserEntity.setFace(userSpaceAllEntity.getUserinfo().getFace());
					}
					CityLoveApplication.getUserInfo().setPercent(userSpaceAllEntity.getPercent());
				}
			}
		}.setReturnType(UserSpaceAllEntity.class));
		 request.execute();
	}
	
	/**
	 * Reads the server time stored for the current user's conversations and sends it back as a
	 * synctime message, so the server knows how far this client has synced. The string uid is
	 * parsed as an int both for the lookup and for the payload.
	 */
	private void sendSyncTime(){
		SocketSyncTimeEntity syncTimeEntity = new SocketSyncTimeEntity();
		syncTimeEntity.setTime(DBChatLstManager.getInstance().getChatServerTime(Integer.parseInt(CityLoveApplication.getUserInfo().getUid())));
		syncTimeEntity.setUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
		syncTimeEntity.setType(EnumMsgType.synctime);
		SocketManager.getInstance(notifyContext).sendMsg(JsonParser.serializeToJson(syncTimeEntity));
	}
	

	/**
	 * Builds and posts the notification for an incoming private message. It is called from
	 * dealPrivChat only when the conversation is not open, the receive preference is on, and
	 * isNotification is true.
	 */
	@SuppressWarnings("deprecation")
	private void startNotification(DBChatLstEntity lstEntity,String mid) {
		Trace.d("socket isapponforeground:" + Utils.isAppOnForeground(notifyContext) + " activity:");
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotifMan = (NotificationManager)notifyContext.getSystemService(ns);
	    Intent intentN;
	    // When no activity is current, the home activity is opened with the mid under
	    // INTENT_CHAT_MID_KEY. Otherwise the chat screen is opened directly, with the same mid
	    // under INTENT_MSG_ID_KEY.
	    if(ActivityStackManager.getInstance().getCurrentActivity() == null){
	    	intentN = new Intent(notifyContext, CityLoveHomeActivity.class);
	    	intentN.putExtra("INTENT_CHAT_MID_KEY", mid);
	    	intentN.putExtra("INTENT_FRIEND_USERINFO_KEY", lstEntity);
	    }else{
	    	intentN = new Intent(notifyContext,ChatMsgActivity.class);
			intentN.putExtra("INTENT_MSG_ID_KEY", mid);
			intentN.putExtra("INTENT_FRIEND_USERINFO_KEY", lstEntity);
	    }
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity,
	    // and its extras are replaced by the latest message. Chat and date notifications both
	    // target CityLoveHomeActivity when no activity is current, but date notifications use
	    // their own request code, so they do not share that PendingIntent.
	    PendingIntent intent = PendingIntent.getActivity(notifyContext,0,
	            intentN,PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// The shared counter is read, compared and then saved plus one only inside this branch.
		// For example, 5 passes and is saved as 6; at 6 the branch is skipped, so the counter
		// stays 6 and later notifications get lights but no sound or vibration.
		if(SharedPreferenceTool.getInstance().getInt("msg_notice_count_key", 0)<=NOTICE_COUNT){
			SharedPreferenceTool.getInstance().saveInt("msg_notice_count_key", SharedPreferenceTool.getInstance().getInt("msg_notice_count_key", 0)+1);
			if(SharedPreferenceTool.getInstance().getBoolean("VIBRATE_NOTIFY_KEY",true)){
				notification.defaults |= Notification.DEFAULT_VIBRATE; 
			}
			if(SharedPreferenceTool.getInstance().getBoolean("VOICE_NOTIFY_KEY", true)){
				notification.sound = Uri.parse("android.resource://" + MobileConfig.getMobileConfig(notifyContext).getPackageName() + "/2131034116");
			}
		}
		// Messages whose sendUid is 10000 use a custom RemoteViews layout showing the app name and
		// the raw message text. All other senders use the standard layout with emoticon-converted
		// text.
		if("10000".equals(String.valueOf(lstEntity.getSendUid()))) {//10000 官方号
			notification.icon = R.drawable.app_icon;
			notification.when = System.currentTimeMillis();
			
			RemoteViews contentView = new RemoteViews(notifyContext.getPackageName(),
					R.layout.city_love_nofication);
			contentView.setImageViewResource(R.id.notificationIcon, R.drawable.app_icon);
			contentView.setTextViewText(R.id.systemTitleTv, Utils.trans(R.string.app_name));
			contentView.setTextViewText(R.id.systemContentNotifiTv, lstEntity.getMsg());
			notification.contentView = contentView;
			notification.contentIntent = intent;
		}else{
			notification.icon = R.drawable.app_icon;
			notification.when = System.currentTimeMillis();
			notification.tickerText = EmoticonManager.getInstance(notifyContext).convertMsg(lstEntity.getNickname() + "发来消息：" + lstEntity.getMsg());
			// The title depends on the unread total across all the user's conversations. For
			// example, with a total of 3 it becomes the app name followed by "(3条新消息)"; with a
			// total of 1 or less it is the sender's nickname.
			notification.setLatestEventInfo(notifyContext,
					DBChatLstManager.getInstance().getChatRoomAllMsgTotal(CityLoveApplication.getUserInfo().getUid())>1?(Utils.trans(R.string.app_name)+"("+DBChatLstManager.getInstance().getChatRoomAllMsgTotal(CityLoveApplication.getUserInfo().getUid())+"条新消息)"):lstEntity.getNickname(),
					EmoticonManager.getInstance(notifyContext).convertMsg(lstEntity.getNickname() + "发来消息：" + lstEntity.getMsg()), intent);
		}
		// The fixed id 100 makes each new chat notification replace the previous one instead of
		// stacking.
		mNotifMan.notify(100, notification);
	}
	
	@SuppressWarnings("deprecation")
	private void startDatesNotification(int dateId,String nickName) {
		Trace.d("socket isapponforeground:" + Utils.isAppOnForeground(notifyContext) + " activity:");
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotifMan = (NotificationManager)notifyContext.getSystemService(ns);
	    
	    Intent intentN;
	    if(ActivityStackManager.getInstance().getCurrentActivity() == null){
	    	intentN = new Intent(notifyContext, CityLoveHomeActivity.class);
	    	intentN.putExtra("INTENT_DATE_ID_KEY", dateId);
	    }else{
	    	intentN = new Intent(notifyContext,OndatingDetailActivity.class);
			intentN.putExtra("INTENT_ONDETAIL_ID_KEY", dateId);
	    }
	    PendingIntent intent = PendingIntent.getActivity(notifyContext,102,
	            intentN,PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if(SharedPreferenceTool.getInstance().getInt("msg_notice_count_key", 0)<=NOTICE_COUNT){
			SharedPreferenceTool.getInstance().saveInt("msg_notice_count_key", SharedPreferenceTool.getInstance().getInt("msg_notice_count_key", 0)+1);
			if(SharedPreferenceTool.getInstance().getBoolean("VIBRATE_NOTIFY_KEY",true)){
				notification.defaults |= Notification.DEFAULT_VIBRATE; 
			}
			if(SharedPreferenceTool.getInstance().getBoolean("VOICE_NOTIFY_KEY", true)){
				notification.sound = Uri.parse("android.resource://" + MobileConfig.getMobileConfig(notifyContext).getPackageName() + "/2131034116");
			}
		}
		
		notification.icon = R.drawable.app_icon;
		notification.when = System.currentTimeMillis();
		notification.tickerText = EmoticonManager.getInstance(notifyContext).convertMsg(nickName + "报名了您发布的约会");
		notification.setLatestEventInfo(notifyContext, Utils.trans(R.string.app_name),nickName + "报名了您发布的约会", intent);
		mNotifMan.notify(102, notification);
	}
	
	/**
	 * Opens the socket only for a logged-in user when isExitLogin is false. The whole user entity
	 * is serialized as the login payload, sport is parsed to an int port, and this object is
	 * registered as the listener that receives every message.
	 */
	public void startSocket(){
		LoginUserEntity loginUserEntity = CityLoveApplication.getUserInfo();
		if(loginUserEntity!=null && !Utils.isExitLogin){
			final String loginValidate = JsonParser.serializeToJson(loginUserEntity);
			Trace.d("start socket login");
			SocketManager.getInstance(notifyContext).startSocket(this,loginUserEntity.getSip(), Integer.parseInt(loginUserEntity.getSport()), loginValidate);
		}
	}
	
	/**
	 * The dialog is shown only when a current activity exists and is not finishing; otherwise the
	 * kickout has no visible effect. The dialog is not cancellable and has a single OK button.
	 */
	private void showKickoutDialog(String msg) {
		if(ActivityStackManager.getInstance().getCurrentActivity() != null && !ActivityStackManager.getInstance().getCurrentActivity().isFinishing()){
			CustomDialog customDialog = new CustomDialog(ActivityStackManager.getInstance().getCurrentActivity(), new CustomDialogListener() {
				
				@Override
				public void onDialogClosed(int closeType) {
					switch (closeType) {
					case CustomDialogListener.BUTTON_POSITIVE:
						CityLoveApplication.removeAllCookie();
						SharedPreferenceTool.getInstance().saveString("phone.app100646015.twsapp.com", "");
						Intent intent = new Intent(notifyContext,MainActivity.class);
						// The restart alarm is scheduled for the current time before the activity
						// stack is exited, so MainActivity is launched again after the app's
						// activities close.
						PendingIntent restartIntent = PendingIntent.getActivity(notifyContext, 0, intent,Intent.FLAG_ACTIVITY_NEW_TASK);
						AlarmManager mgr = (AlarmManager)notifyContext.getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent); // 重启应用
						ActivityStackManager.getInstance().exitActivity();
						break;
					default:
						break;
					}
				}
			});
			customDialog.setCustomMessage(msg);
			customDialog.setCancelable(false);
			customDialog.setType(1);//只弹出ok
			customDialog.show();
		}
	}
	
	/**
	 * 再次登录提示框
	 */
	private void showAgainLoginDialog() {
		// Shown for the reconn message, under the same live-activity condition as the kickout
		// dialog. Pressing OK clears the stored session, leaves any chat room, sets isExitLogin,
		// shuts the socket down and opens the login screen.
		if(ActivityStackManager.getInstance().getCurrentActivity() != null && !ActivityStackManager.getInstance().getCurrentActivity().isFinishing()){
			CustomDialog customDialog = new CustomDialog(ActivityStackManager.getInstance().getCurrentActivity(), new CustomDialogListener() {
				
				@Override
				public void onDialogClosed(int closeType) {
					switch (closeType) {
					case CustomDialogListener.BUTTON_POSITIVE:
						CityLoveApplication.removeAllCookie();
						SharedPreferenceTool.getInstance().saveString("phone.app100646015.twsapp.com", "");
						// A non-zero room gid or a visible player control means the user is in a
						// room. The room is closed and its resources released before the socket
						// shuts down.
						if(ChatRoomManager.getInstance().getCurrRoomGid()!=0 || ChatRoomManager.getInstance().isPlayerCtrlShow()){//说明在房间里
							ChatRoomManager.getInstance().setChangeRoom(true);
							ChatRoomManager.getInstance().onCloseWindowCtrlAndExitRoom();
							ChatRoomManager.getInstance().releaseRes();
						}
						// Once this is true, startSocket does nothing until the flag is cleared
						// again.
						Utils.isExitLogin = true;
						SocketManager.getInstance(CityLoveApplication.mContext).shutdown();
						ActivityStackManager.getInstance().getCurrentActivity().startActivity(new Intent(ActivityStackManager.getInstance().getCurrentActivity(), LoginActivity.class));
						break;
					default:
						break;
					}
				}
			});
			customDialog.setCustomMessage("您帐号在其它地方登录");
			customDialog.setCancelable(false);
			customDialog.setType(1);//只弹出ok
			customDialog.show();
		}
	}

	
	/**
	 * Completes a conversation row that dealPrivChat created from socket data alone. The friend
	 * uid is derived from the mid, falling back to 0 when Utils.getFriendUid returns null. On
	 * success the profile fields are copied into the same entity, written to the list table again
	 * and, when isNotification is true, broadcast to the list fragment. Failures are ignored,
	 * which leaves the row with only the socket's nickname.
	 */
	private void loadFriendUserInfo(final DBChatLstEntity entity){
		RequestInformation requestInfo = new RequestInformation(UrlHelper.getUserInfo((Utils.getFriendUid(entity.getMid())==null?0:Integer.parseInt(Utils.getFriendUid(entity.getMid())))), "GET");
		requestInfo.setCallback(new JsonCallback<UserSpaceAllEntity>() {
			@Override
			public void onFailure(AppException e) {
			}
			@Override
			public void onCallback(UserSpaceAllEntity callback) {
				if (callback != null && callback.getStat() == 200 && callback.getUserinfo() != null) {
					entity.setAge(callback.getUserinfo().getAge()+"");
					entity.setFace(callback.getUserinfo().getFace());
					entity.setNickname(callback.getUserinfo().getNickname());
					entity.setDistance(callback.getUserinfo().getDistance());
					entity.setSex(callback.getUserinfo().getSex());
					entity.setHeight(callback.getUserinfo().getHeight());
					entity.setGood(callback.getUserinfo().getSign());
					entity.setVip(callback.getUserinfo().getVip()+"");
					entity.setCredit(callback.getUserinfo().getCredit()+"");
					DBChatLstManager.getInstance().insertDBLstEntity(entity);
					if(isNotification){
						Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
						intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", entity);
						intent.setPackage(notifyContext.getPackageName());
						notifyContext.sendBroadcast(intent);
					}
				}
			}
		}.setReturnType(UserSpaceAllEntity.class));
		requestInfo.execute();
	}
	

	/**
	 * A non-null lid marks the server's confirmation of a message this user sent. Without lid the
	 * message is an incoming one and is dropped unless the current user is its sender or receiver.
	 */
	private void dealPrivChat(BaseSocketEntity entity) {
		if (CityLoveApplication.getUserInfo() != null
				&& CityLoveApplication.getUserInfo().getUid() != null
				&& entity != null) {
			SocketPrivEntity socketPrivEntity = (SocketPrivEntity) entity;
			final int mySlefUid = Integer.parseInt(CityLoveApplication
					.getUserInfo().getUid());
			DBChatMsgEntity chatMsgEntity = new DBChatMsgEntity();
			if (socketPrivEntity.getLid() != null) {
				// 发送成功后来的消息
				socketPrivEntity.setUid(Integer.parseInt(CityLoveApplication
						.getUserInfo().getUid()));
			} else {
				if (mySlefUid == socketPrivEntity.getRecv()
						|| mySlefUid == socketPrivEntity.getUid()) {
					// 属于当前用户的消息
				} else {
					Trace.d("不是属于当前用户的消息");
					return;
				}
			}

			final String mid = Utils.getChatMid(socketPrivEntity.getRecv()
					+ "", socketPrivEntity.getUid() + "");
			Trace.d("msg mid:" + mid);
			if (socketPrivEntity.getLid() == null) {
				// 对方过来的消息
				if (mySlefUid == socketPrivEntity.getUid()) {
					Trace.d("消息重复了");
				} else {
					// Messages already stored under this id and mid are skipped entirely: no list
					// update, no broadcast and no notification.
					if (!MsgDetailDBManager.getInstance().checkIsChatMsg(
							socketPrivEntity.getId(), mid)) {// 如果聊天记录存在，则不存入，已经读取过了
						DBChatLstEntity dbLstEntity = DBChatLstManager
								.getInstance().getCacheEntity(mid,
										mySlefUid + "");
						String msg = JsonParser.serializeToJson(socketPrivEntity
								.getData());
						if (dbLstEntity != null) {
							Trace.d("已有列表聊天记录：");
							dbLstEntity.setMid(mid);
							dbLstEntity.setOwnerUid(mySlefUid);
							dbLstEntity
									.setMsgType(socketPrivEntity.getMsg_type());
							// The unread count is the stored total plus one. For example, a stored
							// total of 2 becomes 3.
							dbLstEntity
									.setNewMsgTotal(DBChatLstManager
											.getInstance().getChatRoomNewMsgTotal(
													mid, mySlefUid) + 1);
							dbLstEntity
									.setSendState(2);
							dbLstEntity
									.setMsg(Utils.getShowConversationMsg(
											socketPrivEntity.getMsg_type(),
											socketPrivEntity.getData(),socketPrivEntity.getUid() != mySlefUid));
							dbLstEntity.setSendUid(socketPrivEntity.getUid());
							dbLstEntity.setLstTime(socketPrivEntity.getTime());
							dbLstEntity.setSyncNetTime(socketPrivEntity.getTime());
						} else {
							Trace.d("没有列表聊天记录：");
							dbLstEntity = new DBChatLstEntity();
							dbLstEntity.setMid(mid);
							dbLstEntity.setNewMsgTotal(1);
							dbLstEntity
									.setNickname(socketPrivEntity.getNickname());
							dbLstEntity
									.setMsgType(socketPrivEntity.getMsg_type());
							dbLstEntity.setOwnerUid(mySlefUid);
							dbLstEntity
									.setSendState(2);
							dbLstEntity
									.setMsg(Utils.getShowConversationMsg(
											socketPrivEntity.getMsg_type(),
											socketPrivEntity.getData(),socketPrivEntity.getUid() != mySlefUid));//对面发过来的，则需要判断自己的业务
							dbLstEntity.setSendUid(socketPrivEntity.getUid());
							dbLstEntity.setLstTime(socketPrivEntity.getTime());
							dbLstEntity.setSyncNetTime(socketPrivEntity.getTime());
							// A new conversation has only the socket nickname, so the full profile
							// is requested asynchronously. Its callback writes the row a second
							// time.
							loadFriendUserInfo(dbLstEntity);
						}
						// The list row is saved before the open-chat check, so the notification
						// path reads totals that already include this conversation's row.
						DBChatLstManager.getInstance().insertDBLstEntity(dbLstEntity);
						chatMsgEntity.setLid(socketPrivEntity.getId());
						chatMsgEntity.setType(socketPrivEntity.getMsg_type());
						chatMsgEntity.setSend_uid(socketPrivEntity.getUid() + "");
						chatMsgEntity.setAdd_time(socketPrivEntity.getTime());
						chatMsgEntity.setSendState(2);
						chatMsgEntity.setMsg(msg);
						Trace.d("currMid:" + CityLoveApplication.currChatMid
								+ " mid:" + mid);
						// When this conversation is on screen, the message is broadcast to it, and
						// the unread total is set to 0 on the entity and in the table instead of
						// raising a notification.
						if (CityLoveApplication.currChatMid != null
								&& CityLoveApplication.currChatMid.equals(mid)) {// 用户正在与对方聊天
							Trace.d("别人发过来");
							Intent intent = new Intent(
									"com.welvivel.citylove.update.chatmsg");
							intent.putExtra("chat_entity", chatMsgEntity);
							if (notifyContext != null) {
								intent.setPackage(notifyContext.getPackageName());
								notifyContext.sendBroadcast(intent);
							}
							dbLstEntity.setNewMsgTotal(0);
							DBChatLstManager.getInstance().updateNewMsgTotal(
									mid, mySlefUid);
						} else {
							// The receive-notification preference defaults to true when it was
							// never saved.
							if (SharedPreferenceTool.getInstance().getBoolean(
									"RECIVER_MSG_NOTICE_KEY",
									true) && isNotification) {// 不支持通知则不通知
								startNotification(dbLstEntity, mid);
							}
						}
						// The message row is stored on both branches, after the chat screen has
						// already received it through the broadcast.
						MsgDetailDBManager.getInstance().insertChatMsgToDb(
								chatMsgEntity, mid);
						if (isNotification) {
							Trace.d("通知 newmsgTotal："+dbLstEntity.getNewMsgTotal());
							Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
							intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", dbLstEntity);
							if (notifyContext != null) {
								intent.setPackage(notifyContext.getPackageName());
								notifyContext.sendBroadcast(intent);
							}
						}
						if (notifyContext != null) {
							notifyContext.sendBroadcast(new Intent(
									"com.welvivel.citylove.update.chatmsg.total.msg"));
						}
					}
				}

			} else {
				// 发送成功后来的消息
				// 自己发送过去的消息，接口返回
				Trace.d("自己发送消息成功 mid:" + mid);
				// The lid and server time are set before updating the send state, and then the
				// entity is reloaded from the table so the broadcast carries the full stored
				// message.
				chatMsgEntity.setLid(socketPrivEntity.getLid());
				chatMsgEntity.setAdd_time(socketPrivEntity.getTime());
				MsgDetailDBManager.getInstance().updateSendState(
						chatMsgEntity.getLid(), mid);
				chatMsgEntity = MsgDetailDBManager.getInstance()
						.getCurrChatEntity(socketPrivEntity.getLid(), mid);
				DBChatLstManager.getInstance().updateSendingChangeSuccState(
						mid, CityLoveApplication.getUserInfo().getUid());
				// Marks conversation data as needing a fresh network request; other code reads
				// this flag.
				CityLoveApplication.isRequestConverationNetData = true;
				Intent intent = new Intent(
						"com.welvivel.citylove.update.chatmsg");
				intent.putExtra("chat_entity", chatMsgEntity);
				if (notifyContext != null) {
					intent.setPackage(notifyContext.getPackageName());
					notifyContext.sendBroadcast(intent);
				}
				
				// Stores this message's server time as the conversation's sync time, which
				// sendSyncTime later reports to the server.
				DBChatLstManager.getInstance().updateChatServerTime((socketPrivEntity.getTime())+"", mid, CityLoveApplication.getUserInfo().getUid());
				DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,CityLoveApplication.getUserInfo().getUid());
				DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance().getCacheEntity(mid,CityLoveApplication.getUserInfo().getUid());
				if(chatRoomEntity!=null){
					chatRoomEntity.setMid(mid);
					chatRoomEntity.setSendState(2);
					// A confirmed outgoing message is marked delivered but unread, with the user
					// as sender, so the list shows the sent-but-unread state until a read receipt
					// arrives.
					chatRoomEntity.setIs_read(0);
					chatRoomEntity.setSendUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
				}
				Trace.d("用户 发送成功 sendstate  sdfsf send succ but no read");
				Intent intent1 = new Intent("com.welvivel.citylove.update.read_state_fragment");
				intent1.putExtra("RECEIVER_UPDATE_READ_ENTITY", chatRoomEntity);
				if(notifyContext!=null){
					intent1.setPackage(notifyContext.getPackageName());
					notifyContext.sendBroadcast(intent1);
				}
			}
		} else {
			// Nothing is processed when no user, uid or entity is available.
			Trace.d("del priv chat user is null");
		}
	}
}
