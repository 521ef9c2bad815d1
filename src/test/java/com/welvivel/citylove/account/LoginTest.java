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
		// Each test gets its own AppHost, built after newProcess so that no preference, cookie or
		// logged-in user from an earlier test in this JVM is carried over.
		host = new AppHost();
	}

	@Test
	public void logInFromStartReachesHome() {
		Store.User u = host.user("login_home", "secret1", "Lark", 2);
		final Activity main = host.launch(MainActivity.class, null);
		// The log in button is only tapped once versionUpdateLayout shows, which needs
		// MainActivity's sync to have answered; settleUntil gives false after 20 s of real time,
		// so a silent backend fails here and not at the click.
		assertTrue("the sync answered", host.settleUntil(() -> main.findViewById(R.id.versionUpdateLayout).getVisibility() == View.VISIBLE, 20000));
		host.click(main, R.id.loginBtn);
		Activity login = host.follow();
		assertEquals(LoginActivity.class, login.getClass());
		AppHost.type(login, R.id.accountEt, "login_home");
		AppHost.type(login, R.id.passwordEt, "secret1");
		// pause moves the main looper on 600 ms, so this tap is not dropped as coming less than
		// 0.5 s after the previous one.
		host.pause();
		host.click(login, R.id.loginBtn);

		// followAsked is used because the home screen is only asked for once the backend answers
		// the login request; a bare follow could still find nothing.
		assertEquals(CityLoveHomeActivity.class, host.followAsked().getClass());
		// Both sides are checked: the app's user carries the backend's uid, the backend holds a
		// session for it, and the account is remembered under login_phone.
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

		// toastShown waits until the latest toast is exactly the backend's refusal text.
		assertTrue(host.toastShown("密码错误"));
		// A refused login asks for no screen, leaves the login screen open and opens no session on
		// the backend.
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
		// Read straight after the click's settle with no wait, because the check happens in the
		// app and nothing goes to the backend.
		assertEquals("请输入手机号或帐号", ShadowToast.getTextOfLatestToast());

		AppHost.type(login, R.id.accountEt, "login_short");
		AppHost.type(login, R.id.passwordEt, "12345");
		host.pause();
		host.click(login, R.id.loginBtn);
		assertEquals("请输入6位以上密码", ShadowToast.getTextOfLatestToast());
		// Neither refused tap asked for any screen.
		assertNull(host.follow());
	}

	/** an account whose registration is unfinished goes on with it (step 2) */
	@Test
	public void unfinishedRegistrationContinues() {
		Store.User u = host.user("login_half", "secret1", "", 1);
		// user() leaves the step at STEP_DONE, so it is set back to STEP_REGISTERING afterwards.
		u.step = Store.STEP_REGISTERING;
		Activity next = host.signIn("login_half", "secret1");
		assertEquals(RegisterNextActivity.class, next.getClass());
		// The registration screen gets its uid through the reg_uid preference.
		assertEquals(String.valueOf(u.uid), SharedPreferenceTool.getInstance().getString("reg_uid", ""));
	}

	/**
	 * the older start screen (MainActivity's screen for an unknown step): its log in button opens the
	 * log in screen for a first time, without the last account filled in
	 */
	@Test
	public void oldStartScreenLogsIn() {
		host.user("login_old", "secret1", "Owl", 2);
		// A different remembered account, so the empty field shows that a first-time login screen
		// does not fill it in.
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
}
