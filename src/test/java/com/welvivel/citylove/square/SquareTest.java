package com.welvivel.citylove.square;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.Steps;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The square (home tab 1): the users who logged in last and the nearest users, paged, pull to
 * refresh, and a row's space.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {

	/** job: the latest users first, then "附近" the nearest first; a row opens that user's space */
	@Test
	public void theSquareListsTheLatestAndTheNearestUsersAndOpensTheirSpace() throws Exception {
		AppHost host = Steps.newProcess();
		Store.User me = host.user("square_me", "secret1", "广场", 2);
		Store.User[] two = Steps.latestUsers(host, "square_near", 2);
		// somewhere no other user is: two[1] logged in last, two[0] lives closer
		AppHost.deviceAt(10.0, 10.0);
		place(two[0], "10.001", "10.001");
		place(two[1], "10.3", "10.3");
		Activity home = Steps.signIn(host, "square_me", "secret1");
		PullToRefreshView list = list(host, home, 2);
		assertEquals(uid(two[1]), row(list, 1).getUid());
		assertEquals(uid(two[0]), row(list, 2).getUid());

		TextView nearbyButton = (TextView) Steps.squarePage(home).findViewById(R.id.button_two);
		assertEquals("附近", nearbyButton.getText().toString());
		Steps.tap(host, nearbyButton);
		final PullToRefreshView nearby = list;
		final String nearest = uid(two[0]);
		Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return nearest.equals(row(nearby, 1).getUid());
			}
		});
		assertEquals(uid(two[0]), row(list, 1).getUid());
		assertEquals(uid(two[1]), row(list, 2).getUid());
		assertEquals("0.16km", row(list, 1).getDistance());
		assertEquals("10.0", me.str("latitude"));

		// the last row too (rows start at 1: row 0 is the pull-down header)
		int last = rows(list);
		Steps.item(host, list, last);
		Activity space = Steps.next(host);
		assertTrue(space instanceof UserSpaceActivity);
		assertEquals(row(list, last).getUid(), space.getIntent().getStringExtra(UserSpaceActivity.INTENT_USER_ID_KEY));
	}

	/** a pull up at the end loads the next page after the loaded ones; a pull down starts again at page 1 */
	@Test
	public void pullUpLoadsTheNextPageAndPullDownStartsAgain() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("square_pager", "secret1", "翻页", 2);
		Store.User[] users = Steps.latestUsers(host, "square_page", 25);
		Activity home = Steps.signIn(host, "square_pager", "secret1");
		PullToRefreshView list = list(host, home, 20);
		assertEquals(20, rows(list));
		assertEquals(uid(users[24]), row(list, 1).getUid());
		assertEquals(uid(users[5]), row(list, 20).getUid());

		loadMore(host, list);
		Steps.await(host, loaded(list, 21));
		assertEquals(uid(users[5]), row(list, 20).getUid());
		assertEquals(uid(users[4]), row(list, 21).getUid());
		assertEquals(uid(users[0]), row(list, 25).getUid());

		pullDown(host, list);
		Steps.await(host, loaded(list, -20));
		assertEquals(20, rows(list));
		assertEquals(uid(users[24]), row(list, 1).getUid());
	}

	/** stat other than 200 on the first page: the server's message instead of the list */
	@Test
	public void aRefusedFirstPageShowsTheServersMessage() throws Exception {
		AppHost host = Steps.newProcess();
		Store.User me = host.user("square_refused", "secret1", "被拒", 2);
		Steps.latestUsers(host, "square_refusal", 1);
		Activity home = Steps.signIn(host, "square_refused", "secret1");
		PullToRefreshView list = list(host, home, 1);
		endSession(host, me);

		pullDown(host, list);
		final TextView msg = (TextView) Steps.squarePage(home).findViewById(R.id.msgInfoTv);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return msg.getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals("请先登录", msg.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
	}

	/** stat other than 200 on a next page: a message, and the next pull asks for that page again */
	@Test
	public void aRefusedNextPageIsAskedForAgain() throws Exception {
		AppHost host = Steps.newProcess();
		Store.User me = host.user("square_retry", "secret1", "重试", 2);
		Store.User[] users = Steps.latestUsers(host, "square_again", 21);
		Activity home = Steps.signIn(host, "square_retry", "secret1");
		PullToRefreshView list = list(host, home, 20);
		String sid = endSession(host, me);

		loadMore(host, list);
		Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "请先登录".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows(list));

		host.backend.store.sessions.put(sid, me.uid);
		loadMore(host, list);
		Steps.await(host, loaded(list, 21));
		assertEquals(uid(users[0]), row(list, 21).getUid());
	}

	/* ---------------- a user's hands on the list ---------------- */

	/** the square's list once its first answer is in (at least min rows) */
	static PullToRefreshView list(AppHost host, Activity home, int min) {
		PullToRefreshView list = (PullToRefreshView) home.findViewById(R.id.pull_refresh_grid);
		assertTrue("rows: " + rows(list), Steps.await(host, loaded(list, min)));
		return list;
	}

	/** the footer's "加载更多" under the last row */
	static void loadMore(AppHost host, PullToRefreshView list) {
		ListAdapter ad = list.getAdapter();
		ViewGroup footer = (ViewGroup) ad.getView(ad.getCount() - 1, null, list);
		Steps.tap(host, footer.getChildAt(0));
	}

	/** a finger drags the list down from the top and lets go */
	static void pullDown(AppHost host, PullToRefreshView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		for (int y = 110; y <= 500; y += 10) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 50, 500, 0));
		host.settle();
	}

	/** min > 0: at least min rows; min < 0: exactly -min rows */
	static Callable<Boolean> loaded(final PullToRefreshView list, final int min) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return min > 0 ? rows(list) >= min : rows(list) == -min;
			}
		};
	}

	static int rows(PullToRefreshView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	static UserDetailEntity row(PullToRefreshView list, int pos) {
		return (UserDetailEntity) list.getAdapter().getItem(pos);
	}

	static String uid(Store.User u) {
		return String.valueOf(u.uid);
	}

	static void place(Store.User u, String lat, String lon) {
		u.info.put("latitude", lat);
		u.info.put("longitude", lon);
	}

	/** the backend forgets the user's session (its next answers are "请先登录"); returns the cookie */
	static String endSession(AppHost host, Store.User u) {
		for (Iterator<Map.Entry<String, Integer>> it = host.backend.store.sessions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Integer> e = it.next();
			if (e.getValue() == u.uid) {
				it.remove();
				return e.getKey();
			}
		}
		return null;
	}
}
