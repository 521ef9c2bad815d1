/*
 * Base for response handlers. parseResponse turns the body into a result on the pool thread, and
 * onCallback or onFailure receives it on the main thread. readString is a shared UTF-8 body
 * reader.
 */
package com.talvalia.lib.net.callback;

import com.talvalia.lib.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 请求回调的基类：parseResponse在后台线程读取服务器返回的内容，
 * onCallback/onFailure在主线程回调。
 */
public abstract class AbstractCallback<T> {

	/** 主线程：请求成功，参数为解析后的结果 */
	public abstract void onCallback(T callback);

	/** 主线程：请求失败（HTTP错误、IO错误、解析错误） */
	public abstract void onFailure(AppException e);

	/**
	 * 后台线程：读取HTTP状态为成功的响应体。
	 */
	public abstract T parseResponse(InputStream in) throws AppException;

	/**
	 * 以UTF-8读取全部内容
	 */
	protected static String readString(InputStream in) throws AppException {
		// The whole body is buffered before decoding, so a multi-byte character split across
		// 4096-byte reads still decodes correctly; the caller closes the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new AppException("读取服务器数据失败: " + e.getMessage(), e);
		}
	}
}
