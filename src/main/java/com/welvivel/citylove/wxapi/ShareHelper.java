/*
 * Shows four share targets and sends the same link, title and text to WeChat or QQ. The setters
 * only store fields; each share reads them at click time, so they must be set before a target is
 * tapped. WeChat shares go through the WeChat API, and success comes back later through the
 * broadcast receiver to onWXShareOk. QQ and Qzone shares report through ShareUiListener. Every
 * success path meets in onShareOk, which runs at most one follow-up. The QQ calls cast the stored
 * context to Activity, so the dialog must be built with an Activity.
 */
package com.welvivel.citylove.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

/**
 * 分享对话框：微信好友、朋友圈、QQ好友、QQ空间。
 * <p>
 * The caller sets the link, title, text and picture before show(). In invite mode the text and
 * link carry the invite code instead. A successful share is handed on, in this order, to the
 * task listener (TaskActivity), to the chat room share count (room share), or, when the server
 * gave a complete entity, to the share count of find/shareok. A share entity's qq text, when
 * given, is the text of the QQ shares.
 * <p>
 * A WeChat share only reports back through a broadcast (WXShareOkReceiver), so the receiver is
 * registered on the context before the first WeChat share; the context's owner unregisters it
 * through getShareReceiver().
 */
public class ShareHelper extends BaseDialog implements View.OnClickListener,
		WXShareOkReceiver.WXShareOkListener {

	/**
	 * WXEntryActivity reads WeChat's answers with the same WeChat id, so the two values must stay
	 * equal.
	 */
	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	/** 邀请时分享的下载页，后面接邀请码 */
	private static final String INVITE_DOWN_URL = "http://www.datingapp.example/down/?invite=";

	/** 分享渠道，分享成功后上报 */
	private static final String TYPE_WX = "wx";
	/**
	 * Each type string is also the prefix of the WeChat transaction id and the suffix of the share
	 * report URL.
	 */
	private static final String TYPE_WXCIRCLE = "wxcircle";
	private static final String TYPE_QQ = "qq";
	private static final String TYPE_QQZONE = "qqzone";

	private Context context;
	private IWXAPI wxApi;
	private Tencent mTencent;
	/**
	 * Stays null until the first WeChat share; registerShareReceiver relies on that null to
	 * register only once per dialog.
	 */
	private WXShareOkReceiver shareReceiver;
	/** 最近一次交给微信的分享渠道 */
	private String wxShareType;

	private String shareUrl;
	private String shareTitle;
	private String shareContent;
	private String shareImgUrl;
	/**
	 * Only the qq text of shareEntity is read. Only whether completeEntity is null matters: its
	 * fields are never read.
	 */
	private ShareEntity shareEntity;
	private ShareEntity completeEntity;
	/**
	 * Invite mode overrides the text and the link for all four targets and makes getQQContent
	 * ignore shareEntity.
	 */
	private boolean isInvite;
	private String inviteCodeStr;
	private boolean isRoomShare;
	private TaskShareOkListener taskShareOkListener;

	/**
	 * 任务分享成功回调，type 为分享渠道（wxcircle、qqzone ...）
	 */
	public interface TaskShareOkListener {
		void onShareOK(String type);
	}

	public ShareHelper(Context context) {
		super(context);
		this.context = context;
		setTitle("分享到");
		setDialogContentView(R.layout.share_helper_dialog);
		findViewById(R.id.share_wx_friend).setOnClickListener(this);
		findViewById(R.id.share_wx_circle).setOnClickListener(this);
		findViewById(R.id.share_qq).setOnClickListener(this);
		findViewById(R.id.share_qq_zone).setOnClickListener(this);
		// The cancel button only closes the dialog; no share state is reset.
		setButton1("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		wxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		// Registering with WeChat in the constructor makes sure the app id is known to WeChat
		// before any sendReq.
		wxApi.registerApp(WX_APP_ID);
		mTencent = Tencent.createInstance(QQ_APP_ID, context.getApplicationContext());
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public void setShareTitle(String shareTitle) {
		this.shareTitle = shareTitle;
	}

	/**
	 * @param content 分享文字
	 * @param imgUrl  分享图片地址
	 */
	public void setShareContent(String content, String imgUrl) {
		this.shareContent = content;
		this.shareImgUrl = imgUrl;
	}

	public void setShareEntity(ShareEntity shareEntity) {
		this.shareEntity = shareEntity;
	}

	public void setCompleteEntity(ShareEntity completeEntity) {
		this.completeEntity = completeEntity;
	}

	public void setInvite(boolean isInvite) {
		this.isInvite = isInvite;
	}

	public void setInviteCodeStr(String inviteCodeStr) {
		this.inviteCodeStr = inviteCodeStr;
	}

	public void setRoomShare(boolean isRoomShare) {
		this.isRoomShare = isRoomShare;
	}

	public void setTaskShareOkListener(TaskShareOkListener listener) {
		this.taskShareOkListener = listener;
	}

	/**
	 * QQ 分享的结果要经 Activity.onActivityResult 交给它
	 */
	public Tencent getTencent() {
		return mTencent;
	}

	/**
	 * @return 已注册的微信分享广播，还没有分享过微信时为 null
	 */
	public WXShareOkReceiver getShareReceiver() {
		return shareReceiver;
	}

	@Override
	public void onClick(View v) {
		// A tap that counts as a fast double click returns before dismiss, so the dialog stays
		// open and nothing is shared twice.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		// The dialog is closed before the target is chosen, so even a share that then fails, such
		// as WeChat not installed, leaves it closed.
		dismiss();
		switch (v.getId()) {
		case R.id.share_wx_friend:
			shareToWX(SendMessageToWX.Req.WXSceneSession, TYPE_WX);
			break;
		case R.id.share_wx_circle:
			shareWxCircle();
			break;
		case R.id.share_qq:
			doShareToQQ();
			break;
		case R.id.share_qq_zone:
			doShareToQQZone();
			break;
		default:
			break;
		}
	}

	/**
	 * 分享到微信朋友圈
	 */
	public void shareWxCircle() {
		// Public so it can run without the dialog being shown, but it still needs the share fields
		// set first.
		shareToWX(SendMessageToWX.Req.WXSceneTimeline, TYPE_WXCIRCLE);
	}

	/**
	 * 分享到QQ空间
	 */
	public void doShareToQQZone() {
		Bundle params = new Bundle();
		params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
		params.putString(QzoneShare.SHARE_TO_QQ_TITLE, shareTitle);
		params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, getQQContent());
		params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, getTargetUrl());
		// Qzone takes a list of image URLs; a null or empty shareImgUrl leaves the list empty
		// instead of adding a blank entry.
		ArrayList<String> imgs = new ArrayList<String>();
		if (shareImgUrl != null && shareImgUrl.length() > 0) {
			imgs.add(shareImgUrl);
		}
		params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgs);
		// The context must be an Activity here; the result also has to reach mTencent through
		// onActivityResult.
		mTencent.shareToQzone((Activity) context, params, new ShareUiListener(TYPE_QQZONE));
	}

	private void doShareToQQ() {
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, shareTitle);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, getQQContent());
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, getTargetUrl());
		// Without a picture the image key is left out entirely.
		if (shareImgUrl != null && shareImgUrl.length() > 0) {
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareImgUrl);
		}
		mTencent.shareToQQ((Activity) context, params, new ShareUiListener(TYPE_QQ));
	}

	private void shareToWX(int scene, String type) {
		// Returning here happens before the receiver is registered and before wxShareType is set,
		// so nothing can report this attempt later.
		if (!wxApi.isWXAppInstalled()) {
			Utils.showMessage("您还没有安装微信");
			return;
		}
		// Registered before sending, so the success broadcast triggered by WeChat's answer is not
		// missed.
		registerShareReceiver();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getTargetUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// 朋友圈只显示标题，所以把文字当作标题
		msg.title = scene == SendMessageToWX.Req.WXSceneTimeline ? getContent() : shareTitle;
		msg.description = getContent();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is the type followed by the current millisecond count, giving each
		// request its own id.
		req.transaction = type + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		// The broadcast carries no channel, so onWXShareOk reads it from this field; a later
		// WeChat share overwrites it.
		wxShareType = type;
		if (!wxApi.sendReq(req)) {
			Utils.showMessage("分享失败");
		}
	}

	private void registerShareReceiver() {
		if (shareReceiver == null) {
			shareReceiver = new WXShareOkReceiver(this);
			context.registerReceiver(shareReceiver, new IntentFilter(WXShareOkReceiver.ACTION_WX_SHARE_OK));
		}
	}

	@Override
	public void onWXShareOk() {
		// Reading and then clearing wxShareType makes a repeated broadcast for the same share
		// count only once; a broadcast with nothing pending is ignored.
		if (wxShareType != null) {
			onShareOk(wxShareType);
			wxShareType = null;
		}
	}

	private String getContent() {
		if (isInvite) {
			// inviteCodeStr must be set before an invite share; string concatenation turns a null
			// code into the text null.
			return "我在" + Utils.trans(R.string.app_name) + "等你，注册时填写我的邀请码：" + inviteCodeStr;
		}
		return shareContent;
	}

	private String getQQContent() {
		// The qq text wins only outside invite mode and when it has non-blank content;
		// whitespace-only text falls back to getContent, and the chosen text is returned
		// untrimmed.
		if (!isInvite && shareEntity != null && shareEntity.getQq() != null
				&& shareEntity.getQq().trim().length() > 0) {
			return shareEntity.getQq();
		}
		return getContent();
	}

	private String getTargetUrl() {
		if (isInvite) {
			return INVITE_DOWN_URL + inviteCodeStr;
		}
		return shareUrl;
	}

	private void onShareOk(String type) {
		Trace.d("share ok type:" + type);
		Utils.showMessage("分享成功");
		// Only the first matching follow-up runs: a room share that also has a task listener
		// reports only to the listener. With none of the three set, only the success toast shows.
		if (taskShareOkListener != null) {
			taskShareOkListener.onShareOK(type);
		} else if (isRoomShare) {
			// The room id is read from ChatRoomManager at report time, not when the dialog was set
			// up.
			reportShare(UrlHelper.getChatRoomShareUrl(ChatRoomManager.getInstance().getCurrRoomGid(), type));
		} else if (completeEntity != null) {
			// The type is appended to SHARE_CHANNEL, e.g. a Qzone success appends qqzone.
			reportShare(UrlHelper.SHARE_CHANNEL + type);
		}
	}

	private void reportShare(String url) {
		RequestInformation request = new RequestInformation(url, "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				// Only a response whose stat is not 200 shows the server's message; a 200 or a
				// null result stays silent.
				if (callback != null && callback.getStat() != 200) {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				// A failed report is only logged and not retried; the user has already seen the
				// success toast.
				Trace.d("share report fail");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/**
	 * Carries the channel type, because the Tencent callbacks do not say which share they belong
	 * to.
	 */
	private class ShareUiListener implements IUiListener {
		private String type;

		ShareUiListener(String type) {
			this.type = type;
		}

		@Override
		public void onComplete(Object response) {
			// Any completion counts as success; the response object is not inspected.
			onShareOk(type);
		}

		@Override
		public void onError(UiError e) {
			// Errors and cancels only show a message; nothing is reported and no listener is
			// called.
			Utils.showMessage("分享失败");
		}

		@Override
		public void onCancel() {
			Utils.showMessage("取消分享");
		}
	}
}
