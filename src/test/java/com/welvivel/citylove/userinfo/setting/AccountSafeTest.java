/*
 * Walks the account-safety flows end to end: log in, open settings and then account safety, and
 * drive each step screen the app asks to start. Results are checked in the app's toasts and texts,
 * and in the backend store's user record. The SMS code is read from the toast that reports it was
 * sent. The home and settings screens are kept in fields so a test can go back through them and
 * reopen settings.
 */
package com.welvivel.citylove.userinfo.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.friends.UserSteps;
import com.welvivel.citylove.userinfo.setting.bindemail.BindEmailActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.BindPhoneActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.BindPhoneNextActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.ChangePhoneActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.ChangePhoneConfirmAcivity;
import com.welvivel.citylove.userinfo.setting.bindphone.CheckPassWordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ChatSocketServer;
import backend.Settings;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account safety: verify and change the phone (SMS code), bind an email, change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountSafeTest {

	private AppHost host;
	private UserSteps steps;
	/**
	 * Set by accountSafe so a test can return through settings to home and reopen them.
	 */
	private Activity home;
	private Activity setting;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new UserSteps(host);
	}

	/** my tab → 设置 → 账号与安全 */
	private Activity accountSafe(String account) {
		home = steps.myTab(account, "secret1");
		setting = steps.open(home, R.id.setting);
		Activity safe = steps.open(setting, R.id.account_safe_layout);
		// The label of the phone row is either unverified or verified plus the account; waiting
		// for either means the account info has loaded.
		steps.until(() -> AppHost.texts(safe).contains("未验证 " + account) || AppHost.texts(safe).contains("已验证 " + account));
		return safe;
	}

	/** the code the backend sent (its answer tells it, there being no SMS service) */
	private String smsCode() {
		// Waits for the sent-code toast, then takes its last six characters as the code, so a
		// toast ending in "…123456" yields "123456".
		steps.until(() -> AppHost.toast() != null && AppHost.toast().startsWith("验证码已发送"));
		String t = AppHost.toast();
		return t.substring(t.length() - 6);
	}

	/** 手机号 → 验证手机号 → my number → my password → 获取验证码 → the code: the phone is verified */
	@Test
	public void verifyThePhoneBySmsCode() {
		Store.User me = host.user("13800160001", "secret1", "Safe1", 2);
		Activity safe = accountSafe("13800160001");
		assertTrue(AppHost.texts(safe).contains("未验证 13800160001"));

		Activity prompt = steps.open(safe, R.id.phone_layout);
		assertTrue(prompt instanceof BindPromptActivity);
		Activity bind = steps.open(prompt, R.id.AuthBindBtn);
		assertTrue(bind instanceof BindPhoneActivity);
		AppHost.type(bind, R.id.phone_num, "13800160001");
		Activity check = steps.open(bind, R.id.bind_button);
		assertTrue(check instanceof CheckPassWordActivity);
		AppHost.type(check, R.id.password, "wrong12");
		steps.tap(check, R.id.check_button);
		assertTrue(host.toastShown("密码错误"));
		// Counts this user's sessions after the wrong password, so the assertion below proves the
		// right password added exactly one login.
		int sessions = java.util.Collections.frequency(host.backend.store.sessions.values(), me.uid);
		AppHost.type(check, R.id.password, "secret1");
		Activity next = steps.open(check, R.id.check_button);
		assertTrue(next instanceof BindPhoneNextActivity);
		assertEquals("the check logged in again", sessions + 1, java.util.Collections.frequency(host.backend.store.sessions.values(), me.uid));

		steps.tap(next, R.id.code);
		AppHost.type(next, R.id.messagecode, smsCode());
		steps.tap(next, R.id.finish_button);
		assertTrue(host.toastShown("手机验证成功"));
		assertTrue(next.isFinishing());
		assertEquals("13800160001", me.str("phone"));

		// Going back must make the safety screen reload and show the phone as verified.
		host.back(next, bind);
		host.back(bind, safe);
		steps.until(() -> AppHost.texts(safe).contains("已验证 13800160001"));
		assertTrue(AppHost.texts(safe).contains("已验证 13800160001"));

		// the settings opened anew tell the account is protected
		host.back(safe, setting);
		host.back(setting, home);
		Activity again = steps.open(home, R.id.setting);
		// until returns whether the condition held in time, so the protected label is asserted,
		// not just awaited.
		assertTrue(steps.until(() -> AppHost.texts(again).contains("已保护")));
	}

	/** 手机号 → 更改手机号 → my password → the new number; then verifying sends the code to it */
	@Test
	public void changeThePhoneAndVerifyTheNewOne() {
		Store.User me = host.user("13800160002", "secret1", "Safe2", 2);
		Activity safe = accountSafe("13800160002");
		Activity prompt = steps.open(safe, R.id.phone_layout);
		Activity confirm = steps.open(prompt, R.id.changeBindBtn);
		assertTrue(confirm instanceof ChangePhoneConfirmAcivity);
		AppHost.type(confirm, R.id.passwordEt, "secret1");
		Activity change = steps.open(confirm, R.id.topRightBtn);
		assertTrue(change instanceof ChangePhoneActivity);
		AppHost.type(change, R.id.phone_edittext, "13800169992");
		steps.tap(change, R.id.topRightBtn);
		// The change finishes its screen only once the backend accepts it; the account then is the
		// new number.
		steps.until(() -> change.isFinishing());
		assertEquals("13800169992", me.account);

		host.back(change, safe);
		// The phone row shows the new number as unverified, so it can be verified next.
		steps.until(() -> AppHost.texts(safe).contains("未验证 13800169992"));
		Activity prompt2 = steps.open(safe, R.id.phone_layout);
		Activity bind = steps.open(prompt2, R.id.AuthBindBtn);
		AppHost.type(bind, R.id.phone_num, "13800169992");
		Activity check = steps.open(bind, R.id.bind_button);
		AppHost.type(check, R.id.password, "secret1");
		Activity next = steps.open(check, R.id.check_button);
		// the changed number gets its code as the screen opens
		String code = smsCode();
		assertTrue(AppHost.texts(next).toString().contains("13800169992"));
		AppHost.type(next, R.id.messagecode, code);
		steps.tap(next, R.id.finish_button);
		assertTrue(host.toastShown("手机验证成功"));
		assertEquals("13800169992", me.str("phone"));
		// Verifying also stores the number as the saved login phone, read with an empty default.
		assertEquals("13800169992", SharedPreferenceTool.getInstance().getString("login_phone", ""));
	}

	/** 邮箱 → 绑定邮箱 → the address: the mail is sent; its link verified, the app hears it (emailauth) */
	@Test
	public void bindAnEmailAndHearItVerified() {
		Store.User me = host.user("13800160003", "secret1", "Safe3", 2);
		Activity safe = accountSafe("13800160003");
		assertTrue(AppHost.texts(safe).contains("未绑定"));
		Activity prompt = steps.open(safe, R.id.email_layout);
		assertTrue(AppHost.texts(prompt).contains("绑定邮箱"));
		Activity bind = steps.open(prompt, R.id.AuthBindBtn);
		assertTrue(bind instanceof BindEmailActivity);
		AppHost.type(bind, R.id.emailEt, "safe3@mail.example");
		steps.tap(bind, R.id.sendEmailBtn);
		// Sending the mail stores the address on the user at once, before it is verified.
		assertTrue(host.toastShown("验证邮件已发送至safe3@mail.example，请登录邮箱完成验证"));
		assertEquals("safe3@mail.example", me.str("email"));
		host.back(bind, safe);
		steps.until(() -> AppHost.texts(safe).contains("已绑定"));

		// Waits until the user's chat connection is online at the socket server before the mail is
		// marked verified. The verification is asserted to succeed, and then the email-state
		// broadcast must arrive.
		assertTrue(steps.until(() -> ChatSocketServer.current().isOnline(me.uid)));
		assertTrue(Settings.mailVerified(host.backend.store, me.uid));
		steps.until(() -> emailStateHeard());
		assertTrue(emailStateHeard());

		// verified: the prompt offers only the change, which asks for the password first
		Activity prompt2 = steps.open(safe, R.id.email_layout);
		// Once the mail is verified, the bind button is gone and only the change remains, which
		// first checks the password.
		assertEquals(View.GONE, prompt2.findViewById(R.id.AuthBindBtn).getVisibility());
		Activity check = steps.open(prompt2, R.id.changeBindBtn);
		AppHost.type(check, R.id.passwordEt, "secret1");
		assertTrue(steps.open(check, R.id.checkBtn) instanceof BindEmailActivity);
	}

	/**
	 * Scans every broadcast Robolectric recorded for the application and returns true on the first
	 * with the email-state action.
	 */
	private static boolean emailStateHeard() {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.welvivel.citylove.update.email.state".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** 修改密码 posts to an https:// address (through the stand-in's TLS tunnel): the server keeps the new md5 */
	@Test
	public void changePassword() {
		Store.User me = host.user("13800160004", "secret1", "Safe4", 2);
		Activity safe = accountSafe("13800160004");
		Activity change = steps.open(safe, R.id.change_password_layout);
		AppHost.type(change, R.id.oldpassword, "secret1");
		AppHost.type(change, R.id.newpassword, "secret2");
		AppHost.type(change, R.id.comfirm, "secret2");
		steps.tap(change, R.id.change_button);
		assertTrue(host.toastShown("修改成功"));
		// The server keeps Utils.encryption of the new password, not the plain text.
		assertEquals(Utils.encryption("secret2"), me.password);
		assertTrue(change.isFinishing());
	}
}
