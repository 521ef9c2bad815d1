/*
 * Collects feedback text and an optional contact, then posts them together with the app version
 * name and device model. Tapping submit trims both inputs, refuses empty content, and calls
 * sendFeedBack, which allows only one POST at a time. The activity closes only when the server
 * returns stat 200; otherwise it stays open with the typed text so the user can retry.
 */
package com.welvivel.citylove.userinfo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 意见反馈：提交反馈内容和选填的联系方式(UrlHelper.FEED_BACK)
 */
public class FeedBackActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	private EditText contentEt;
	private EditText contactEt;
	/**
	 * True while a request is in flight. It is cleared in both callbacks, so a failed send can be
	 * retried.
	 */
	private boolean isSend = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_feed_back);
		new TitleNavView(findViewById(R.id.topLayout), "意见反馈", this, true, false);
	}

	@Override
	protected void initializeViews() {
		contentEt = (EditText) findViewById(R.id.feedbackContentEt);
		contactEt = (EditText) findViewById(R.id.feedbackContactEt);
		Button submitBtn = (Button) findViewById(R.id.feedbackSubmitBtn);
		submitBtn.setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
	}

	@Override
	public void onClick(View v) {
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.feedbackSubmitBtn:
			// Content is trimmed before the check, so whitespace alone is rejected and focus
			// returns to the field.
			String content = contentEt.getText().toString().trim();
			if (content.length() == 0) {
				Utils.showMessage("请输入反馈内容");
				contentEt.requestFocus();
			} else {
				// Contact is optional and may be posted as an empty string.
				sendFeedBack(content, contactEt.getText().toString().trim());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	private void sendFeedBack(String content, String contact) {
		if (isSend) {
			return;
		}
		isSend = true;
		showProgressDialog("正在提交，请稍候...");
		// Version name and model are read from the device config and sent with every report.
		MobileConfig config = MobileConfig.getMobileConfig(this);
		RequestInformation request = new RequestInformation(UrlHelper.FEED_BACK, "POST");
		request.addPostParams("content", content);
		request.addPostParams("contact", contact);
		request.addPostParams("app_version", config.getPkgVerName());
		request.addPostParams("platform", config.getMobileModel());
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onFailure(AppException exception) {
				isSend = false;
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(BaseEntity callback) {
				isSend = false;
				cancelProgressDialog();
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					Utils.showMessage("感谢您的反馈");
					// Closing only on success keeps the typed text on screen after any failure.
					finish();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
}
