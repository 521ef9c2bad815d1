package com.talvalia.lib.net.itf;

import com.talvalia.lib.AppException;

import java.io.OutputStream;

/**
 * 请求过程监听。设置后由它来写请求体（例如自己拼的multipart表单）。
 */
public interface IRequestListener {

	/**
	 * 后台线程：向连接写请求体。
	 * 
	 * @return true 时RequestInformation在其后再写入addPostParams加入的参数；false 表示请求体已完整
	 */
	boolean onPrepareParams(OutputStream out) throws AppException;

	/** 主线程：请求开始前 */
	void onPreExecute();

	/** 主线程：请求成功，onCallback之后 */
	void onPostExecute();

	/** 主线程：请求没有完成（出错），onFailure之后 */
	void onCancelled();

	/** 后台线程：连接服务器之前 */
	void onBeforeDoingBackground();

	/** 后台线程：结果解析之后，返回值作为交给onCallback的结果 */
	Object onAfterDoingBackground(Object object);
}
