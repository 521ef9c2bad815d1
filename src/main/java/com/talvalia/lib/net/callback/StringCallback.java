/*
 * Hands the whole response body to onCallback as a UTF-8 string.
 */
package com.talvalia.lib.net.callback;

import com.talvalia.lib.AppException;

import java.io.InputStream;

/**
 * 以字符串(UTF-8)回调服务器返回的内容。
 */
public abstract class StringCallback extends AbstractCallback<String> {

	@Override
	public String parseResponse(InputStream in) throws AppException {
		return readString(in);
	}
}
