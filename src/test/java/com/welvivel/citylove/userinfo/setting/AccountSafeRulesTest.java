/*
 * Checks the refusals of the account-safety screens: each test logs a user in (or launches a
 * screen directly) and types input that a rule must reject. It then asserts the toast, that no
 * next screen was asked for, and that the user's record in the backend store is unchanged. Field
 * checks that run before any request are tested without logging in. The last test removes the
 * user's sessions from the store so the next answer reports the ended session.
 */
package com.welvivel.citylove.userinfo.setting;

import android.app.Activity;
import android.widget.Button;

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

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the account-safety jobs: input checks, wrong passwords and codes, refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountSafeRulesTest {

	private AppHost host;
	private UserSteps steps;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new UserSteps(host);
	}

	/** 修改密码 checks the fields in order before it sends anything */
	@Test
	public void changePasswordFieldChecks() {
		// Launched without logging in, because these checks must all fail before any request is
		// sent.
		Activity change = host.launch(ChangePassWordActivity.class, null);
		steps.tap(change, R.id.change_button);
		// Each tap shows only the first rule that fails: the empty old password here, then a
		// 5-character new password (below 6), then two different new passwords.
		assertEquals("请输入原来的密码", AppHost.toast());
		AppHost.type(change, R.id.oldpassword, "secret1");
		AppHost.type(change, R.id.newpassword, "12345");
		AppHost.type(change, R.id.comfirm, "12345");
		steps.tap(change, R.id.change_button);
		assertEquals("请输入6位以上密码与确认密码", AppHost.toast());
		AppHost.type(change, R.id.newpassword, "secret2");
		AppHost.type(change, R.id.comfirm, "secret3");
		steps.tap(change, R.id.change_button);
		assertEquals("两次密码输入不相同", AppHost.toast());
	}

	/** the SMS code: none typed, none asked for, a wrong one; asking starts a countdown; the right one verifies */
	@Test
	public void smsCodeRules() {
		Store.User me = host.user("13800161001", "secret1", "Safer1", 2);
		steps.home("13800161001", "secret1");
		Activity next = host.launch(BindPhoneNextActivity.class, null);
		// With no code typed the screen reports a wrong code; with a code typed but none asked
		// for, the backend answers that the code has expired.
		steps.tap(next, R.id.finish_button);
		assertEquals("验证码不正确，请重新输入", AppHost.toast());
		AppHost.type(next, R.id.messagecode, "123456");
		steps.tap(next, R.id.finish_button);
		assertTrue(host.toastShown("验证码已失效，请重新获取"));

		steps.tap(next, R.id.code);
		steps.until(() -> AppHost.toast().startsWith("验证码已发送"));
		// Reads the code the backend stored on the user record when the code was asked for.
		String code = me.str("sms_code");
		Button ask = (Button) next.findViewById(R.id.code);
		// While the countdown runs, the ask button is disabled and its text starts with "验证码(".
		assertFalse(ask.isEnabled());
		assertTrue(ask.getText().toString().startsWith("验证码("));
		// Picks a code sure to differ from the real one: if the real code is "000000" it types
		// "000001", otherwise "000000".
		AppHost.type(next, R.id.messagecode, code.equals("000000") ? "000001" : "000000");
		steps.tap(next, R.id.finish_button);
		assertTrue(host.toastShown("验证码不正确，请重新输入"));
		// The wrong code must leave the phone field empty; only the right code at the next step
		// sets it.
		assertEquals("", me.str("phone"));
		AppHost.type(next, R.id.messagecode, code);
		steps.tap(next, R.id.finish_button);
		assertTrue(host.toastShown("手机验证成功"));
		assertEquals("13800161001", me.str("phone"));
	}

	/** before a phone step: the number's form, and the password (too short, wrong) */
	@Test
	public void phoneStepsCheckNumberAndPassword() {
		host.user("13800161002", "secret1", "Safer2", 2);
		steps.home("13800161002", "secret1");
		Activity bind = host.launch(BindPhoneActivity.class, null);
		// Seven digits fail the number check, so no password screen is asked for.
		AppHost.type(bind, R.id.phone_num, "1380016");
		steps.tap(bind, R.id.bind_button);
		assertEquals("您输入正确手机号", AppHost.toast());
		assertFalse(AppHost.startAsked());

		// Opened with the number as the "phone_num" extra that the bind screen would pass on.
		Activity check = host.launch(CheckPassWordActivity.class, new android.content.Intent().putExtra("phone_num", "13800161002"));
		AppHost.type(check, R.id.password, "12345");
		steps.tap(check, R.id.check_button);
		assertEquals("请输入6位以上密码", AppHost.toast());
		AppHost.type(check, R.id.password, "wrongpw1");
		steps.tap(check, R.id.check_button);
		assertTrue(host.toastShown("密码错误"));
		assertFalse(AppHost.startAsked());

		// The change-phone confirm screen uses its own wording for a short password and must stay
		// open after a wrong one.
		Activity confirm = host.launch(ChangePhoneConfirmAcivity.class, null);
		AppHost.type(confirm, R.id.passwordEt, "12345");
		steps.tap(confirm, R.id.topRightBtn);
		assertEquals("您输入密码少于6位", AppHost.toast());
		AppHost.type(confirm, R.id.passwordEt, "wrongpw1");
		steps.tap(confirm, R.id.topRightBtn);
		assertTrue(host.toastShown("密码错误"));
		assertFalse(AppHost.startAsked());
		assertFalse(confirm.isFinishing());
	}

	/** a new number must have the phone's form and not be another account */
	@Test
	public void changePhoneRefusesTakenNumbers() {
		Store.User me = host.user("13800161003", "secret1", "Safer3", 2);
		host.user("13800161004", "secret1", "Safer4", 1);
		steps.home("13800161003", "secret1");
		Activity change = host.launch(ChangePhoneActivity.class, null);
		// Nine digits fail the form check; the next number is the other user's account and must be
		// refused as taken.
		AppHost.type(change, R.id.phone_edittext, "138001610");
		steps.tap(change, R.id.topRightBtn);
		assertEquals("您输入正确手机号", AppHost.toast());
		AppHost.type(change, R.id.phone_edittext, "13800161004");
		steps.tap(change, R.id.topRightBtn);
		assertTrue(host.toastShown("该帐号已被使用"));
		assertFalse(change.isFinishing());
		// UserSteps resets CHANGE_PHONE to null at the start of each test, so null here means the
		// refused number was never kept for the SMS step.
		assertNull(BindPhoneNextActivity.CHANGE_PHONE);
		assertEquals("13800161003", me.account);
	}

	/** an email must look like one and not be verified by another account; the email change asks the password */
	@Test
	public void emailRules() {
		Store.User me = host.user("13800161005", "secret1", "Safer5", 2);
		Store.User other = host.user("13800161006", "secret1", "Safer6", 1);
		// A verified email on another account, which the binding below must refuse.
		other.info.put("email", "taken@mail.example");
		other.info.put("email_auth", "1");
		steps.home("13800161005", "secret1");
		Activity check = host.launch(com.welvivel.citylove.userinfo.setting.bindemail.CheckPassWordActivity.class, null);
		AppHost.type(check, R.id.passwordEt, "wrongpw1");
		steps.tap(check, R.id.checkBtn);
		assertTrue(host.toastShown("密码错误"));
		assertFalse(AppHost.startAsked());

		Activity bind = host.launch(BindEmailActivity.class, null);
		// The address form is checked first, then the backend refuses the taken address; the
		// user's email stays empty.
		AppHost.type(bind, R.id.emailEt, "not-an-email");
		steps.tap(bind, R.id.sendEmailBtn);
		assertEquals("请输入正确的邮箱地址", AppHost.toast());
		AppHost.type(bind, R.id.emailEt, "taken@mail.example");
		steps.tap(bind, R.id.sendEmailBtn);
		assertTrue(host.toastShown("该邮箱已被其他帐号绑定"));
		assertFalse(bind.isFinishing());
		assertEquals("", me.str("email"));
	}

	/** an answer with stat other than 200 (the session ended): the phone row shows it and opens nothing */
	@Test
	public void phoneRowAfterTheSessionEnded() {
		Store.User me = host.user("13800161007", "secret1", "Safer7", 2);
		Activity home = steps.myTab("13800161007", "secret1");
		Activity safe = steps.open(steps.open(home, R.id.setting), R.id.account_safe_layout);
		steps.until(() -> AppHost.texts(safe).contains("未验证 13800161007"));
		// Drops every session of this user from the store, so the next request gets an answer
		// whose stat is not 200.
		host.backend.store.sessions.values().removeIf(uid -> uid == me.uid);
		steps.tap(safe, R.id.phone_layout);
		assertTrue(host.toastShown("请先登录"));
		assertFalse(AppHost.startAsked());
	}
}
