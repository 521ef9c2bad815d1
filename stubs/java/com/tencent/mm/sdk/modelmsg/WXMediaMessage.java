/*
 * Stand-in for the WeChat open SDK's WXMediaMessage: the shared message (title, text and the
 * media object, here a web page).
 */
package com.tencent.mm.sdk.modelmsg;

public final class WXMediaMessage {
	public String title;
	public String description;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
