/*
 * Lets the user enter an email address, checks its shape locally, then asks the server to send a
 * verification mail to it. The request is a GET with the UTF-8 URL-encoded address appended to
 * UrlHelper.SEND_EMAIL. The click handler validates the address and hands it to sendEmail. The
 * callback clears the in-flight flag and closes the screen only when the server answers status
 * 200.
 */
package com.welvivel.citylove.userinfo.setting.bindemail;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * 绑定邮箱：向填写的邮箱发送验证邮件(UrlHelper.SEND_EMAIL)。
 * 邮箱验证通过后服务器经聊天连接通知(emailauth)，帐号安全界面随之显示已绑定。
 */
public class BindEmailActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	private EditText emailEt;
	/**
	 * Set while a send request is in flight, so repeated taps cannot start a second request. Both
	 * callbacks clear it, and it stays false when encoding fails.
	 */
	private boolean isSend = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_bind_email);
		new TitleNavView(findViewById(R.id.topLayout), "绑定邮箱", this, true, false);
	}

	@Override
	protected void initializeViews() {
		emailEt = (EditText) findViewById(R.id.emailEt);
		Button sendBtn = (Button) findViewById(R.id.sendEmailBtn);
		sendBtn.setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
	}

	@Override
	public void onClick(View v) {
		// Drops taps that BtnClickUtils judges too close to the previous one.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.sendEmailBtn:
			// Trimmed so leading or trailing spaces don't fail the pattern check.
			String email = emailEt.getText().toString().trim();
			if (!matchEmail(email)) {
				Utils.showMessage("请输入正确的邮箱地址");
				emailEt.requestFocus();
			} else {
				sendEmail(email);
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

	private boolean matchEmail(String str) {
		String reg = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		return Pattern.compile(reg).matcher(str).matches();
	}

	private void sendEmail(String email) {
		if (isSend) {
			return;
		}
		String url;
		try {
			// Percent-encoded so characters such as + and @ survive in the query, as %2B and %40.
			url = UrlHelper.SEND_EMAIL + URLEncoder.encode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		isSend = true;
		showProgressDialog("正在发送验证邮件，请稍候...");
		RequestInformation request = new RequestInformation(url, "GET");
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
				// A null body is reported the same way as a network failure.
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					// 提示去邮箱验证
					Utils.showMessage(callback.getMsg());
					finish();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
}
