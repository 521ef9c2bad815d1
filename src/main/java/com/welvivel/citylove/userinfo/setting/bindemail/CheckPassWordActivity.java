/*
 * Asks for the account password and checks it with the server before the user may change the bound
 * email. A tap on the check button first enforces a minimum length. checkPassword then POSTs the
 * value, and on status 200 this screen replaces itself with BindEmailActivity. Otherwise it shows
 * the server's message and stays open.
 */
package com.welvivel.citylove.userinfo.setting.bindemail;

import android.content.Intent;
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

/**
 * 更改绑定邮箱前的密码确认：密码正确(UrlHelper.CHECK_PWD_URL)后进入 BindEmailActivity
 */
public class CheckPassWordActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	private EditText password;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_email_check_password);
		new TitleNavView(findViewById(R.id.topLayout), "密码确认", this, true, false);
	}

	@Override
	protected void initializeViews() {
		password = (EditText) findViewById(R.id.passwordEt);
		Button checkBtn = (Button) findViewById(R.id.checkBtn);
		checkBtn.setOnClickListener(this);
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
		case R.id.checkBtn:
			// Checked on the raw, untrimmed text: five characters are rejected locally without any
			// request, and exactly six are sent.
			if (password.getText().length() < 6) {
				Utils.showMessage("请输入6位以上密码");
				password.requestFocus();
			} else {
				checkPassword(password.getText().toString());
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

	private void checkPassword(String pwd) {
		// The progress dialog opens before the request, and both callbacks close it.
		showProgressDialog("密码确认中，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper.CHECK_PWD_URL, "POST");
		// Sent in the form returned by Utils.encryption, not as typed.
		request.addPostParams("pwd", Utils.encryption(pwd));
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onFailure(AppException exception) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					// Finishing after starting BindEmailActivity removes this screen from the back
					// stack, so backing out of the email form does not return to the password
					// prompt.
					startActivity(new Intent(CheckPassWordActivity.this, BindEmailActivity.class));
					finish();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
}
