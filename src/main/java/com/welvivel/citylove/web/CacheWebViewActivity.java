/*
 * Shows a web page whose address comes from a serialized AdEntity intent extra, and turns certain
 * page requests into native actions. setContentView inflates the layout and calls findView.
 * findView appends the user's uid to the URL, configures the WebView, installs the page and
 * JavaScript clients, resets cookies and finally loads the page. Navigations and JavaScript dialog
 * messages that start with the share prefix open a ShareHelper dialog, and navigations with the
 * user-info prefix open UserSpaceActivity. Back presses walk the page history before the activity
 * closes, and clearWebViewCache with deleteFile removes the on-disk web data.
 */
package com.welvivel.citylove.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.wxapi.ShareHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * 广告查看页
 */
public class CacheWebViewActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener {
	/**
	 * Appended to getFilesDir() in both initWebView and clearWebViewCache, so the directory the
	 * WebView writes to and the one that gets deleted stay the same.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private WebView mActivityAdWebView;
	private LinearLayout loadingLayout;
	private TextView errorInfo;

	/**
	 * Intent extra key the caller uses for the Serializable AdEntity read in findView.
	 */
	public static final String KEY_AD_ENTITY = "KEY_AD_ENTITY";// ad 实体
	/**
	 * Its URL is rewritten in findView to carry the uid, and that rewritten URL is used for both
	 * cookie matching and the first load.
	 */
	private AdEntity entity;
	/**
	 * Created lazily on the first share request and reused, so later share requests update and
	 * re-show the same dialog instead of stacking new ones.
	 */
	private ShareHelper shareDialog;
	private static final String USER_SHARE = "http://app.example/gameshare";
	private static final String USER_INFO_HEAD = "http://app.example/userinfo";
	/**
	 * Used both as the SharedPreferences key for the saved cookie string and as the host suffix
	 * that isCookieHost matches against.
	 */
	private static final String COOKIE_HOST = "phone.app100646015.twsapp.com";

	@Override
	protected void setContentView() {
		// findView runs here rather than in initializeViews, so the views and the WebView exist as
		// soon as the layout is inflated.
		setContentView(R.layout.activity_adview);
		findView();
	}

	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {

	}

