/*
 * Stand-in for the WeChat open SDK's SendMessageToWX: a share request to a chat (session) or to
 * the moments (timeline), and the WeChat client's answer to it.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {
	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** 分享给好友 */
		public static final int WXSceneSession = 0;
		/** 分享到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}

	public static class Resp extends BaseResp {
	}
}
