/*
 * Runs one HTTP request per instance on a shared pool and reports back on the main thread.
 * execute() calls onPreExecute on the caller's thread and queues doRequest. doRequest builds the
 * URL, sends the shared cookie header and the caller's headers, writes any POST body and stores
 * Set-Cookie values. It then passes the body to the callback's parseResponse. The result is posted
 * through MAIN_HANDLER; a failure is wrapped as AppException and posted the same way. The static
 * cookie map is shared by every instance and guarded by the class lock.
 */
package com.talvalia.lib.net;

import android.os.Handler;
import android.os.Looper;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.callback.AbstractCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.lib.net.itf.IRequestListener;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一次HTTP请求：url、方法(GET/POST)、请求头、参数和回调。
 * <p>
 * execute()后在后台线程池里用HttpURLConnection请求（url.openConnection()，
 * 所以遵从系统的http.proxyHost/http.proxyPort设置），结果在主线程回调。
 * GET的参数拼到url的查询串里，POST的参数以application/x-www-form-urlencoded(UTF-8)提交；
 * 设置了IRequestListener时由它写请求体。
 * <p>
 * 会话cookie：所有请求共用一个cookie表（后台各个域名是同一个服务），服务器Set-Cookie的值
 * 保存在这里，并以"name=value;name=value"的形式存到SharedPreferences的
 * {@link #COOKIE_PREF_KEY}下（WebView页面从那里读取），应用重启后继续使用。
 * {@link #removeAllCookie()}清除它们。
 */
public class RequestInformation {

	/** SharedPreferences中保存cookie串的key，WebView页面按同一个key读取 */
	public static final String COOKIE_PREF_KEY = "phone.app100646015.twsapp.com";

	/**
	 * Timeouts in milliseconds (15 s to connect, 30 s per read); a timeout arrives as an
	 * IOException and is reported as an AppException.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * At most five requests run at once; further execute() calls wait in the pool's queue.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(5);
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/** 会话cookie，第一次请求时从SharedPreferences读入 */
	private static Map<String, String> cookies;

	/** 调用者给这次请求的本地消息id（例如发送中的语音消息） */
	public String lid;
	/**
	 * 调用者的传输方式标志。所有请求都用HttpURLConnection，这个标志不改变请求。
	 */
	public boolean isHttpClient = true;

	private final String url;
	private final String method;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> postParams = new LinkedHashMap<String, String>();
	private AbstractCallback<?> callback;
	private IProgressListener progressListener;
	private IRequestListener requestListener;

	/**
	 * @param url
	 *            请求地址
	 * @param method
	 *            "GET" 或 "POST"
	 */
	public RequestInformation(String url, String method) {
		this.url = url;
		this.method = method == null ? "GET" : method.toUpperCase();
	}

	public void setCallback(AbstractCallback<?> callback) {
		this.callback = callback;
	}

	public void setProgressChangeListener(IProgressListener listener) {
		this.progressListener = listener;
	}

	public void setRequestListener(IRequestListener listener) {
		this.requestListener = listener;
	}

	/**
	 * 加入一个参数：POST时放在请求体里，GET时放在查询串里
	 */
	public void addPostParams(String name, String value) {
		postParams.put(name, value);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * 开始请求（异步）。IRequestListener.onPreExecute在调用线程上先回调。
	 */
	public void execute() {
		// Runs synchronously on the caller's thread before the task is queued, so it finishes
		// before any background callback starts.
		if (requestListener != null) {
			requestListener.onPreExecute();
		}
		EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				doRequest();
			}
		});
	}

	/**
	 * 清除会话cookie（内存中的和SharedPreferences里保存的）
	 */
	public static void removeAllCookie() {
		// Holds the same class lock as the static synchronized cookie methods. The new empty map
		// is non-null, so getCookies will not reload the old string from preferences.
		synchronized (RequestInformation.class) {
			cookies = new LinkedHashMap<String, String>();
			SharedPreferenceTool.getInstance().saveString(COOKIE_PREF_KEY, "");
		}
	}

	/** 地址中的中文和空格按UTF-8转义（手机上的网络库也这样做） */
	private static String escapeUrl(String url) throws java.io.UnsupportedEncodingException {
		// Walks the string by code point, so a surrogate pair is encoded as one character.
		// Printable ASCII, '%' included, passes through, so parameters that are already encoded
		// stay as they are. Space, control characters and non-ASCII become UTF-8 escapes; for
		// example "a b" becomes "a%20b" and "é" becomes "%C3%A9".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
			int c = url.codePointAt(i);
			if (c > 0x20 && c < 0x7f) {
				sb.append((char) c);
			} else {
				sb.append(java.net.URLEncoder.encode(new String(Character.toChars(c)), "UTF-8").replace("+", "%20"));
			}
		}
		return sb.toString();
	}

	private void doRequest() {
		HttpURLConnection conn = null;
		try {
			if (requestListener != null) {
				requestListener.onBeforeDoingBackground();
			}
			boolean isPost = "POST".equals(method);
			String params = encodeParams();
			String requestUrl = url;
			if (!isPost && params.length() > 0) {
				requestUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
			}
			Trace.d("request " + method + " " + requestUrl);
			conn = (HttpURLConnection) new URL(escapeUrl(requestUrl)).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			String cookieHeader = getCookieHeader();
			if (cookieHeader.length() > 0) {
				conn.setRequestProperty("Cookie", cookieHeader);
			}
			boolean hasContentType = false;
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
				if ("Content-Type".equalsIgnoreCase(header.getKey())) {
					hasContentType = true;
				}
			}
			if (isPost) {
				conn.setDoOutput(true);
				// The form type is added only when no caller header matched Content-Type in any
				// letter case, so a multipart body from the listener keeps its own type.
				if (!hasContentType) {
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
				}
				OutputStream out = conn.getOutputStream();
				try {
					boolean writeParams = true;
					if (requestListener != null) {
						// The listener writes first. If it returns true, the encoded parameters
						// follow in the same body; if it returns false, the body is only what the
						// listener wrote.
						writeParams = requestListener.onPrepareParams(out);
					}
					if (writeParams && params.length() > 0) {
						out.write(params.getBytes("UTF-8"));
					}
					out.flush();
				} finally {
					out.close();
				}
			}

			int status = conn.getResponseCode();
			// Cookies are stored before the status check, so Set-Cookie headers on error responses
			// are kept too.
			saveCookies(conn);
			if (status < 200 || status >= 300) {
				throw new AppException("HTTP " + status + " " + url);
			}
			InputStream in = conn.getInputStream();
			if (progressListener != null) {
				in = new ProgressInputStream(in, conn.getContentLength(), status);
			}
			Object result = null;
			try {
				if (callback != null) {
					result = callback.parseResponse(in);
				}
			} finally {
				in.close();
			}
			if (requestListener != null) {
				result = requestListener.onAfterDoingBackground(result);
			}
			// Both this post and postSuccess go through MAIN_HANDLER, so the listener sees 100
			// after parsing and before onCallback.
			if (progressListener != null) {
				postProgress(status, 100);
			}
			postSuccess(result);
		} catch (AppException e) {
			postFailure(e);
		} catch (IOException e) {
			postFailure(new AppException("网络请求失败: " + e.getMessage(), e));
		} catch (RuntimeException e) {
			postFailure(new AppException("网络请求失败: " + e.getMessage(), e));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds '&'-joined "name=value" pairs with both sides form-encoded in UTF-8. A null value is
	 * sent empty: {a=null, b="x y"} gives "a=&b=x+y". An empty map gives "", which doRequest
	 * treats as no parameters.
	 */
	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : postParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private void postProgress(final int status, final int progress) {
		final IProgressListener listener = progressListener;
		MAIN_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				listener.progressChanged(status, progress, url);
			}
		});
	}

	/**
	 * The callback is stored as AbstractCallback<?>, and this unchecked cast lets onCallback take
	 * the result. The result, including one replaced by onAfterDoingBackground, must therefore
	 * match the callback's type.
	 */
	@SuppressWarnings("unchecked")
	private void postSuccess(final Object result) {
		MAIN_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				if (callback != null) {
					((AbstractCallback<Object>) callback).onCallback(result);
				}
				if (requestListener != null) {
					requestListener.onPostExecute();
				}
			}
		});
	}

	private void postFailure(final AppException e) {
		Trace.e("request failed " + url + " : " + e.getMessage());
		MAIN_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				if (callback != null) {
					callback.onFailure(e);
				}
				if (requestListener != null) {
					requestListener.onCancelled();
				}
			}
		});
	}

	/*************************** cookie ***************************/

	private static Map<String, String> getCookies() {
		// Loads the saved string lazily on first use; every caller holds the class lock. "a=1;b=2"
		// loads as a→1 and b→2. A part with no '=' or starting with '=' is skipped, and a value
		// may contain '=' because only the first one splits.
		if (cookies == null) {
			cookies = new LinkedHashMap<String, String>();
			String saved = SharedPreferenceTool.getInstance().getString(COOKIE_PREF_KEY, "");
			if (saved != null) {
				for (String pair : saved.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}
		return cookies;
	}

	private static synchronized String getCookieHeader() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> cookie : getCookies().entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return sb.toString();
	}

	/**
	 * The status line comes back under a null key and is skipped. Cookies are keyed by name only,
	 * ignoring domain and path, so a later cookie with the same name replaces the earlier one.
	 */
	private static synchronized void saveCookies(HttpURLConnection conn) {
		boolean changed = false;
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (header.getKey() == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String value : header.getValue()) {
				List<HttpCookie> parsed;
				try {
					parsed = HttpCookie.parse(value);
				} catch (IllegalArgumentException e) {
					Trace.w("bad cookie: " + value);
					continue;
				}
				for (HttpCookie cookie : parsed) {
					// An expired cookie (for example Max-Age=0) or one with an empty value removes
					// the stored name; any other value replaces it.
					if (cookie.hasExpired() || cookie.getValue() == null
							|| cookie.getValue().length() == 0) {
						getCookies().remove(cookie.getName());
					} else {
						getCookies().put(cookie.getName(), cookie.getValue());
					}
					changed = true;
				}
			}
		}
		// Preferences are rewritten only after some Set-Cookie was seen, joined by ';' with no
		// space; getCookies trims each part, so the string reads back the same.
		if (changed) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> cookie : getCookies().entrySet()) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(cookie.getKey()).append('=').append(cookie.getValue());
			}
			SharedPreferenceTool.getInstance().saveString(COOKIE_PREF_KEY, sb.toString());
		}
	}

	/**
	 * 读取时按百分比回调下载进度（只在知道长度时，且不超过99；100在处理完成后回调）
	 */
	private class ProgressInputStream extends FilterInputStream {
		private final long total;
		private final int status;
		private long read;
		private int lastPercent = -1;

		ProgressInputStream(InputStream in, long total, int status) {
			super(in);
			this.total = total;
			this.status = status;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				count(1);
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) {
				count(n);
			}
			return n;
		}

		private void count(int n) {
			read += n;
			if (total <= 0) {
				return;
			}
			// Capped at 99 so 100 comes only after processing. Example: 1500 of 2000 bytes gives
			// 1500*100/2000 = 75. The arithmetic is in long, so read*100 cannot overflow on large
			// bodies.
			int percent = (int) Math.min(99, read * 100 / total);
			if (percent != lastPercent) {
				lastPercent = percent;
				postProgress(status, percent);
			}
		}
	}
}
