/*
 * First registration step: sets the account and password for the user id stored as reg_uid in
 * shared preferences. Input is checked locally first, then sent in a single POST. On stat 200 the
 * flag REG_FINISH_FIRST and the account are saved, and the profile step opens in place of this
 * screen.
 */
package com.welvivel.citylove.register;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 注册第一步：为 register/start 申请到的用户(reg_uid)设置登录帐号(手机号或帐号)和密码。
 * 成功后记下 REG_FINISH_FIRST(再次启动时直接继续第二步)，进入 RegisterNextActivity 完善资料。
 */
public class RegisterActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	private EditText accountEt;
	private EditText passwordEt;
	private EditText confirmEt;
	/**
	 * Set while a sign request is in flight, so repeated taps send only one request. Both
	 * callbacks clear it.
	 */
	private boolean isSign = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_register);
		new TitleNavView(findViewById(R.id.topLayout), "注册", this, true, false);
	}

	@Override
	protected void initializeViews() {
		accountEt = (EditText) findViewById(R.id.accountEt);
		passwordEt = (EditText) findViewById(R.id.passwordEt);
		confirmEt = (EditText) findViewById(R.id.confirmEt);
		Button nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);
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
		case R.id.nextBtn:
			if (checkField()) {
				// The account is trimmed here and in checkField, but the password is sent exactly
				// as typed.
				doSign(accountEt.getText().toString().trim(), passwordEt.getText().toString());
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

	/**
	 * 帐号不能为空、密码至少6位且两次输入相同；第一个不通过的检查提示并取得焦点。
	 */
	private boolean checkField() {
		String account = accountEt.getText().toString().trim();
		// The actual rule is at least 4 characters after trimming, so "abc" fails and "abcd"
		// passes.
		if (account.length() < 4) {
			Utils.showMessage("请输入手机号或4位以上的帐号");
			accountEt.requestFocus();
			return false;
		}
		// Counts raw characters, spaces included, with no trimming.
		if (passwordEt.getText().length() < 6) {
			Utils.showMessage("请输入6位以上密码");
			passwordEt.requestFocus();
			return false;
		}
		// Compared exactly, case and whitespace included.
		if (!passwordEt.getText().toString().equals(confirmEt.getText().toString())) {
			Utils.showMessage("两次密码输入不相同");
			confirmEt.requestFocus();
			return false;
		}
		return true;
	}

	private void doSign(final String account, String password) {
		if (isSign) {
			return;
		}
		isSign = true;
		showProgressDialog("正在注册，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper.REG_SIGN_URL, "POST");
		// Falls back to an empty uid when no registration id has been stored.
		request.addPostParams("uid", SharedPreferenceTool.getInstance().getString("reg_uid", ""));
		request.addPostParams("account", account);
		// Only the Utils.encryption form of the password is sent.
		request.addPostParams("pwd", Utils.encryption(password));
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onFailure(AppException exception) {
				isSign = false;
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(BaseEntity callback) {
				isSign = false;
				cancelProgressDialog();
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					// 第一步已完成：下次启动直接进入第二步
					SharedPreferenceTool.getInstance().saveBoolean("REG_FINISH_FIRST", true);
					// Keeps the account under login_phone, whether it is a phone number or not.
					SharedPreferenceTool.getInstance().saveString("login_phone", account);
					startActivity(new Intent(RegisterActivity.this, RegisterNextActivity.class));
					finish();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
}
