/*
 * Stand-in for the QQ open SDK's IUiListener: the outcome of a QQ screen (share, sign-in).
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