	private void findView() {
		entity = (AdEntity) getIntent().getSerializableExtra(KEY_AD_ENTITY);
		TitleNavView titleView = new TitleNavView(findViewById(R.id.top), "title", this, true, false);
		if (entity != null && entity.getTitle() != null) {
			titleView.setTitle(entity.getTitle());
		}
		errorInfo = (TextView) findViewById(R.id.msgInfoTv);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		mActivityAdWebView = (WebView) findViewById(R.id.mActivityAdWebView);
		loadingLayout.setVisibility(View.VISIBLE);
		mActivityAdWebView.setDownloadListener(new MyWebViewDownLoadListener());
		mActivityAdWebView.getSettings().setCacheMode(
				WebSettings.LOAD_CACHE_ELSE_NETWORK);

		if (entity.getUrl().indexOf("?") > 0) {
			entity.setUrl(entity.getUrl() + "&uid="
					+ CityLoveApplication.getUserInfo().getUid());
		} else {
			entity.setUrl(entity.getUrl() + "?uid="
					+ CityLoveApplication.getUserInfo().getUid());
		}

		// Runs after the cache mode set just above and sets LOAD_DEFAULT, so LOAD_DEFAULT is the
		// mode in effect when the page loads.
		initWebView();

		mActivityAdWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				if (url.startsWith(USER_SHARE)) {
					// Only the part between the first and second "?" is parsed as the query.
					String[] contentStrs = url.split("\\?");
					if (contentStrs.length > 1) {
						String[] args = contentStrs[1].split("&");
						if (args != null && args.length > 0) {
							HashMap<String, String> valueMap = new HashMap<String, String>();
							for (int i = 0; i < args.length; i++) {
								// Only exact key=value pairs are kept. "k=" splits to one element
								// and "a=b=c" to three, so both are skipped. A value such as
								// "x%20y" decodes to "x y".
								String[] keyValueStr = args[i].split("=");
								if (keyValueStr.length == 2) {
									String value = null;
									try {
										value = URLDecoder
												.decode(keyValueStr[1],
														"utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										// A malformed percent escape still stores the key, but
										// with a null value, so a later map lookup cannot tell it
										// apart from a missing key.
										value = null;
									}
									Trace.d("key:" + keyValueStr[0] + " value:"
											+ value);
									valueMap.put(keyValueStr[0], value);
								}
							}
							if (shareDialog == null) {
								shareDialog = new ShareHelper(
										CacheWebViewActivity.this);
							}
							shareDialog.setShareUrl(valueMap.get("url"));
							shareDialog.setShareTitle(valueMap.get("title"));
							shareDialog.setShareContent(valueMap.get("cont"),
									valueMap.get("img"));
							// Set on every request so that the reused dialog always shares this
							// page's values rather than a room's.
							shareDialog.setRoomShare(false);
							if (!shareDialog.isShowing()) {
								shareDialog.show();
							}
							return true;
						}
					}
				} else if (url.startsWith(USER_INFO_HEAD)) {
					String[] contentStrs = url.split("\\?");
					if (contentStrs.length > 1) {
						String[] args = contentStrs[1].split("&");
						if (args != null && args.length > 0) {
							HashMap<String, String> valueMap = new HashMap<String, String>();
							for (int i = 0; i < args.length; i++) {
								String[] keyValueStr = args[i].split("=");
								if (keyValueStr.length == 2) {
									String value = null;
									try {
										value = URLDecoder
												.decode(keyValueStr[1],
														"utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										value = null;
									}
									Trace.d("key:" + keyValueStr[0] + " value:"
											+ value);
									valueMap.put(keyValueStr[0], value);
								}
							}
							// The uid and nickname come straight from the query, and either may be
							// null if it was absent or failed to decode.
							UserSpaceActivity.startUserSpaceUI(
									CacheWebViewActivity.this, valueMap.get("uid"),
									valueMap.get("nickname"));
							return true;
						}
					}
				} else {
					webview.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.getTitle();

				// Offline, the error text replaces the WebView. In every case the loading overlay
				// is hidden once the page finishes.
				if (!Utils.checkNetworkIsAvailable()) {
					errorInfo.setVisibility(View.VISIBLE);
					errorInfo.setText(Utils.trans(R.string.net_error));
					mActivityAdWebView.setVisibility(View.GONE);
				}
				loadingLayout.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Handles errors the same way as onPageFinished: the error view appears only when
				// there is no network, and the spinner is always cleared.
				if (!Utils.checkNetworkIsAvailable()) {
					errorInfo.setVisibility(View.VISIBLE);
					errorInfo.setText(Utils.trans(R.string.net_error));
					mActivityAdWebView.setVisibility(View.GONE);
				}
				loadingLayout.setVisibility(View.GONE);
			}
		});
		mActivityAdWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				if (message.startsWith(USER_SHARE)) {
					String[] contentStrs = message.split("\\?");
					if (contentStrs.length > 1) {
						String[] args = contentStrs[1].split("&");
						if (args != null && args.length > 0) {
							HashMap<String, String> valueMap = new HashMap<String, String>();
							for (int i = 0; i < args.length; i++) {
								String[] keyValueStr = args[i].split("=");
								if (keyValueStr.length == 2) {
									String value = null;
									try {
										value = URLDecoder
												.decode(keyValueStr[1],
														"utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										value = null;
									}
									Trace.d("key:" + keyValueStr[0] + " value:"
											+ value);
									valueMap.put(keyValueStr[0], value);
								}
							}
							if (shareDialog == null) {
								shareDialog = new ShareHelper(
										CacheWebViewActivity.this);
							}
							shareDialog.setShareUrl(valueMap.get("url"));
							shareDialog.setShareTitle(valueMap.get("title"));
							shareDialog.setShareContent(valueMap.get("cont"),
									valueMap.get("img"));
							shareDialog.setRoomShare(false);
							if (!shareDialog.isShowing()) {
								shareDialog.show();
							}
						}
					}
				}
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				if (message.startsWith(USER_SHARE)) {
					String[] contentStrs = message.split("\\?");
					if (contentStrs.length > 1) {
						String[] args = contentStrs[1].split("&");
						if (args != null && args.length > 0) {
							HashMap<String, String> valueMap = new HashMap<String, String>();
							for (int i = 0; i < args.length; i++) {
								String[] keyValueStr = args[i].split("=");
								if (keyValueStr.length == 2) {
									String value = null;
									try {
										value = URLDecoder
												.decode(keyValueStr[1],
														"utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										value = null;
									}
									Trace.d("key:" + keyValueStr[0] + " value:"
											+ value);
									valueMap.put(keyValueStr[0], value);
								}
							}
							if (shareDialog == null) {
								shareDialog = new ShareHelper(
										CacheWebViewActivity.this);
							}
							shareDialog.setShareUrl(valueMap.get("url"));
							shareDialog.setShareTitle(valueMap.get("title"));
							shareDialog.setShareContent(valueMap.get("cont"),
									valueMap.get("img"));
							shareDialog.setRoomShare(false);
							if (!shareDialog.isShowing()) {
								shareDialog.show();
							}
						}
					}
				}
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				if (message.startsWith(USER_SHARE)) {
					String[] contentStrs = message.split("\\?");
					if (contentStrs.length > 1) {
						String[] args = contentStrs[1].split("&");
						if (args != null && args.length > 0) {
							HashMap<String, String> valueMap = new HashMap<String, String>();
							for (int i = 0; i < args.length; i++) {
								String[] keyValueStr = args[i].split("=");
								if (keyValueStr.length == 2) {
									String value = null;
									try {
										value = URLDecoder
												.decode(keyValueStr[1],
														"utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										value = null;
									}
									Trace.d("key:" + keyValueStr[0] + " value:"
											+ value);
									valueMap.put(keyValueStr[0], value);
								}
							}
							if (shareDialog == null) {
								shareDialog = new ShareHelper(
										CacheWebViewActivity.this);
							}
							shareDialog.setShareUrl(valueMap.get("url"));
							shareDialog.setShareTitle(valueMap.get("title"));
							shareDialog.setShareContent(valueMap.get("cont"),
									valueMap.get("img"));
							shareDialog.setRoomShare(false);
							if (!shareDialog.isShowing()) {
								shareDialog.show();
							}
						}
					}
				}
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}
		});
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
		// Every stored cookie is removed before the saved ones are added back, so a page from
		// another host loads with no cookies at all.
		cookieManager.removeAllCookie();
		if (isCookieHost(entity.getUrl())) {
			// The saved value is one ";"-separated string, and each piece is set separately
			// against the entity URL.
			String[] cookie = SharedPreferenceTool.getInstance().getString(COOKIE_HOST, "")
					.split(";");
			for (int i = 0; i < cookie.length; i++) {
				cookieManager.setCookie(entity.getUrl(), cookie[i]);
			}
		}
		// Syncing before the loadUrl below ensures that the first request already carries the
		// restored cookies.
		CookieSyncManager.getInstance().sync();

		mActivityAdWebView.loadUrl(entity.getUrl());
	}

