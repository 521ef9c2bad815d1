/*
 * Drives the follow screens in a fresh app host per test. A user logs in through UserSteps and
 * opens the follow screen from the my tab. Assertions check both what the list shows and the rows
 * of the backend's "friends" table. The static follow helper seeds that table before login so a
 * list already exists, and backendFollow reads it back to confirm what the app's requests changed.
 */
package com.welvivel.citylove.userinfo.friends;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.ChatMsgActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.Friends;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** My follows: find a user and follow them (the chat opens), the follow list. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	private AppHost host;
	private UserSteps steps;

	/**
	 * Each test gets a new AppHost and UserSteps, so no user, table row or chat connection carries
	 * over between tests.
	 */
	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new UserSteps(host);
	}

	/** my tab → 我的关注 → 添加: search by nickname, tap the user, confirm: followed, the chat opens */
	@Test
	public void searchAndFollowOpensTheChat() {
		Store.User me = host.user("fr_follow_me", "secret1", "Fme", 2);
		Store.User bob = host.user("fr_follow_bob", "secret1", "Frbob1", 1);
		Activity home = steps.myTab("fr_follow_me", "secret1");
		Activity friends = steps.open(home, R.id.my_attention);
		// Waits for the empty-list hint so the add button is tapped only after the first load has
		// answered.
		steps.until(() -> AppHost.texts(friends).contains("您还没有关注好友，关注将获得对方更多的信息"));

		Activity add = steps.open(friends, R.id.topRightBtn);
		UserSteps.typeInDialog("Frbob1");
		steps.tapInDialog(R.id.base_dialog_button2);
		ListView found = UserSteps.list(add);
		// The search answer arrives asynchronously; reading names before the count rises would see
		// an empty adapter.
		steps.until(() -> found.getCount() > 0);
		assertEquals(Arrays.asList("Frbob1"), UserSteps.names(found));

		steps.tapRow(found, 0);
		steps.tapInDialog(R.id.base_dialog_button2);
		// Confirming asks the app to start a screen; followAsked starts it, and it must be the
		// chat.
		Activity chat = host.followAsked();
		assertTrue(chat instanceof ChatMsgActivity);
		assertEquals("关注成功！", AppHost.toast());
		assertNotNull(Friends.class.getName(), backendFollow(me, bob));
		assertTrue(add.isFinishing());

		// back from the chat, the list that was empty shows the user followed
		host.back(chat, friends);
		steps.until(() -> UserSteps.list(friends).getCount() > 0);
		assertEquals(Arrays.asList("Frbob1"), UserSteps.names(UserSteps.list(friends)));
		assertEquals(View.VISIBLE, friends.findViewById(R.id.pull_to_refresh_listview).getVisibility());
		assertTrue(AppHost.texts(friends).contains("Frbob1"));
	}

	/** my tab → 我的关注: latest follow first; long press → 特别关注 puts a user on top, → 删除 unfollows */
	@Test
	public void followListSpecialAttentionAndUnfollow() {
		Store.User me = host.user("fr_list_me", "secret1", "Flme", 2);
		Store.User bob = host.user("fr_list_bob", "secret1", "Flbob", 1);
		Store.User carol = host.user("fr_list_carol", "secret1", "Flcarol", 2);
		// Times 100 and 200 make carol the later follow, so with latest first the list reads
		// Flcarol, Flbob.
		follow(me, bob, 100);
		follow(me, carol, 200);
		Activity home = steps.myTab("fr_list_me", "secret1");
		Activity friends = steps.open(home, R.id.my_attention);
		ListView list = UserSteps.list(friends);
		steps.until(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("Flcarol", "Flbob"), UserSteps.names(list));

		// Row 1 is Flbob; dialog entry 0 (特别关注) must lift him to the top and set his backend level
		// to 1.
		steps.pressRow(list, 1);
		steps.pickInDialog(0);
		assertTrue(host.toastShown("特别关注-修改成功"));
		steps.until(() -> UserSteps.names(list).get(0).equals("Flbob"));
		assertEquals(Arrays.asList("Flbob", "Flcarol"), UserSteps.names(list));
		assertEquals(1, ((Number) ((java.util.Map<?, ?>) backendFollow(me, bob)).get("level")).intValue());

		// Row 1 is now Flcarol; entry 1 (删除) must drop her row from the list and from the table.
		steps.pressRow(list, 1);
		steps.pickInDialog(1);
		steps.until(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Flbob"), UserSteps.names(list));
		assertEquals(null, backendFollow(me, carol));
	}

	/** a follow row as following through the app leaves it, at a time (seconds) */
	static void follow(AppHost host, Store.User me, Store.User u, long time) {
		// Same keys as a follow made in the app; level 0 means no special attention yet.
		java.util.Map<String, Object> r = new java.util.LinkedHashMap<String, Object>();
		r.put("uid", me.uid);
		r.put("user", u.uid);
		r.put("level", 0);
		r.put("time", time);
		java.util.List<java.util.Map<String, Object>> t = host.backend.store.table("friends");
		synchronized (t) {
			t.add(r);
		}
	}

	private void follow(Store.User me, Store.User u, long time) {
		follow(host, me, u, time);
	}

	/**
	 * Returns the first row from me to u in table order, or null when there is none, which is how
	 * an unfollow is confirmed.
	 */
	private Object backendFollow(Store.User me, Store.User u) {
		for (java.util.Map<String, Object> r : host.backend.store.table("friends")) {
			if (r.get("uid").equals(me.uid) && r.get("user").equals(u.uid)) {
				return r;
			}
		}
		return null;
	}
}
