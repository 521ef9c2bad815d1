package com.welvivel.citylove.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvalia.utils.LoadAddress;
import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.CityLoveHomeActivity;
import com.welvivel.citylove.home.MainActivity;
import com.welvivel.citylove.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start job: MainActivity syncs with the backend stand-in (device, version, position) and
 * routes by the step the server gives; a new version shows the guide first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		host = new AppHost();
	}

	/** a new device: the sync gives step 1 and the guide shows with its log in and register buttons */
	@Test
	public void newDeviceReachesGuideWithLoginAndRegister() {
		Activity main = host.launch(MainActivity.class, null);
		final RelativeLayout guide = (RelativeLayout) main.findViewById(R.id.versionUpdateLayout);
		assertTrue("the sync answered", host.settleUntil(() -> guide.getVisibility() == View.VISIBLE, 20000));
		assertTrue(guide.getChildAt(0) instanceof ViewPager);
		assertEquals(4, ((ViewPager) guide.getChildAt(0)).getAdapter().getCount());
		LinearLayout buttons = (LinearLayout) guide.getChildAt(2);
		assertEquals(2, buttons.getChildCount());
		assertNull("step 1 waits on the guide", host.follow());

		host.pause();
		buttons.getChildAt(0).performClick();
		assertEquals(LoginActivity.class, host.follow().getClass());
	}

	/**
	 * a registered user with a session: the sync gives step 3 and the user's info, with the
	 * device's position; the app goes straight on to the home screen
	 */
	@Test
	public void registeredUserReachesHome() {
		Store.User u = host.user("start_home", "secret1", "Harbour", 2);
		assertEquals(CityLoveHomeActivity.class, host.signIn("start_home", "secret1").getClass());
		CityLoveApplication.setUserInfo(null);
		u.info.put("nickname", "Harbour Two");

		host.launch(MainActivity.class, null);
		assertEquals(CityLoveHomeActivity.class, host.followAsked().getClass());
		assertEquals("Harbour Two", CityLoveApplication.getUserInfo().getNickname());
		assertEquals("the sync sent the position", LoadAddress.getInstance().getAddress(), u.str("address"));
		assertEquals("the device's position, as the host gives it", "39.9087", u.str("latitude"));
	}

	/** after an update a registered user sees the guide (without buttons) and swipes past its end to home */
	@Test
	public void guideAfterUpdateEndsAtHome() {
		host.user("start_guide", "secret1", "Gull", 1);
		host.signIn("start_guide", "secret1");
		SharedPreferenceTool.getInstance().saveInt("CITYLOVE_LAST_GUIDE_VERSION", 0);

		Activity main = host.launch(MainActivity.class, null);
		final RelativeLayout guide = (RelativeLayout) main.findViewById(R.id.versionUpdateLayout);
		assertTrue("the sync answered", host.settleUntil(() -> guide.getVisibility() == View.VISIBLE, 20000));
		assertEquals("no log in / register buttons for a registered user", 2, guide.getChildCount());
		ViewPager pager = (ViewPager) guide.getChildAt(0);
		for (int page = 0; page < 3; page++) {
			drag(pager, 0.9f, 0.1f);
		}
		assertEquals(3, pager.getCurrentItem());
		assertNull(host.follow());
		drag(pager, 0.9f, 0.5f);
		assertEquals(CityLoveHomeActivity.class, host.follow().getClass());
	}

	/** the invite code of the launch URI is kept, the extra's wins over it, and a launch without one keeps it */
	@Test
	public void inviteCodeFromLaunchIsKept() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("citylove://invite?id=7788"));
		host.launch(MainActivity.class, link);
		assertEquals("7788", SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", ""));

		Intent both = new Intent(Intent.ACTION_VIEW, Uri.parse("citylove://invite?id=7788"));
		both.putExtra(MainActivity.INTENT_INVITE_CODE_KEY, "9911");
		host.launch(MainActivity.class, both);
		assertEquals("9911", SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", ""));

		host.launch(MainActivity.class, null);
		assertEquals("9911", SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", ""));
	}

	/** a finger drag across the view from one fraction of its width to another */
	private void drag(View v, float from, float to) {
		int w = v.getWidth();
		int y = v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
		for (int i = 1; i <= 5; i++) {
			float x = w * (from + (to - from) * i / 5);
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * to, y, 0));
		host.settle();
	}
}