	/**
	 * Matches the host case-insensitively, either exactly or as a subdomain. "m." followed by the
	 * host matches, while a host that merely ends in the same letters without the dot does not.
	 * Returns false for a null URL or a URL with no host.
	 */
	private static boolean isCookieHost(String url) {
		if (url == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals(COOKIE_HOST) || host.endsWith("." + COOKIE_HOST);
	}

	@Override
	public void onBackPressed() {
		// The hardware back key steps through page history first and leaves the activity only when
		// there is no history left.
		if (mActivityAdWebView.canGoBack()) {
			mActivityAdWebView.goBack();
		} else {
			super.onBackPressed();
			finish();
		}
	}

	@Override
	public void onBack() {
		if (mActivityAdWebView.canGoBack()) {
			mActivityAdWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onTopRightEvent() {

	}

	private void initWebView() {
		// JavaScript must be on for the alert, confirm and prompt share hooks above to be
		// reachable.
		mActivityAdWebView.getSettings().setJavaScriptEnabled(true);
		mActivityAdWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		mActivityAdWebView.getSettings().setCacheMode(
				WebSettings.LOAD_DEFAULT);
		mActivityAdWebView.getSettings().setDomStorageEnabled(true);
		mActivityAdWebView.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME;// 设置数据库缓存路径

		// The database and app-cache data share one directory, the same one that clearWebViewCache
		// deletes.
		mActivityAdWebView.getSettings().setDatabasePath(cacheDirPath);
		mActivityAdWebView.getSettings().setAppCachePath(cacheDirPath);
		mActivityAdWebView.getSettings().setAppCacheEnabled(true);
	}

	// 清除WebView缓存
	public void clearWebViewCache() {

		// 清除数据库
		try {
			// Removes the app-level databases by name. Any exception is only logged, so the
			// directory cleanup below still runs.
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// WebView 缓存文件
		File appCacheDir = new File(getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME);
		File webviewCacheDir = new File(getCacheDir().getAbsolutePath()
				+ "/webviewCache");

		// 删除webview 缓存目录
		if (webviewCacheDir.exists()) {
			// Both cache directories are checked before deletion, so a missing directory is
			// skipped silently rather than logged by deleteFile.
			deleteFile(webviewCacheDir);
		}
		// 删除webview 缓存缓存目录
		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
	}

	/**
	 * 递归删除 文件/文件夹
	 * 
	 * @param file
	 */
	public void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				// A plain file is deleted here, and the delete after the branch then runs again on
				// a path that is already gone.
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				// Children are removed before their directory because File.delete only removes
				// empty directories.
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			Trace.d("delete file no exists " + file.getAbsolutePath());
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			// The download is handed to whichever activity handles ACTION_VIEW for this URI. The
			// user agent, MIME type and content length are not used.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

}
