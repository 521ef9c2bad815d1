/*
 * Holds only the qq text; ShareHelper uses it as QQ share text when it is not blank.
 */
package com.welvivel.citylove.wxapi;

/**
 * 服务器给出的一组分享信息(见 FaceShareEntity 的 share、complete)。
 */
public class ShareEntity {
	private String qq;

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}
}
