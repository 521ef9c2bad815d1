/*
 * Start screen offering three paths: the top-right button opens LoginActivity, start opens
 * RectPhoto when the device has a camera, and useRegBtn asks the server for a new registration
 * uid. A successful registration request saves the uid to shared preferences, then opens
 * RegisterNextActivity. Each opened screen gets a first-time flag.
 */
package com.welvivel.citylove.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.rectphoto.RectPhoto;
import com.welvivel.citylove.register.RegisterNextActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OldLoginActivity extends BaseFragmentActivity implements
		OnClickListener {

	private Button start, login;
	/**
	 * True while a registration request is in flight; reset in both the failure and success
	 * callbacks.
	 */
	private boolean isReg = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_find_layout);
	}

	@Override
	protected void initializeViews() {
		start = (Button) findViewById(R.id.start);
		login = (Button) findViewById(R.id.useRegBtn);
		// The layout's top-right button is reused as a text-only login button, its background
		// cleared with resource 0.
		Button topRightBtn = (Button) findViewById(R.id.topRightBtn);
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		topRightBtn.setBackgroundResource(0);
		topRightBtn.setText("登陆");
	}

	@Override
	protected void initializeData() {
		start.setOnClickListener(this);
		login.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Taps that BtnClickUtils reports as too fast a repeat are dropped before any screen is
		// opened.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (view.getId()) {
		case R.id.topRightBtn:
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("first_time", true);
			startActivity(intent);
			break;
		case R.id.start:
			// Without a camera feature the user only gets a message and RectPhoto is never
			// started.
			if (checkCameraHardware(OldLoginActivity.this)) {
				Intent intentRectPhone = new Intent(this, RectPhoto.class);
				intentRectPhone.putExtra("first_time_key", true);
				startActivity(intentRectPhone);
			} else {
				Utils.showMessage("不支持摄像");
			}
			break;
		case R.id.useRegBtn:
			addReg();
			break;
		}
	}

	/** Check if this device has a camera */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * 申请新注册用户id并进入注册下一步
	 */
	private void addReg() {
		// Guards against sending a second registration request while one is pending.
		if (isReg) {
			return;
		}
		isReg = true;
		RequestInformation requestInformation = new RequestInformation(
				UrlHelper.ADD_REG_URL, "GET");
		requestInformation.setCallback(new StringCallback() {
			@Override
			public void onFailure(AppException e) {
				isReg = false;
			}

			@Override
			public void onCallback(String callback) {
				isReg = false;
				try {
					JSONObject json = new JSONObject(callback);
					int stat = json.optInt("stat");
					// Only stat 200 counts as success. A missing stat reads as 0 through optInt,
					// so the server's msg is shown instead.
					if (stat == 200) {
						Trace.d("reg uid:" + json.optString("uid"));
						// Saved under reg_uid before RegisterNextActivity starts, so that screen
						// can read it.
						SharedPreferenceTool.getInstance().saveString(
								"reg_uid", json.optString("uid"));
						Intent intent = new Intent(OldLoginActivity.this,
								RegisterNextActivity.class);
						intent.putExtra("first_time", true);
						startActivity(intent);
					} else {
						Utils.showMessage(json.optString("msg"));
					}
				} catch (JSONException e) {
					// Malformed responses are only logged. isReg was already reset above, so the
					// user can retry.
					e.printStackTrace();
				}

			}
		});
		requestInformation.execute();
	}

}
