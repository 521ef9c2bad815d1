package com.welvivel.citylove.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.CityLoveHomeActivity;
import com.welvivel.citylove.home.MainActivity;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.login.OldLoginActivity;
import com.welvivel.citylove.register.RegisterNextActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.BindPhoneNextActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.CheckPassWordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The log in job: from the start screen's log in button, with an account (or phone) and password;
 * the server's refusal shown; the older start screen; the password check that logs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		host = new AppHost();
	}

	@Test
	public void logInFromStartReachesHome() {
		Store.User u = host.user("login_home", "secret1", "Lark", 2);
		final Activity main = host.launch(MainActivity.class, null);
		assertTrue("the sync answered", host.settleUntil(() -> main.findViewById(R.id.versionUpdateLayout).getVisibility() == View.VISIBLE, 20000));
		host.click(main, R.id.loginBtn);
		Activity login = host.follow();
		assertEquals(LoginActivity.class, login.getClass());
		AppHost.type(login, R.id.accountEt, "login_home");
		AppHost.type(login, R.id.passwordEt, "secret1");
		host.pause();
		host.click(login, R.id.loginBtn);

		assertEquals(CityLoveHomeActivity.class, host.followAsked().getClass());
		assertEquals(String.valueOf(u.uid), CityLoveApplication.getUserInfo().getUid());
		assertTrue("the server has the session", host.backend.store.sessions.containsValue(u.uid));
		assertEquals("login_home", SharedPreferenceTool.getInstance().getString("login_phone", ""));
	}

	@Test
	public void wrongPasswordIsRefusedWithServerMessage() {
		Store.User u = host.user("login_wrong", "secret1", "Wren", 1);
		Activity login = host.launch(LoginActivity.class, null);
		AppHost.type(login, R.id.accountEt, "login_wrong");
		AppHost.type(login, R.id.passwordEt, "secret2");
		host.click(login, R.id.loginBtn);

		assertTrue(host.toastShown("密码错误"));
		assertNull(host.follow());
		assertFalse(login.isFinishing());
		assertFalse(host.backend.store.sessions.containsValue(u.uid));
	}

	/** empty or short fields are not sent: the first that fails is named */
	@Test
	public void emptyAccountOrShortPasswordIsNotSent() {
		Activity login = host.launch(LoginActivity.class, null);
		AppHost.type(login, R.id.passwordEt, "secret1");
		host.click(login, R.id.loginBtn);
		assertEquals("请输入手机号或帐号", ShadowToast.getTextOfLatestToast());

		AppHost.type(login, R.id.accountEt, "login_short");
		AppHost.type(login, R.id.passwordEt, "12345");
		host.pause();
		host.click(login, R.id.loginBtn);
		assertEquals("请输入6位以上密码", ShadowToast.getTextOfLatestToast());
		assertNull(host.follow());
	}

	/** an account whose registration is unfinished goes on with it (step 2) */
	@Test
	public void unfinishedRegistrationContinues() {
		Store.User u = host.user("login_half", "secret1", "", 1);
		u.step = Store.STEP_REGISTERING;
		Activity next = host.signIn("login_half", "secret1");
		assertEquals(RegisterNextActivity.class, next.getClass());
		assertEquals(String.valueOf(u.uid), SharedPreferenceTool.getInstance().getString("reg_uid", ""));
	}

	/**
	 * the older start screen (MainActivity's screen for an unknown step): its log in button opens the
	 * log in screen for a first time, without the last account filled in
	 */
	@Test
	public void oldStartScreenLogsIn() {
		host.user("login_old", "secret1", "Owl", 2);
		SharedPreferenceTool.getInstance().saveString("login_phone", "someone_else");
		Intent first = new Intent();
		first.putExtra("first_time", true);
		Activity old = host.launch(OldLoginActivity.class, first);
		host.click(old, R.id.topRightBtn);
		Activity login = host.follow();
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals("", ((EditText) login.findViewById(R.id.accountEt)).getText().toString());

		AppHost.type(login, R.id.accountEt, "login_old");
		AppHost.type(login, R.id.passwordEt, "secret1");
		host.pause();
		host.click(login, R.id.loginBtn);
		assertEquals(CityLoveHomeActivity.class, host.followAsked().getClass());
	}

	/**
	 * settings, account safety, the phone, "verify phone", the phone typed: the password check logs in
	 * again with that phone and the password typed before the code is sent
	 */
	@Test
	public void passwordCheckLogsInAgain() {
		Store.User u = host.user("13800001111", "secret1", "Finch", 2);
		Activity home = host.signIn("13800001111", "secret1");
		host.pause();
		host.click(home, R.id.maintab_layout_5);
		host.pause();
		host.click(home, R.id.setting);
		Activity setting = host.follow();
		host.pause();
		host.click(setting, R.id.account_safe_layout);
		Activity safe = host.follow();
		host.pause();
		host.click(safe, R.id.phone_layout);
		Activity prompt = host.followAsked();
		host.pause();
		host.click(prompt, R.id.AuthBindBtn);
		Activity bind = host.follow();
		AppHost.type(bind, R.id.phone_num, "13800001111");
		host.pause();
		host.click(bind, R.id.bind_button);
		Activity check = host.follow();
		assertEquals(CheckPassWordActivity.class, check.getClass());
		int sessions = count(u.uid);

		AppHost.type(check, R.id.password, "wrong12");
		host.pause();
		host.click(check, R.id.check_button);
		assertTrue(host.toastShown("密码错误"));
		assertNull(host.follow());

		AppHost.type(check, R.id.password, "secret1");
		host.pause();
		host.click(check, R.id.check_button);
		Activity next = host.followAsked();
		assertEquals(BindPhoneNextActivity.class, next.getClass());
		assertEquals("13800001111", next.getIntent().getStringExtra("phone_num"));
		assertEquals("logged in again", sessions + 1, count(u.uid));
	}

	private int count(int uid) {
		int n = 0;
		for (Integer v : host.backend.store.sessions.values()) {
			if (v == uid) {
				n++;
			}
		}
		return n;
	}
}
