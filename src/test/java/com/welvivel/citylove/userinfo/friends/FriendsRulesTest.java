/*
 * Checks the edge rules of the follow, footprint and blacklist screens. Each test seeds the
 * backend store directly with users, follows, blocks or removed sessions, then drives the screens
 * through UserSteps. It asserts both what the UI shows (toasts, rows, texts) and what the backend
 * tables hold afterwards. Ending a session is done by dropping the user's entries from the store's
 * sessions map, which makes the server refuse with a login message.
 */
package com.welvivel.citylove.userinfo.friends;

import android.app.Activity;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.UserSpaceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the follow, footprint and blacklist jobs: input checks, refusals, paging, privacy. */
@RunWith(RobolectricTestRunner.class)
public class FriendsRulesTest {

	private AppHost host;
	private UserSteps steps;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new UserSteps(host);
	}

	/** the search dialog: an empty or too long key is refused; a user hidden from searches is not found */
	@Test
	public void searchKeyRulesAndHiddenUsers() {
		host.user("frr_search_me", "secret1", "Frrme", 2);
		Store.User hidden = host.user("frr_search_hid", "secret1", "Frrhidden", 1);
		// With "allow_search" at "0", even an exact nickname search finds nothing.
		hidden.info.put("allow_search", "0");
		Activity home = steps.myTab("frr_search_me", "secret1");
		Activity friends = steps.open(home, R.id.my_attention);
		Activity add = steps.open(friends, R.id.topRightBtn);

		// Confirming with nothing typed is refused before any search.
		steps.tapInDialog(R.id.base_dialog_button2);
		assertEquals("您输入同城ID或昵称", AppHost.toast());
		// At 14 characters the key is too long, while the 9-character name below passes; the
		// dialog stays open after the refusal.
		UserSteps.typeInDialog("Frrhidden+more");
		steps.tapInDialog(R.id.base_dialog_button2);
		assertEquals("您输入的昵称过长", AppHost.toast());
		assertTrue(AppHost.dialog().isShowing());

		UserSteps.typeInDialog("Frrhidden");
		steps.tapInDialog(R.id.base_dialog_button2);
		assertTrue(steps.until(() -> AppHost.texts(add).contains("抱歉，没有查找到你输入的关键字相关的用户")));
	}

	/** following a user who blocked me is refused: the reason shows, no chat opens, nothing is kept */
	@Test
	public void followRefusedByWhoBlockedMe() {
		Store.User me = host.user("frr_refused_me", "secret1", "Frrme2", 2);
		Store.User bob = host.user("frr_refused_bob", "secret1", "Frrbob2", 1);
		BlackListTest.block(host, bob, me, 100);
		Activity home = steps.myTab("frr_refused_me", "secret1");
		Activity add = steps.open(steps.open(home, R.id.my_attention), R.id.topRightBtn);
		UserSteps.typeInDialog("Frrbob2");
		steps.tapInDialog(R.id.base_dialog_button2);
		ListView found = UserSteps.list(add);
		steps.until(() -> found.getCount() == 1);

		// A long press opens the row's choices, and choice 0 follows.
		steps.pressRow(found, 0);
		steps.pickInDialog(0);
		assertTrue(host.toastShown("对方已将你拉黑"));
		assertFalse(AppHost.startAsked());
		assertFalse(add.isFinishing());
		// In "friends" rows the follower is under "uid" and the followed user under "user".
		for (Map<String, Object> f : host.backend.store.table("friends")) {
			assertFalse(f.get("uid").equals(me.uid) && f.get("user").equals(bob.uid));
		}
	}

	/** 20 follows a page: pulling up loads the next page after the first, without repeating a row */
	@Test
	public void followListPages() {
		Store.User me = host.user("frr_pages_me", "secret1", "Frrme3", 2);
		// Times fall from 1000 to 978, so Frrp0 is the latest and comes first. With 20 per page,
		// page 2 holds Frrp20 to Frrp22.
		for (int i = 0; i < 23; i++) {
			FriendsTest.follow(host, me, host.user("frr_pages_" + i, "secret1", "Frrp" + i, 1), 1000 - i);
		}
		Activity home = steps.myTab("frr_pages_me", "secret1");
		Activity friends = steps.open(home, R.id.my_attention);
		ListView list = UserSteps.list(friends);
		steps.until(() -> list.getCount() == 20);
		assertEquals("Frrp0", UserSteps.names(list).get(0));

		steps.pullUp(friends);
		steps.until(() -> list.getCount() == 23);
		List<String> names = UserSteps.names(list);
		// 23 distinct names show that page 2 did not repeat page 1.
		assertEquals(23, new HashSet<String>(names).size());
		assertEquals(Arrays.asList("Frrp20", "Frrp21", "Frrp22"), names.subList(20, 23));
	}

	/** a refresh refused (the session ended) keeps the rows; the next pull-up adds page 2, not page 1 again */
	@Test
	public void refusedRefreshThenNextPage() {
		Store.User me = host.user("frr_refpage_me", "secret1", "Frrme6", 2);
		for (int i = 0; i < 23; i++) {
			FriendsTest.follow(host, me, host.user("frr_refpage_" + i, "secret1", "Frrq" + i, 1), 1000 - i);
		}
		Activity friends = steps.open(steps.myTab("frr_refpage_me", "secret1"), R.id.my_attention);
		ListView list = UserSteps.list(friends);
		steps.until(() -> list.getCount() == 20);

		// The sessions are copied first so they can be put back after the refusal.
		Map<String, Integer> kept = new java.util.HashMap<String, Integer>(host.backend.store.sessions);
		host.backend.store.sessions.values().removeIf(uid -> uid == me.uid);
		((com.welvivel.citylove.pull.widget.PullToRefreshListView) friends.findViewById(R.id.pull_to_refresh_listview)).setRefreshing(1);
		assertTrue(steps.until(() -> host.toastShown("请先登录")));
		// With the sessions restored, the pull-up below is answered.
		host.backend.store.sessions.putAll(kept);
		steps.pullUp(friends);
		// The test waits for at least 23 and then asserts exactly 23 distinct names. Asking for
		// page 1 again would give 40 rows or repeats.
		steps.until(() -> list.getCount() >= 23);
		assertEquals(23, list.getCount());
		assertEquals(23, new HashSet<String>(UserSteps.names(list)).size());
	}

	/** an answer with stat other than 200 (the session ended): its message shows, the rows stay */
	@Test
	public void unfollowRefusedKeepsTheRow() {
		Store.User me = host.user("frr_401_me", "secret1", "Frrme4", 2);
		Store.User bob = host.user("frr_401_bob", "secret1", "Frrbob4", 1);
		FriendsTest.follow(host, me, bob, 100);
		Activity home = steps.myTab("frr_401_me", "secret1");
		Activity friends = steps.open(home, R.id.my_attention);
		ListView list = UserSteps.list(friends);
		steps.until(() -> list.getCount() == 1);

		// With my session gone, the unfollow chosen below is refused by the server.
		host.backend.store.sessions.values().removeIf(uid -> uid == me.uid);
		steps.pressRow(list, 0);
		steps.pickInDialog(1);
		assertTrue(host.toastShown("请先登录"));
		assertEquals(Arrays.asList("Frrbob4"), UserSteps.names(list));
		// The backend still holds my single follow.
		assertEquals(1, host.backend.store.table("friends").stream().filter(f -> f.get("uid").equals(me.uid)).count());
	}

	/** 隐私 → 开始隐迹: a space I then visit keeps no trace of me, in my footprints or its visitors */
	@Test
	public void hiddenTracesLeaveNoFootprint() {
		Store.User me = host.user("frr_trace_me", "secret1", "Frrme5", 2);
		Store.User bob = host.user("frr_trace_bob", "secret1", "Frrbob5", 1);
		FriendsTest.follow(host, me, bob, 100);
		Activity home = steps.myTab("frr_trace_me", "secret1");
		Activity setting = steps.open(home, R.id.setting);
		Activity privacy = steps.open(setting, R.id.privacy_layout);
		// The switch is the last child of the switcher layout; the wait ends once the backend
		// stores "1" in "is_trace".
		steps.tap(lastChild(privacy, R.id.norecord_switcher));
		steps.until(() -> "1".equals(me.str("is_trace")));
		host.back(privacy, setting);
		host.back(setting, home);

		Activity friends = steps.open(home, R.id.my_attention);
		ListView list = UserSteps.list(friends);
		steps.until(() -> list.getCount() == 1);
		steps.tapRow(list, 0);
		Activity space = host.followAsked();
		assertTrue(space instanceof UserSpaceActivity);
		// Waiting for Bob's name means the space has loaded its data before going back.
		steps.until(() -> AppHost.texts(space).contains("Frrbob5"));
		host.back(space, friends);
		host.back(friends, home);

		Activity footprints = steps.open(home, R.id.footprint);
		assertTrue(steps.until(() -> AppHost.texts(footprints).contains("你还没看过别人，抓紧到附近里看看吧")));
		// No visit row may name me as the visitor.
		for (Map<String, Object> v : host.backend.store.table("visits")) {
			assertFalse(v.get("visitor").equals(me.uid));
		}
	}

	/**
	 * Returns the last child of the layout found by id. With no children, getChildAt(-1) returns
	 * null.
	 */
	static android.view.View lastChild(Activity a, int layout) {
		android.view.ViewGroup g = (android.view.ViewGroup) a.findViewById(layout);
		return g.getChildAt(g.getChildCount() - 1);
	}
}
