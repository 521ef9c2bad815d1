/*
 * Account security screen that shows the bound phone and email, opens bind prompts, opens the
 * password change screen and logs the user out. On each onResume, getPhoneEmail loads the basic
 * profile and fills the labels, then chains firstCheckPhone to add a verification prefix to the
 * phone label. Tapping the phone or email row first asks the server for the auth state, then opens
 * BindPromptActivity with the matching type. A broadcast receiver is registered in setContentView
 * and unregistered in onDestroy; it marks the email as bound while the screen is alive. Logout
 * goes through a confirmation dialog before doQuit.
 */
package com.welvivel.citylove.userinfo.setting;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.userinfo.setting.bindemail.entity.BindEmailEntity;
import com.welvivel.citylove.userinfo.setting.bindphone.entity.BindPhoneEntity;
import com.welvivel.citylove.userinfo.setting.entity.SettingUserInfo;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.view.EditTextDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountSafeActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener,
		UpdateEmailAuthStateReciver.UpdateEmailAuthStateListener {

	/**
	 * Holds the account number; after each refresh firstCheckPhone rewrites it with a status
	 * prefix, for example 12345678901 becomes "已验证 12345678901".
	 */
	private TextView phoneTextView;
	private TextView emailTextView;
	private TextView change_password;
	/**
	 * Account value from the latest profile/basic response, also persisted under the "login_phone"
	 * preference key.
	 */
	private String phonenum;
	/**
	 * Registered in setContentView and unregistered in onDestroy; the two calls must stay paired,
	 * because unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private UpdateEmailAuthStateReciver reciver;

	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_my_info_setting_account_safe);

		TitleNavView topLayout = new TitleNavView(
				this.findViewById(R.id.topLayout), "帐号安全", this, false, false);
		Button backButton = (Button) findViewById(R.id.topLayout)
				.findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		RelativeLayout phone_layout = (RelativeLayout) findViewById(R.id.phone_layout);
		phone_layout.setOnClickListener(this);
		phoneTextView = (TextView) phone_layout.findViewById(R.id.phone);

		RelativeLayout email_layout = (RelativeLayout) findViewById(R.id.email_layout);
		email_layout.setOnClickListener(this);
		emailTextView = (TextView) email_layout.findViewById(R.id.email);

		RelativeLayout change_password_layout = (RelativeLayout) findViewById(R.id.change_password_layout);
		change_password_layout.setOnClickListener(this);
		change_password = (TextView) change_password_layout
				.findViewById(R.id.change_password);

		// Lets the email label switch to bound while this screen stays open, without waiting for
		// the next onResume; the action string must match the one the broadcast sender uses.
		reciver = new UpdateEmailAuthStateReciver();
		reciver.setListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welvivel.citylove.update.email.state");
		registerReceiver(reciver, intentFilter);

		findViewById(R.id.logout_button).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-fetches on every resume, so the labels reflect changes made on bind screens opened
		// from here. The fetch resets the phone label before firstCheckPhone adds its prefix, so
		// prefixes do not pile up.
		getPhoneEmail();
	}

	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Taps that BtnClickUtils reports as a fast double click are dropped, so one tap cannot
		// fire two requests or open two screens.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.back:
				this.finish();
				break;
			// Logout is not immediate: it only shows the confirmation dialog.
			case R.id.logout_button:
				exitApp();
				break;
			// The phone and email rows query the server for the current auth state before choosing
			// which prompt to open.
			case R.id.phone_layout:
				checkPhone();
				break;
			case R.id.email_layout:
				checkEmail();
				break;
			case R.id.change_password_layout:
				Intent intent = new Intent(AccountSafeActivity.this,
						ChangePassWordActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onBack() {
		this.finish();
	}

	@Override
	public void onTopRightEvent() {

	}

	/**
	 * Called by the receiver; applies the same green bound style that getPhoneEmail uses for a
	 * non-empty email.
	 */
	@Override
	public void onUpdateEmailState() {
		Trace.d("更新邮箱验证状态");
		if (emailTextView != null) {
			emailTextView.setTextColor(0xff7cfc00);
			emailTextView.setText("已绑定");
		}
	}

	/**
	 * Created on the first logout tap and reused afterwards, so its listener, message and settings
	 * are applied only once.
	 */
	private CustomDialog userBlackDialog;

	private void exitApp() {
		if (userBlackDialog == null) {
			userBlackDialog = new CustomDialog(AccountSafeActivity.this,
					new CustomDialogListener() {

						@Override
						public void onDialogClosed(int closeType) {
							// Only the positive button logs out; any other close type leaves the
							// session as it is.
							switch (closeType) {
							case CustomDialogListener.BUTTON_POSITIVE:
								doQuit();
								break;
							default:
								break;

							}
						}
					});
			userBlackDialog.setCustomMessage("退出后,你将不能接收到别人的信息,别人也不能找到你,是否退出?");
			userBlackDialog.setCancelable(true);
			userBlackDialog.setType(2);
		}
		if (null != userBlackDialog) {
			userBlackDialog.show();
		}
	}

	/**
	 * Asks the server to end the session. Only on stat 200 does it clear local state: cookies, the
	 * value stored under the phone key, any open chat room and the message socket, and then it
	 * opens the login screen. A non-200 stat shows the server message, and a null response does
	 * nothing.
	 */
	private void doQuit() {
		RequestInformation request = new RequestInformation("http://api.service.example/profile/quit",
				"GET");
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				if (null != callback) {
					if (callback.getStat() == 200) {
						CityLoveApplication.removeAllCookie();
						SharedPreferenceTool.getInstance().saveString(
								"phone.app100646015.twsapp.com", "");
						// Room teardown runs only when a room id is set or the player control is
						// showing; setChangeRoom(true) precedes the exit call, and resources are
						// released last.
						if (ChatRoomManager.getInstance().getCurrRoomGid() != 0
								|| ChatRoomManager.getInstance()
										.isPlayerCtrlShow()) {// 在房间或处于房间内退出
							ChatRoomManager.getInstance().setChangeRoom(true);
							ChatRoomManager.getInstance()
									.onCloseWindowCtrlAndExitRoom();
							ChatRoomManager.getInstance().releaseRes();
						}
						// 退出应用
						Utils.isExitLogin = true;
						// The socket is shut down after the exit-login flag is set and before
						// LoginActivity starts.
						SocketManager.getInstance(AccountSafeActivity.this)
								.shutdown();
						startActivity(new Intent(AccountSafeActivity.this,
								LoginActivity.class));
					} else {
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException t) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	private void restartApplication() {
		android.app.ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);

		manager.restartPackage(MobileConfig.getMobileConfig(
				AccountSafeActivity.this).getPackageName());
	}

	/**
	 * On stat 200, fills the phone label and stores the account. It shows a green "已绑定" when the
	 * email is non-null and non-empty, otherwise "未绑定", and then chains firstCheckPhone. Other
	 * stats are ignored without a message.
	 */
	private void getPhoneEmail() {
		RequestInformation request = new RequestInformation("http://api.service.example/profile/basic",
				"GET");
		request.setCallback(new JsonCallback<SettingUserInfo>() {

			@Override
			public void onCallback(SettingUserInfo callback) {
				if (null != callback) {
					if (callback.getStat() == 200) {
						phonenum = callback.getUserinfo().getAccount();
						SharedPreferenceTool.getInstance().saveString(
								"login_phone", phonenum);
						phoneTextView.setText(phonenum);

						String email = callback.getUserinfo().getEmail();
						if (null != email && !email.equals("")) {
							emailTextView.setTextColor(0xff7cfc00);
							emailTextView.setText("已绑定");
						} else {
							emailTextView.setText("未绑定");
						}

						// Must run after phoneTextView.setText(phonenum), because firstCheckPhone
						// prefixes whatever text the label holds when its response arrives.
						firstCheckPhone();
					}
				}
			}

			@Override
			public void onFailure(AppException t) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(SettingUserInfo.class));
		request.execute();
	}

	private void showPhoneDialog() {
		final EditTextDialog mEditTextDialog = new EditTextDialog(
				AccountSafeActivity.this, "");
		mEditTextDialog.setTitle("填写手机号码");
		mEditTextDialog.setButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEditTextDialog.cancel();
					}
				}, "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phoneNumber = mEditTextDialog.getText();
						if (null == phoneNumber) {
							mEditTextDialog.requestFocus();
							Utils.showMessage("您输入手机号码");
						} else if (!(matchPhone(phoneNumber))) {
							Utils.showMessage("您输入手机号码");
						} else {
							phoneTextView.setText(phoneNumber);
							doModify("account", phoneNumber);
							mEditTextDialog.dismiss();
						}

					}
				});
		mEditTextDialog.show();
	}

	private void showEmailDialog() {
		final EditTextDialog mEditTextDialog = new EditTextDialog(
				AccountSafeActivity.this, "");
		mEditTextDialog.setTitle("填写邮箱地址");
		mEditTextDialog.setButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEditTextDialog.cancel();
					}
				}, "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String getemail = mEditTextDialog.getText();
						if (null == getemail) {
							mEditTextDialog.requestFocus();
							Utils.showMessage("您输入邮箱地址");
						} else if (!(matchEmail(getemail))) {
							Utils.showMessage("您输入正确邮箱地址");
						} else {
							emailTextView.setText(getemail);
							doModify("email", getemail);
							mEditTextDialog.dismiss();
						}

					}
				});
		mEditTextDialog.show();
	}

	private boolean matchPhone(String str) {
		String regex = "(\\d{11})|(\\+\\d{3,})";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	private boolean matchEmail(String str) {
		String reg = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	private void doModify(String name, String phoneNumber) {
		RequestInformation request = new RequestInformation(
				"http://api.service.example/profile/modify", "POST");
		request.addPostParams(name, phoneNumber);
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				if (null != callback) {
					if (callback.getStat() == 200) {
						Utils.showMessage("修改成功");
					} else {
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException t) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/**
	 * Routes by email_auth: "1" opens the prompt as ALREADY_BIND_EMAIL_TYPE, and any other value
	 * opens it as NO_BIND_EMIAL_TYPE. Unlike checkPhone, a non-200 stat shows nothing here.
	 */
	private void checkEmail() {
		RequestInformation request = new RequestInformation("http://api.service.example/profile/email", "GET");
		request.setCallback(new JsonCallback<BindEmailEntity>() {
			@Override
			public void onCallback(BindEmailEntity callback) {
				if (null != callback) {
					if (callback.getStat() == 200) {

						String isBiundEmail = callback.getEmail();
						if (callback.getEmail_auth().equals("1")) {

							Intent intent = new Intent(
									AccountSafeActivity.this,
									BindPromptActivity.class);
							intent.putExtra(
									BindPromptActivity.INTENT_BIND_KEY,
									BindPromptActivity.ALREADY_BIND_EMAIL_TYPE);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									AccountSafeActivity.this,
									BindPromptActivity.class);
							intent.putExtra(BindPromptActivity.INTENT_BIND_KEY,
									BindPromptActivity.NO_BIND_EMIAL_TYPE);
							startActivity(intent);
						}
					}

				}
			}

			@Override
			public void onFailure(AppException t) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BindEmailEntity.class));
		request.execute();
	}

	/**
	 * Same endpoint as firstCheckPhone but used for navigation: phone_auth "1" opens
	 * ALREADY_BIND_PHONE_TYPE, and anything else opens NO_BIND_PHONE_TYPE. A non-200 stat shows
	 * the server message, and a network failure uses Utils.requestErrorTips.
	 */
	private void checkPhone() {
		RequestInformation request = new RequestInformation(
				"http://api.service.example/profile/phone", "GET");
		request.setCallback(new JsonCallback<BindPhoneEntity>() {
			@Override
			public void onCallback(BindPhoneEntity callback) {
				if (null != callback) {
					if (callback.getStat() == 200) {
						if (callback.getPhone_auth().equals("1")) {
							Intent intent = new Intent(
									AccountSafeActivity.this,
									BindPromptActivity.class);
							intent.putExtra(
									BindPromptActivity.INTENT_BIND_KEY,
									BindPromptActivity.ALREADY_BIND_PHONE_TYPE);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									AccountSafeActivity.this,
									BindPromptActivity.class);
							intent.putExtra(BindPromptActivity.INTENT_BIND_KEY,
									BindPromptActivity.NO_BIND_PHONE_TYPE);
							startActivity(intent);
						}
					} else {
						Utils.showMessage(callback.getMsg());
					}

				}
			}

			@Override
			public void onFailure(AppException t) {
				Utils.requestErrorTips();
			}
		}.setReturnType(BindPhoneEntity.class));
		request.execute();
	}

	/**
	 * Decorates the label without navigating: phone_auth "1" prepends "已验证 " and turns it green,
	 * and anything else prepends "未验证 ". A non-200 stat leaves the label unchanged.
	 */
	private void firstCheckPhone() {
		RequestInformation request = new RequestInformation(
				"http://api.service.example/profile/phone", "GET");
		request.setCallback(new JsonCallback<BindPhoneEntity>() {
			@Override
			public void onCallback(BindPhoneEntity callback) {
				if (null != callback) {
					if (callback.getStat() == 200) {
						if (callback.getPhone_auth().equals("1")) {
							phoneTextView.setText("已验证 "
									+ phoneTextView.getText().toString());
							phoneTextView.setTextColor(0xff7cfc00);
						} else {
							phoneTextView.setText("未验证 "
									+ phoneTextView.getText().toString());
						}
					}

				}
			}

			@Override
			public void onFailure(AppException t) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BindPhoneEntity.class));
		request.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in setContentView.
		unregisterReceiver(reciver);
	}
}
