/*
 * Fetches a help page as raw HTML and renders it in a WebView. The text is loaded with URL_HEAD as
 * the base URL, so relative links and images in the page resolve against the server. The WebView
 * is made visible only once non-blank content arrives, and it is destroyed along with the
 * activity.
 */
package com.welvivel.citylove.userinfo.setting;

import android.view.View;
import android.webkit.WebView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

/**
 * 功能介绍：显示服务器提供的帮助页(UrlHelper.APP_INDRODUCE 返回的 HTML)
 */
public class IntroduceActivity extends BaseFragmentActivity implements TitleNavView.TitleListener {

	private WebView introduceWv;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_introduce);
		new TitleNavView(findViewById(R.id.topLayout), "功能介绍", this, true, false);
	}

	@Override
	protected void initializeViews() {
		introduceWv = (WebView) findViewById(R.id.introduceWv);
	}

	@Override
	protected void initializeData() {
		showProgressDialog(Utils.trans(R.string.loding_data));
		RequestInformation request = new RequestInformation(UrlHelper.APP_INDRODUCE, "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException exception) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String content) {
				cancelProgressDialog();
				// A null or blank body is treated like a failed request and leaves the page empty.
				if (content == null || content.trim().length() == 0) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
					return;
				}
				introduceWv.setVisibility(View.VISIBLE);
				introduceWv.loadDataWithBaseURL(UrlHelper.URL_HEAD, content, "text/html", "utf-8", null);
			}
		});
		request.execute();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	protected void onDestroy() {
		// The view is released before super.onDestroy. The null check covers the case where the
		// view was never looked up.
		if (introduceWv != null) {
			introduceWv.destroy();
		}
		super.onDestroy();
	}
}
