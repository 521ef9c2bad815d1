/*
 * Checked exception with a message and an optional cause; the network code wraps HTTP, IO and
 * parsing failures in it.
 */
package com.talvalia.lib;

/**
 * 网络请求过程中的异常（HTTP错误、IO错误、解析错误），通过回调的onFailure交给调用者。
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 6871525416230217744L;

	public AppException(String message) {
		super(message);
	}

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}
}
