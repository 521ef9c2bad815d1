package com.welvivel.citylove.home;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The home screen: its five tabs, the update check, and the unread counts its receivers keep,
 * fed by the chat service it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private static final int[] TABS = { R.id.maintab_layout_1, R.id.maintab_layout_2, R.id.maintab_layout_3,
			R.id.maintab_layout_4, R.id.maintab_layout_5 };
	private static final int[] LABELS = { R.id.tab_item_nearby_tv_label, R.id.tab_item_date_tv_label,
			R.id.tab_item_msg_tv_label, R.id.tab_item_find_tv_label, R.id.tab_item_myself_tv_label };

	/** job: log in, land on the square, switch through the tabs; the update check finds no update */
	@Test
	public void homeOpensOnTheSquareAndEachTabShowsItsPage() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("home_tabs", "secret1", "首页", 2);
		// an update found by an earlier check
		SharedPreferenceTool.getInstance().saveBoolean("is_has_new_app", true);

		Activity home = Steps.signIn(host, "home_tabs", "secret1");

		assertTrue(home instanceof CityLoveHomeActivity);
		ViewPager pager = (ViewPager) home.findViewById(R.id.vPager);
		assertEquals(0, pager.getCurrentItem());
		assertSelected(home, 0);
		// the labels name the pages: the square, then the voice hall
		assertEquals("广场", ((TextView) home.findViewById(LABELS[0])).getText().toString());
		assertEquals("大厅", ((TextView) home.findViewById(LABELS[1])).getText().toString());
		for (int tab : new int[] { 1, 2, 3, 4, 0 }) {
			Steps.tap(host, home, TABS[tab]);
			assertEquals(tab, pager.getCurrentItem());
			assertEquals(tab + 1, NavigationManager.getCurrType());
			assertSelected(home, tab);
		}
		// the update service (stand-in) answers "no update": the flag is cleared, no marker
		assertFalse(SharedPreferenceTool.getInstance().getBoolean("is_has_new_app", true));
		assertEquals(View.GONE, home.findViewById(R.id.newAppTv).getVisibility());
	}

	/** the chat service the home screen starts brings a message and a visit: the tabs' counts follow */
	@Test
	public void unreadMessagesAndANewVisitorShowOnTheTabs() throws Exception {
		final AppHost host = Steps.newProcess();
		final Store.User me = host.user("home_unread", "secret1", "收信人", 2);
		Store.User other = host.user("home_sender", "secret1", "来信人", 1);
		final Activity home = Steps.signIn(host, "home_unread", "secret1");
		final TextView badge = (TextView) home.findViewById(R.id.tabitem_prifile_iv_badge);
		assertEquals(View.GONE, badge.getVisibility());

		Steps.asUser(host, other, "msg/send?user=" + me.uid + "&msg=" + Steps.enc("你好") + "&lid=1");
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
			}
		}));
		Steps.asUser(host, other, "msg/send?user=" + me.uid + "&msg=" + Steps.enc("在吗") + "&lid=2");
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "2".equals(badge.getText().toString());
			}
		}));

		// the find tab clears its marker; a visit to my space raises it on the other tabs
		final View findNew = home.findViewById(R.id.findNewTv);
		Steps.tap(host, home, R.id.maintab_layout_4);
		assertEquals(View.GONE, findNew.getVisibility());
		Steps.tap(host, home, R.id.maintab_layout_1);
		Steps.asUser(host, other, "home/" + me.uid);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findNew.getVisibility() == View.VISIBLE;
			}
		}));
		assertTrue(Utils.isShowNewVistor);
	}

	private static void assertSelected(Activity home, int tab) {
		for (int i = 0; i < LABELS.length; i++) {
			assertEquals("tab " + i, i == tab, home.findViewById(LABELS[i]).isSelected());
			assertEquals("tab " + i, i == tab, home.findViewById(TABS[i]).isSelected());
		}
	}
}
