/*
 * Drives leaving the account: quitting from the settings, and the kick-out that the chat server
 * sends when the same account logs in on a second connection; it also reaches the help page
 * through the settings. Each test signs in through AppHost.signIn with a user made in the
 * backend's Store. Afterwards it watches both sides: Store.sessions for the login session, and
 * ChatSocketServer.current().isOnline for the chat socket. Chat events reach the app from other
 * threads in real time, so every wait goes through settleUntil with a 20 s limit.
 */
package com.welvivel.citylove.account;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvalia.lib.net.RequestInformation;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.MainActivity;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.userinfo.setting.AboutActivity;
import com.welvivel.citylove.userinfo.setting.IntroduceActivity;
import com.welvivel.citylove.userinfo.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import backend.ChatSocketServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The log out jobs: quit from the settings, and the chat server's kick-out when the account logs
 * in elsewhere; both end on the log in screen. And the help page reached from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		host = new AppHost();
	}

	@Test
	public void quitFromSettingsReturnsToLogin() {
		Store.User u = host.user("logout_quit", "secret1", "Quail", 2);
		Store.User next = host.user("logout_next", "secret1", "Newt", 1);
		Activity setting = settings(host.signIn("logout_quit", "secret1"));
		assertTrue(host.backend.store.sessions.containsValue(u.uid));
		// The chat socket logs in after the home screen shows, so the test waits until the chat
		// server lists the user online; only then does the later offline check mean the quit
		// released it.
		assertTrue(host.settleUntil(() -> ChatSocketServer.current().isOnline(u.uid), 20000));

		host.pause();
		host.click(setting, R.id.logout_button);
		// The quit first asks for MainActivity, and MainActivity then asks for LoginActivity, so
		// two followAsked calls are needed, in this order.
		Activity main = host.followAsked();
		assertEquals(MainActivity.class, main.getClass());
		assertFalse("the server closed the session", host.backend.store.sessions.containsValue(u.uid));
		assertEquals(LoginActivity.class, host.followAsked().getClass());
		assertTrue("the chat server let the user go", host.settleUntil(() -> !ChatSocketServer.current().isOnline(u.uid), 20000));

		// another user logs in in the same run: the chat socket logs in as that user
		host.signIn("logout_next", "secret1");
		// No newProcess runs between the two users, so this checks that the chat socket logs in
		// again as the new user within the same run.
		assertTrue(host.settleUntil(() -> ChatSocketServer.current().isOnline(next.uid), 20000));
	}

	/** the same account logs in on another device: the chat server kicks this one out to the log in screen */
	@Test
	public void kickoutOnChatSocketReturnsToLogin() throws Exception {
		Store.User u = host.user("logout_kick", "secret1", "Kite", 1);
		host.signIn("logout_kick", "secret1");
		// Utils.isSocketLogin is the app's own flag that its chat socket logged in; newProcess set
		// it to false at the start.
		assertTrue("the chat socket logged in", host.settleUntil(() -> Utils.isSocketLogin, 20000));

		// A fresh backend session for the same user plays the second device's login.
		host.backend.store.openSession(u);
		Socket other = new Socket(backend.BackendServer.HOST, host.backend.chatPort());
		OutputStream out = other.getOutputStream();
		// A newline-ended login line whose validate field is itself a JSON string holding the uid,
		// hence the doubled escaping.
		out.write(("{\"type\":\"login\",\"validate\":\"{\\\"uid\\\":\\\"" + u.uid + "\\\"}\"}\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		// Blocks until the chat server writes a line back on the second connection.
		new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));

		Dialog kicked = ShadowDialog.getLatestDialog();
		assertEquals("您的账号在别处登录", ((TextView) kicked.findViewById(R.id.msgTv)).getText().toString());
		kicked.findViewById(R.id.button_yes).performClick();
		host.settle();
		// The default "x" tells an absent key apart from one saved as an empty string; the test
		// expects the cookie to be stored as "".
		assertEquals("", SharedPreferenceTool.getInstance().getString(RequestInformation.COOKIE_PREF_KEY, "x"));

		// the app restarts itself with an alarm
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Fires the PendingIntent of the alarm the app scheduled, without waiting for its time to
		// come.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		assertEquals(MainActivity.class, host.follow().getClass());
		// As after a quit, MainActivity comes first and then asks for the login screen.
		assertEquals(LoginActivity.class, host.followAsked().getClass());
		// The second connection stays open until the checks are done.
		other.close();
	}

	/** settings, about, the function introduction: the help page the server gives */
	@Test
	public void introducePageShowsServerHelp() {
		host.user("logout_intro", "secret1", "Ibis", 2);
		Activity setting = settings(host.signIn("logout_intro", "secret1"));
		host.pause();
		host.click(setting, R.id.about_layout);
		Activity about = host.follow();
		assertEquals(AboutActivity.class, about.getClass());
		host.pause();
		host.click(about, R.id.introduce_layout);
		Activity intro = host.follow();
		assertEquals(IntroduceActivity.class, intro.getClass());
		final WebView page = (WebView) intro.findViewById(R.id.introduceWv);
		// The page text is loaded into the WebView only after the backend answers, so the test
		// waits for loadDataWithBaseURL to have been called.
		assertTrue(host.settleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 20000));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("功能介绍"));
	}

	/** home, the "my" tab, its settings row */
	private Activity settings(Activity home) {
		host.pause();
		// Both taps land on the home activity's own views; only the tap on the settings row asks
		// for a new screen, which follow then starts.
		host.click(home, R.id.maintab_layout_5);
		host.pause();
		host.click(home, R.id.setting);
		Activity setting = host.follow();
		assertEquals(SettingActivity.class, setting.getClass());
		return setting;
	}
}
