/*
 * Shows the current user's face next to a selected user's face and score, and lets the user open
 * that user's space, share the result outward, or send it to that user in chat. The dialog must be
 * shown before setOtherUserInfo is called, because the views are only bound in onCreate. Both
 * share buttons reuse a share URL cached on the selected entity. When it is missing,
 * getShareImageUrl fetches it, stores it on the entity and in the share fields, and then goes on
 * to doShare or sendChatMsg. sendChatMsg pushes over the socket only when it is connected and
 * logged in, but it always writes the conversation and message rows to the databases.
 */
package com.welvivel.citylove.find.face.galleryhead;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FaceShareEntity;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.wxapi.ShareEntity;
import com.welvivel.citylove.wxapi.ShareHelper;
import com.welvivel.citylove.wxapi.WXShareOkReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CoupleFaceHeartDialog extends Dialog implements View.OnClickListener {

	/**
	 * Cast from the constructor's Context, so the dialog must be built with an Activity or the
	 * constructor throws ClassCastException.
	 */
	private Activity context;
	private ImageView myFaceImg;
	private ImageView otherFaceImg;
	private TextView faceScoreTv;
	private Button shareToFriendBtn;
	private Button sendToTaBtn;
	private ProgressDialog progressDialog;
	/** 分享弹窗 */
	private ShareHelper shareDialog;
	/**
	 * The share and completion entities from the last successful URL fetch, reused by the share
	 * button once the URL is cached.
	 */
	private ShareEntity shareEntity;
	private ShareEntity completeEntity;
	private DialogDismissListener listener;
	/**
	 * Set by setOtherUserInfo and read by every click path and by the network callback.
	 */
	private FindFaceDetailEntity selectedPhoto;

	public CoupleFaceHeartDialog(Context context, DialogDismissListener listener) {
		super(context, R.style.Theme_dialog_share);
		this.context = (Activity) context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An inflation failure is caught so the caller still hears that the dialog is gone; the
		// view fields then stay null, which setOtherUserInfo checks.
		try {
			setContentView(R.layout.couple_face_result_dialog);
			myFaceImg = (RoundImageView) findViewById(R.id.my_face_image);
			otherFaceImg = (RoundImageView) findViewById(R.id.otherFaceImg);
			otherFaceImg.setOnClickListener(this);
			faceScoreTv = (TextView) findViewById(R.id.faceScoreTv);
			shareToFriendBtn = (Button) findViewById(R.id.shareToFriendBtn);
			sendToTaBtn = (Button) findViewById(R.id.sendToTaBtn);
			shareToFriendBtn.setOnClickListener(this);
			sendToTaBtn.setOnClickListener(this);
			// Forwards every dismissal, whatever its cause, to the caller's listener.
			setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					listener.onDismiss();
				}
			});
		} catch (InflateException e) {
			if (listener != null) {
				listener.onDismiss();
			}
		}

	}

	public void setOtherUserInfo(FindFaceDetailEntity selectedPhoto) {
		this.selectedPhoto = selectedPhoto;
		// A null view means onCreate has not run or its inflation failed, so the dialog closes
		// instead of filling views.
		if (myFaceImg == null) {
			dismiss();
			return;
		}
		ImageLoaderSync.getInstance().displayImage(CityLoveApplication.getUserInfo().getFace(), myFaceImg, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync.getInstance().displayImage(selectedPhoto.getFace(), otherFaceImg, (CityLoveApplication.getGlobalImgOptions()));
		// The score text is shown exactly as the entity holds it, and getShareImageUrl sends the
		// same value to the server.
		faceScoreTv.setText(selectedPhoto.getMemoryScore());
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored, so a double tap does not fire two requests or two chat
		// messages.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.otherFaceImg:
				UserSpaceActivity.startUserSpaceUI(context, selectedPhoto.getUid(),selectedPhoto.getNickname());
				break;
			case R.id.shareToFriendBtn:
				// With a cached URL the share sheet opens at once; otherwise the URL is fetched
				// first and sharing continues in the callback.
				if (null != selectedPhoto.getMemoryShareUrl()) {
					Trace.d("select photo uid：" + selectedPhoto.getUid() + " url:" + selectedPhoto.getMemoryShareUrl());
					doShare(selectedPhoto.getMemoryShareUrl(), selectedPhoto.getMemo(), shareEntity, completeEntity);
				} else
					getShareImageUrl(true);
				break;
			case R.id.sendToTaBtn:
				// Sending to the other user also closes this dialog, either here or after the
				// fetched URL arrives.
				if (null != selectedPhoto.getMemoryShareUrl()) {
					Trace.d("select photo uid：" + selectedPhoto.getUid() + " url:" + selectedPhoto.getMemoryShareUrl());
					sendChatMsg(selectedPhoto.getMemoryShareUrl());
					this.dismiss();
				} else
					getShareImageUrl(false);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the dialog and consumes the key; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Trace.d("onkeydown back");
			dismiss();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * 发送分享图片给对方并存入聊天数据库
	 * 
	 * @param url
	 */
	private void sendChatMsg(String url) {
		// Builds an image message of 280 by 280 that uses the same URL for small and big; with a
		// null url the entity stays empty but is still serialized and stored.
		ChatContentEntity entity = new ChatContentEntity();
		if (null != url) {
			entity.setSmall(url);
			entity.setBig(url);
			entity.setWidth("280");
			entity.setHeight("280");
		}
		String msg = JsonParser.serializeToJson(entity);
		// A single millisecond reading serves as the local id for both the socket packet and the
		// stored message row.
		String msgCurrTime = System.currentTimeMillis() + "";
		String lid = msgCurrTime;
		// Only a connected, logged-in socket gets the push; the rows below are written either way,
		// with sendState 1 when pushed and 0 otherwise.
		if (Utils.isSocketConnected && Utils.isSocketLogin) {
			// 1 socket推送消息的实体类
			SocketPrivEntity privMsgEntity = new SocketPrivEntity();
			privMsgEntity.setLid(lid);
			// Uids are held as strings and parsed here, so a non-numeric uid throws
			// NumberFormatException.
			privMsgEntity.setUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			privMsgEntity.setType(EnumMsgType.priv);
			privMsgEntity.setData(entity);
			privMsgEntity.setRecv(Integer.parseInt(selectedPhoto.getUid()));
			privMsgEntity.setMsg_type(1);
			SocketManager.getInstance(context).sendMsg(JsonParser.serializeToJson(privMsgEntity));
		}

		// 2.1推送的消息存入列表数据库

		DBChatLstEntity chatRoomEntity;
		// Reuses the cached conversation row for this pair when there is one, so fields not
		// overwritten below survive; otherwise it starts a new row.
		if (DBChatLstManager.getInstance().getCacheEntity(Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()), CityLoveApplication.getUserInfo().getUid()) != null) {
			chatRoomEntity = DBChatLstManager.getInstance().getCacheEntity(Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()), CityLoveApplication.getUserInfo().getUid());
		} else {
			chatRoomEntity = new DBChatLstEntity();
		}
		chatRoomEntity.setMid(Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()));
		chatRoomEntity.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
		chatRoomEntity.setSendUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
		// List times are whole seconds: a msgCurrTime of 1234567 ms gives 1234.
		chatRoomEntity.setLstTime(String.valueOf((Long.parseLong(msgCurrTime) / 1000)));
		chatRoomEntity.setSyncNetTime(String.valueOf((Long.parseLong(msgCurrTime) / 1000)));
		chatRoomEntity.setSendState((Utils.isSocketConnected && Utils.isSocketLogin) ? 1 : 0);
		chatRoomEntity.setMsg(Utils.getShowConversationMsg(1, entity, false));
		chatRoomEntity.setMsgType(1);
		chatRoomEntity.setFace(selectedPhoto.getFace());

		// Profile fields come from a chat entity attached to the photo; when there is none, a
		// reused row keeps its old profile and a new row leaves those fields unset.
		DBChatLstEntity chatEntity = selectedPhoto.getMemoryChatEntity();
		if (null != chatEntity) {
			Trace.d("chat entity name:" + chatEntity.getNickname());
			chatRoomEntity.setNickname(chatEntity.getNickname());
			chatRoomEntity.setSex(chatEntity.getSex());
			chatRoomEntity.setAge(chatEntity.getAge());
			chatRoomEntity.setDistance(chatEntity.getDistance());
			chatRoomEntity.setHeight(chatEntity.getHeight());
			chatRoomEntity.setVip(chatEntity.getVip() + "");
			chatRoomEntity.setCredit(chatEntity.getCredit());
		}
		// After saving, the row is broadcast so receivers of this action get the updated
		// conversation.
		DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);
		Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
		intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatRoomEntity);
		context.sendBroadcast(intent);

		// 2.3推送出去的记录存进数据库
		DBChatMsgEntity chatMsgEntity = new DBChatMsgEntity();
		// Takes a fresh clock reading, so add_time can differ slightly from the list row's time
		// derived from msgCurrTime.
		chatMsgEntity.setAdd_time(String.valueOf(System.currentTimeMillis() / 1000));
		chatMsgEntity.setMsg(msg);
		chatMsgEntity.setSendState((Utils.isSocketConnected && Utils.isSocketLogin) ? 1 : 0);
		chatMsgEntity.setLid(lid);
		chatMsgEntity.setSend_uid(CityLoveApplication.getUserInfo().getUid());
		chatMsgEntity.setType(1);
		// The message row is filed under the same pair-based mid as the conversation row.
		MsgDetailDBManager.getInstance().insertChatMsgToDb(chatMsgEntity, Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()));
		Utils.showMessage("已经分享给对方");

	}

	/**
	 * 获得分享图片域名URL
	 * 
	 * @param isShareToFriend
	 *            true 分享给好友，false 发送给对方
	 */
	private void getShareImageUrl(boolean isShareToFriend) {
		showProgressDialog("正在分享，请稍候...");
		// Asks the server for this pair's share image, using the other user's uid and the score.
		RequestInformation request = new RequestInformation(UrlHelper.getCoupleFaceImgContent(selectedPhoto.getUid(), selectedPhoto.getMemoryScore(), 0), "GET");
		request.setCallback(new JsonCallback<FaceShareEntity>() {
			@Override
			public void onCallback(FaceShareEntity callback) {
				cancelProgressDialog();
				// A null result only closes the progress dialog, and this dialog stays open.
				if (callback != null) {
					if (callback.getStat() == 200) {
						// 获得到图片域名
						String share_url = callback.getUrl();
						// Caching the URL and memo on the entity lets later taps skip this
						// request.
						selectedPhoto.setMemoryShareUrl(share_url);
						selectedPhoto.setMemo(callback.getMemo());
						Trace.d("share_url:" + share_url + " uid:" + selectedPhoto.getUid() + " content:" + callback.getMemo() + " qq:" + callback.getShare().getQq());
						// Stored in fields so the cached-URL path in onClick can pass them to
						// doShare on a later tap.
						shareEntity = callback.getShare();
						Trace.d("callback" + JsonParser.serializeToJson(callback));
						completeEntity = callback.getComplete();
						if (isShareToFriend)
							doShare(share_url, callback.getMemo(), callback.getShare(), callback.getComplete());
						else {
							sendChatMsg(share_url);
							dismiss();
						}
					} else {
						// A non-200 status closes the dialog and shows the server's message.
						dismiss();
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException e) {
				// A network failure closes both dialogs and shows a generic error.
				dismiss();
				cancelProgressDialog();
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(FaceShareEntity.class));

		request.execute();

	}

	/**
	 * 分享
	 * */
	private void doShare(String imgUrl, String shareContent, ShareEntity shareEntity, ShareEntity completeEntity) {
		String target_url = null;
		try {
			// The shared link is a fixed download page that carries the percent-encoded image URL
			// as its url parameter, while the raw image URL is passed separately as the content
			// image.
			target_url = "http://www.share-host.example/down/?url=" + URLEncoder.encode(imgUrl, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// One ShareHelper is created lazily and then reused, which is what lets getShareReceiver
		// reach it later.
		if (shareDialog == null) {
			shareDialog = new ShareHelper(context);
		}
		shareDialog.setShareUrl(target_url);
		shareDialog.setShareTitle(Utils.trans(R.string.app_name) + "-夫妻相");
		shareDialog.setShareContent(shareContent, imgUrl);
		shareDialog.setShareEntity(shareEntity);
		shareDialog.setCompleteEntity(completeEntity);

		// Skips show when the sheet is already open, so a repeat call does not show it twice.
		if (!shareDialog.isShowing()) {
			shareDialog.show();
		}
	}

	protected void showProgressDialog(String msg) {
		// A new progress dialog is created only when none exists or the last one is hidden, so
		// overlapping calls don't stack dialogs.
		if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
			progressDialog = ProgressDialog.show(context, "提示", msg);
		}
	}

	protected void cancelProgressDialog() {
		// Does nothing if no progress dialog was ever shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Implemented by the creator and called on every dismissal and on inflation failure.
	 */
	public interface DialogDismissListener {
		void onDismiss();
	}

	/** 获得wxShareOkReceiver广播 */
	public WXShareOkReceiver getShareReceiver() {
		// Returns null until the first doShare creates the helper, and also when the helper has no
		// receiver.
		return ((shareDialog != null && shareDialog.getShareReceiver() != null) ? shareDialog.getShareReceiver() : null);
	}

}
