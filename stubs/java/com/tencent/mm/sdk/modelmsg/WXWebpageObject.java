/*
 * Stand-in for the WeChat open SDK's WXWebpageObject: a web page link to share.
 */
package com.tencent.mm.sdk.modelmsg;

public final class WXWebpageObject {
	public String webpageUrl;
}
