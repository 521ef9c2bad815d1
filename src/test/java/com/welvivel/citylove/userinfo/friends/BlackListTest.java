/*
 * Tests the blacklist screen from both ends. block writes rows straight into the backend's
 * "blacklist" table, and blocked counts them there; both lock the shared table list while they
 * touch it. The test signs in, opens the list through UserSteps, then removes one row with its
 * button and a dialog choice, and clears the rest with the top-right button. After each step it
 * checks the list's count on screen and the backend's count, so a change shown only in the UI or
 * only in the table fails.
 */
package com.welvivel.citylove.userinfo.friends;

import android.app.Activity;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My blacklist: list, remove one, clear. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

	private AppHost host;
	private UserSteps steps;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new UserSteps(host);
	}

	/** 黑名单 lists who I blocked (with their account); a row's button removes one, 清空 all */
	@Test
	public void blockedListedRemoveOneAndClear() {
		Store.User me = host.user("bl_job_me", "secret1", "Blme", 2);
		Store.User bob = host.user("bl_job_bob", "secret1", "Blbob", 1);
		Store.User carol = host.user("bl_job_carol", "secret1", "Blcarol", 2);
		// Carol's later time (200 after 100) puts her first, which is the order checked below.
		block(host, me, bob, 100);
		block(host, me, carol, 200);
		Activity home = steps.myTab("bl_job_me", "secret1");
		Activity black = steps.open(home, R.id.black_list);
		ListView list = UserSteps.list(black);
		steps.until(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("Blcarol", "Blbob"), UserSteps.names(list));
		// Row 1 is Bob's because Carol's is row 0; a row also shows the blocked user's account
		// name.
		assertTrue(AppHost.texts(UserSteps.rows(list).get(1)).contains("bl_job_bob"));
		assertTrue(AppHost.texts(black).contains("清空"));

		// Removing row 1 removes Bob, so Carol stays and the backend keeps one row for me.
		steps.tapInRow(list, 1, R.id.modify_button);
		steps.pickInDialog(0);
		steps.until(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Blcarol"), UserSteps.names(list));
		assertEquals(1, blocked(host, me));

		// The top-right button clears all, but only after the dialog's yes button.
		steps.tap(black, R.id.topRightBtn);
		steps.tapInDialog(R.id.button_yes);
		steps.until(() -> list.getCount() == 0);
		assertEquals(0, blocked(host, me));
	}

	/** a blacklist row as blocking a user through the app leaves it, at a time (seconds) */
	static void block(AppHost host, Store.User me, Store.User u, long time) {
		// A row holds the blocker under "uid", the blocked user under "user" and the time in
		// seconds.
		Map<String, Object> r = new java.util.LinkedHashMap<String, Object>();
		r.put("uid", me.uid);
		r.put("user", u.uid);
		r.put("time", time);
		List<Map<String, Object>> t = host.backend.store.table("blacklist");
		synchronized (t) {
			t.add(r);
		}
	}

	/** how many users I blocked, in the backend */
	static int blocked(AppHost host, Store.User me) {
		int n = 0;
		List<Map<String, Object>> t = host.backend.store.table("blacklist");
		synchronized (t) {
			for (Map<String, Object> r : t) {
				n += r.get("uid").equals(me.uid) ? 1 : 0;
			}
		}
		return n;
	}
}
