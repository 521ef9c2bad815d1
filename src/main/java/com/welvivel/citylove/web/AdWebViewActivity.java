/*
 * Shows an ad page, passed in the launching intent, inside a WebView under a title bar, with a
 * loading overlay. initializeViews reads the AdEntity extra, appends the current user's uid to its
 * URL, copies stored cookies for one fixed host into the CookieManager, and then loads the page.
 * The inner client keeps each link inside the WebView and toggles the overlay; downloads are
 * handed to another app through a view intent. Both the hardware back key and the title-bar back
 * step through the WebView history before closing.
 */
package com.welvivel.citylove.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

public class AdWebViewActivity extends BaseFragmentActivity implements TitleNavView.TitleListener {

	public static final String KEY_AD_ENTITY = "KEY_AD_ENTITY";

	private WebView mActivityAdWebView;
	private LinearLayout loadingLayout;
	private AdEntity entity;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_adview);
	}

	@Override
	protected void initializeViews() {

		// The rest of this method reads entity's URL, so the launcher must supply this extra.
		entity = (AdEntity) getIntent().getSerializableExtra(KEY_AD_ENTITY);

		// 1.初始化标题
		TitleNavView titleView = new TitleNavView(findViewById(R.id.top),
				"title", this, true, false);

		if (entity != null && entity.getTitle() != null) {
			titleView.setTitle(entity.getTitle());
		}

		// 2.初始化组件
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// 2.1 WebView
		mActivityAdWebView = (WebView) findViewById(R.id.mActivityAdWebView);
		WebSettings webSettings = mActivityAdWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Shown before loading starts; onPageFinished hides it again.
		loadingLayout.setVisibility(View.VISIBLE);
		// 2.1.1 WebViewClient
		mActivityAdWebView.setWebViewClient(new SimpleWebViewClient());

		// 2.1.2 设置WebViewDownLoadListener
		mActivityAdWebView
				.setDownloadListener(new MyWebViewDownLoadListener());
		// 2.1.3 优先使用缓存
		mActivityAdWebView.getSettings().setCacheMode(
				WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		
		if(entity.getUrl().indexOf("?")>0){
			entity.setUrl(entity.getUrl()+"&uid="+CityLoveApplication.getUserInfo().getUid());
		}else{
			entity.setUrl(entity.getUrl()+"?uid="+CityLoveApplication.getUserInfo().getUid());
		}
		// 3.设置cookie
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String cookieHost = "phone.app100646015.twsapp.com";
		String adHost = Uri.parse(entity.getUrl()).getHost();
		// Cookies are only injected when the ad's host matches the stored host, compared
		// case-insensitively; a null host skips injection.
		if (adHost != null && adHost.equalsIgnoreCase(cookieHost)) {
			// The saved value is a "name=value; name2=value2" string keyed by host; an empty value
			// yields one empty piece after splitting.
			for (String cookie : SharedPreferenceTool.getInstance()
					.getString(cookieHost, "").split(";")) {
				cookieManager.setCookie(entity.getUrl(), cookie.trim());
			}
		}
		// Runs after all cookies are set, so that the page load below sees them.
		CookieSyncManager.getInstance().sync();

		// 4.加载URL
		mActivityAdWebView.loadUrl(entity.getUrl());
	}

	@Override
	protected void initializeData() {

	}

	@Override
	public void onBackPressed() {
		// Walks back through visited pages first, and leaves the screen only when there is no
		// history.
		if (mActivityAdWebView.canGoBack()) {
			mActivityAdWebView.goBack();
		} else {
			super.onBackPressed();
			finish();
		}
	}

	private class SimpleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Loading the URL here and returning true keeps navigation in this WebView, not an
			// external browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingLayout.setVisibility(View.GONE);
		}
	};

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			Trace.d("url=" + url);
			Trace.d("userAgent=" + userAgent);
			Trace.d("contentDisposition=" + contentDisposition);
			Trace.d("mimetype=" + mimetype);
			Trace.d("contentLength=" + contentLength);
			Uri uri = Uri.parse(url);
			// Passes the download URL to whichever app handles ACTION_VIEW; the WebView itself
			// saves nothing.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	public void onBack() {
		// Does the same as the hardware back key for the title bar's back button.
		if (mActivityAdWebView.canGoBack()) {
			mActivityAdWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onTopRightEvent() {

	}
}
