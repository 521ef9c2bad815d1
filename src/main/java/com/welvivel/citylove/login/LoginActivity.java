/*
 * Drives sign-in. onClick validates the two fields; doLogin posts the account, the password run
 * through Utils.encryption, and the device id; onLoginSuccess then stores the account, the push
 * preference and the user before choosing the next screen. The register button instead asks the
 * server for a new registration uid through addReg and opens registration with it stored under
 * reg_uid. The isLogin and isReg flags each block a second request of their kind until the first
 * one's callback resets the flag, on success or failure.
 */
package com.welvivel.citylove.login;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.entity.UserInfo;
import com.welvivel.citylove.home.CityLoveHomeActivity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.register.RegisterActivity;
import com.welvivel.citylove.register.RegisterNextActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：手机号或帐号 + 密码。
 * 成功后保存服务器返回的用户信息，按服务器给的步骤进入完善资料(2)或首页(其他)。
 * 额外参数 first_time 为 true 时(本机第一次登录)不填入上次登录的帐号。
 */
public class LoginActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	/**
	 * Intent extra read in initializeData. It is absent by default, which counts as false, so the
	 * last account is prefilled.
	 */
	public static final String FIRST_TIME_KEY = "first_time";

	private EditText accountEt;
	private EditText passwordEt;
	/**
	 * Set while the login request is in flight. Both callbacks clear it, so a failed login does
	 * not lock the button.
	 */
	private boolean isLogin = false;
	private boolean isReg = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_login);
		// Left button shown, right button hidden; onTopRightEvent is therefore empty.
		new TitleNavView(findViewById(R.id.topLayout), "登录", this, true, false);
	}

	@Override
	protected void initializeViews() {
		// initializeData writes to these fields, so this method must already have run by then.
		accountEt = (EditText) findViewById(R.id.accountEt);
		passwordEt = (EditText) findViewById(R.id.passwordEt);
		Button loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(this);
		Button registerBtn = (Button) findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
		// 不是第一次登录时填入上次登录的帐号
		if (!getIntent().getBooleanExtra(FIRST_TIME_KEY, false)) {
			// Same key that onLoginSuccess writes, so the last successfully used account is what
			// appears here.
			String account = SharedPreferenceTool.getInstance().getString("login_phone", "");
			if (account != null && account.length() > 0) {
				accountEt.setText(account);
				// Puts the cursor after the text and moves focus to the password, since only the
				// password is still missing.
				accountEt.setSelection(account.length());
				passwordEt.requestFocus();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps too close together are dropped entirely, before any validation.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.loginBtn:
			if (checkField()) {
				// The account is trimmed, but the password is sent exactly as typed, spaces
				// included.
				doLogin(accountEt.getText().toString().trim(), passwordEt.getText().toString());
			}
			break;
		case R.id.registerBtn:
			addReg();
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

	private boolean checkField() {
		if (accountEt.getText().toString().trim().length() == 0) {
			Utils.showMessage("请输入手机号或帐号");
			accountEt.requestFocus();
			return false;
		}
		// Counts raw characters, spaces included. For example, "12345" (5) is rejected and
		// "123456" (6) passes.
		if (passwordEt.getText().length() < 6) {
			Utils.showMessage("请输入6位以上密码");
			passwordEt.requestFocus();
			return false;
		}
		return true;
	}

	private void doLogin(final String account, String password) {
		// 请求未返回前不再发送
		if (isLogin) {
			return;
		}
		isLogin = true;
		showProgressDialog("正在登录，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper.LOGIN_URL, "POST");
		request.addPostParams("account", account);
		// The password leaves the device only after Utils.encryption.
		request.addPostParams("pwd", Utils.encryption(password));
		// Device id from MobileConfig, sent along with each login.
		request.addPostParams("udid", MobileConfig.getMobileConfig(this).getIemi());
		request.setCallback(new JsonCallback<UserInfo>() {

			@Override
			public void onFailure(AppException exception) {
				isLogin = false;
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(UserInfo user) {
				isLogin = false;
				cancelProgressDialog();
				// A null result, such as an unparsable body, gets the generic message instead of
				// the server's.
				if (user == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (user.getStat() == 200) {
					onLoginSuccess(account, user);
				} else {
					// 密码错误等，显示服务器的提示
					Utils.showMessage(user.getMsg());
				}
			}

		}.setReturnType(UserInfo.class));
		request.execute();
	}

	private void onLoginSuccess(String account, UserInfo user) {
		SharedPreferenceTool.getInstance().saveString("login_phone", account);
		// Push setting stored as a boolean: is_push equal to 1 means true, any other value means
		// false.
		SharedPreferenceTool.getInstance().saveBoolean("RECIVER_MSG_NOTICE_KEY",
				user.getIs_push() == 1);
		// The app-wide user is replaced only when the response carries one; otherwise the previous
		// value stays.
		if (user.getUserinfo() != null) {
			CityLoveApplication.setUserInfo(user.getUserinfo());
		}
		// 注册还没完成的帐号继续完善资料；否则进入首页(首页连接聊天服务)
		if (user.getStep() == 2) {
			if (user.getUserinfo() != null) {
				// 完善资料界面按 reg_uid 继续这个用户的注册
				SharedPreferenceTool.getInstance().saveString("reg_uid", user.getUserinfo().getUid());
			}
			startActivity(new Intent(this, RegisterNextActivity.class));
		} else {
			startActivity(new Intent(this, CityLoveHomeActivity.class));
		}
		// Login is closed on both paths, so Back from the next screen does not return here.
		finish();
	}

	/**
	 * 申请新注册用户id并进入注册
	 */
	private void addReg() {
		// Guards against a second registration request while the first is pending; both callbacks
		// reset it.
		if (isReg) {
			return;
		}
		isReg = true;
		RequestInformation request = new RequestInformation(UrlHelper.ADD_REG_URL, "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException ex) {
				isReg = false;
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String content) {
				isReg = false;
				try {
					JSONObject json = new JSONObject(content);
					// optInt gives 0 when stat is missing, so such a reply falls into the message
					// branch.
					if (json.optInt("stat") == 200) {
						// The new uid must be stored before RegisterActivity starts, since
						// registration reads it from this key.
						SharedPreferenceTool.getInstance().saveString("reg_uid", json.optString("uid"));
						startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
					} else {
						Utils.showMessage(json.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}
		});
		request.execute();
	}
}
