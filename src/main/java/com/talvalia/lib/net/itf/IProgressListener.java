package com.talvalia.lib.net.itf;

/**
 * 下载进度监听，在主线程回调。
 */
public interface IProgressListener {

	/**
	 * @param status
	 *            服务器返回的HTTP状态码
	 * @param progress
	 *            已完成的百分比(0-100)。100只回调一次，且在文件完整写入之后、回调onCallback之前
	 * @param operationName
	 *            请求的url
	 */
	void progressChanged(int status, int progress, String operationName);
}
