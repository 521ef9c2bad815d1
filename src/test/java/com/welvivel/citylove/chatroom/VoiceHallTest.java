/*
 * These tests exercise the voice hall grid against an in-process backend: a live room listed and
 * opened, paging ten rooms at a time, the end of the list, and refused page requests. Each test
 * seeds users and rooms, signs in, and reaches the hall fragment. It then drives the
 * pull-to-refresh grid with pull, where mode 2 loads the next page and mode 1 reloads the first,
 * and waits for an exact item count. Expected counts are capped with Math.min against the size of
 * the rooms table, because that table may hold more rooms than a test creates. A guest device that
 * one test connects is closed in @After, along with any room left open.
 */
package com.welvivel.citylove.chatroom;

import android.app.Activity;
import android.widget.GridView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.entity.ChatRoomHallEntity;
import com.welvivel.citylove.chatroom.ui.ChatRoomActivity;
import com.welvivel.citylove.chatroom.ui.VoiceHomeHallFragment;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The voice hall (second tab of the home screen): the rooms, ten a page, a room opened from it,
 * and the rules of its paging.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceHallTest {

	/**
	 * A second client signed in as the room owner, used only by the live-room test. It stays null
	 * elsewhere.
	 */
	private RoomJobs.Device owner;

	/**
	 * Closes the owner device first, then any room the shared manager still has open.
	 */
	@After
	public void leave() throws Exception {
		if (owner != null) {
			owner.close();
		}
		ChatRoomManager m = ChatRoomManager.getInstance();
		if (m.getCurrRoomGid() != 0) {
			m.setChangeRoom(true);
			m.onCloseChatRoom();
		}
	}

	/** the job: a live room is listed in the hall; tapping it enters the room */
	@Test
	public void hallListsLiveRoomAndOpensIt() throws Exception {
		AppHost host = new AppHost();
		Store.User ownerUser = RoomJobs.user(host, "hall_owner", "阿花");
		RoomJobs.room(host, ownerUser, "阿花的歌房");
		owner = new RoomJobs.Device(host, ownerUser);
		// The owner entering over the socket is what makes the room show as live (is_live 1) in
		// the hall.
		owner.send(owner.group(ownerUser.uid, "enter"));
		owner.waitFor(host, "enter");
		Store.User me = RoomJobs.user(host, "hall_viewer", "小王");
		Activity home = RoomJobs.signIn(host, me.account, "123456");

		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		GridView grid = ChatRoomTest.findRoom(host, hall, "阿花的歌房");
		int pos = position(grid, "阿花的歌房");
		assertEquals(1, ((ChatRoomHallEntity) grid.getAdapter().getItem(pos)).getIs_live());
		assertTrue(RoomJobs.rows(grid).contains("阿花的歌房"));

		grid.performItemClick(null, pos, pos);
		Activity room = host.follow();
		assertEquals(ChatRoomActivity.class, room.getClass());
		assertTrue(RoomJobs.shows(host, room, "主题：阿花的歌房"));
		assertTrue(RoomJobs.shows(host, room, "阿花的房间"));
		// Entering from the hall adds the viewer's uid to the room's online list in the backend.
		// The room is looked up by the owner's uid.
		assertTrue(host.settleUntil(() -> online(host, ownerUser.uid).contains(me.uid), RoomJobs.WAIT));
	}

	/** ten rooms a page: a pull-up adds the next page, a pull-down goes back to the first */
	@Test
	public void pullUpAddsNextPageAndPullDownReloadsFirst() throws Exception {
		AppHost host = new AppHost();
		// Twelve rooms give a full first page of 10 and a partial second page. With exactly 12
		// rooms, page two brings the grid to 12.
		for (int i = 0; i < 12; i++) {
			RoomJobs.room(host, RoomJobs.user(host, "hall_page" + i, "页" + i), "分页房间" + i);
		}
		Store.User me = RoomJobs.user(host, "hall_pager", "翻页人");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		final GridView grid = grid(hall);
		assertEquals(10, grid.getAdapter().getCount());

		int total = host.backend.store.table("rooms").size();
		pull(host, hall, 2, Math.min(total, 20));
		assertEquals(Math.min(total, 20), grid.getAdapter().getCount());
		// names collects uids into a set, so any room listed twice would make the set smaller than
		// the grid.
		assertEquals("no room twice", grid.getAdapter().getCount(), names(grid).size());

		// A pull-down replaces everything with page one, dropping the second page.
		pull(host, hall, 1, 10);
		assertEquals(10, grid.getAdapter().getCount());
	}

	/** past the last page the grid stays and the server's message is shown */
	@Test
	public void emptyPageKeepsRoomsAndShowsServerMessage() throws Exception {
		AppHost host = new AppHost();
		RoomJobs.room(host, RoomJobs.user(host, "hall_last", "末页"), "最后的房间");
		Store.User me = RoomJobs.user(host, "hall_end", "到底了");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		GridView grid = grid(hall);
		// Rounds up to whole pages: 1 room gives (1+9)/10 = 1, so the loop does not run, and 25
		// rooms give 3 pages, pulled to 20 and then 25.
		int pages = (host.backend.store.table("rooms").size() + 9) / 10;
		for (int p = 2; p <= pages; p++) {
			pull(host, hall, 2, Math.min(p * 10, host.backend.store.table("rooms").size()));
		}
		int shown = grid.getAdapter().getCount();
		((PullToRefreshGridView) hall.getView().findViewById(R.id.mVoiceHallSquareGrd)).setRefreshing(2);
		assertTrue(RoomJobs.toast(host, "没有更多房间了"));
		assertEquals(shown, grid.getAdapter().getCount());
		// The rooms already shown must survive the empty page.
		assertTrue(position(grid, "最后的房间") >= 0);
	}

	/** a refused page (stat other than 200) shows the server's message and is asked again next time */
	@Test
	public void refusedPageIsAskedAgain() throws Exception {
		AppHost host = new AppHost();
		for (int i = 0; i < 11; i++) {
			RoomJobs.room(host, RoomJobs.user(host, "hall_again" + i, "再" + i), "重试房间" + i);
		}
		Store.User me = RoomJobs.user(host, "hall_refused", "被拒");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		GridView grid = grid(hall);
		assertEquals(10, grid.getAdapter().getCount());

		// Dropping this user's sessions makes the server refuse the request. A copy is taken first
		// so they can be put back.
		Map<String, Integer> sessions = host.backend.store.sessions;
		Map<String, Integer> mine = new java.util.HashMap<String, Integer>(sessions);
		sessions.values().removeIf(uid -> uid == me.uid);
		((PullToRefreshGridView) hall.getView().findViewById(R.id.mVoiceHallSquareGrd)).setRefreshing(2);
		assertTrue(RoomJobs.toast(host, "请先登录"));
		// A refused page must neither clear nor grow the grid.
		assertEquals(10, grid.getAdapter().getCount());

		sessions.putAll(mine);
		int total = host.backend.store.table("rooms").size();
		// Page two is still the page asked for, so the refused attempt did not advance the page
		// counter.
		pull(host, hall, 2, Math.min(total, 20));
		assertEquals("page 2 follows page 1", Math.min(total, 20), grid.getAdapter().getCount());
	}

	/** a refused pull-down keeps the pages shown: the next pull-up adds the page after them, not page 2 again */
	@Test
	public void refusedReloadKeepsNextPage() throws Exception {
		AppHost host = new AppHost();
		// With 21 rooms, the pages hold 10, 10 and 1.
		for (int i = 0; i < 21; i++) {
			RoomJobs.room(host, RoomJobs.user(host, "hall_reload" + i, "重载" + i), "重载房间" + i);
		}
		Store.User me = RoomJobs.user(host, "hall_reloader", "下拉人");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		GridView grid = grid(hall);
		int total = host.backend.store.table("rooms").size();
		pull(host, hall, 2, 20);
		assertEquals(20, grid.getAdapter().getCount());

		Map<String, Integer> sessions = host.backend.store.sessions;
		Map<String, Integer> mine = new java.util.HashMap<String, Integer>(sessions);
		sessions.values().removeIf(uid -> uid == me.uid);
		((PullToRefreshGridView) hall.getView().findViewById(R.id.mVoiceHallSquareGrd)).setRefreshing(1);
		assertTrue(RoomJobs.toast(host, "请先登录"));
		assertEquals(20, grid.getAdapter().getCount());

		sessions.putAll(mine);
		// The next pull-up must fetch page three. With exactly 21 rooms the count becomes 21, not
		// a repeated page two.
		pull(host, hall, 2, Math.min(total, 30));
		assertEquals(Math.min(total, 30), grid.getAdapter().getCount());
		assertEquals("no room twice", grid.getAdapter().getCount(), names(grid).size());
	}

	/** a user with a room: the title button reads 我的房间 and opens that room */
	@Test
	public void myRoomButtonOpensOwnRoom() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "hall_mine", "有房的人");
		RoomJobs.room(host, me, "我自己的房间");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		assertTrue(AppHost.texts(home).contains("我的房间"));
		// The click is made on the view directly; RoomJobs.tap is not used here.
		hall.getView().findViewById(R.id.topRightBtn).performClick();
		Activity room = host.follow();
		assertEquals(ChatRoomActivity.class, room.getClass());
		assertTrue(RoomJobs.shows(host, room, "主题：我自己的房间"));
	}

	/**
	 * The rooms live in the GridView that the pull-to-refresh wrapper holds.
	 */
	static GridView grid(VoiceHomeHallFragment hall) {
		return ((PullToRefreshGridView) hall.getView().findViewById(R.id.mVoiceHallSquareGrd)).getRefreshableView();
	}

	/** pulls the hall (1 down, 2 up) and waits for the grid to hold the count */
	static void pull(AppHost host, VoiceHomeHallFragment hall, int mode, final int count) {
		final GridView grid = grid(hall);
		((PullToRefreshGridView) hall.getView().findViewById(R.id.mVoiceHallSquareGrd)).setRefreshing(mode);
		// The wait's result is ignored, so pull returns after WAIT even if the count is never
		// reached. Callers assert the count themselves.
		host.settleUntil(() -> grid.getAdapter().getCount() == count, RoomJobs.WAIT);
	}

	/**
	 * Finds a room by its name in the grid, or returns -1.
	 */
	static int position(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((ChatRoomHallEntity) grid.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Collects uids, not names. Each room is listed by its owner uid, so the set's size counts
	 * distinct rooms.
	 */
	static Set<String> names(GridView grid) {
		Set<String> s = new HashSet<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			s.add(((ChatRoomHallEntity) grid.getAdapter().getItem(i)).getUid());
		}
		return s;
	}

	/**
	 * Returns a new list copied from the room's "online" entry, so later backend changes do not
	 * alter the caller's snapshot. When no row matches gid, the result is an empty list. The gid
	 * is matched against the row's "uid" as strings.
	 */
	@SuppressWarnings("unchecked")
	static List<Integer> online(AppHost host, int gid) {
		synchronized (host.backend.store) {
			for (Map<String, Object> r : host.backend.store.table("rooms")) {
				if (String.valueOf(gid).equals(String.valueOf(r.get("uid")))) {
					return new java.util.ArrayList<Integer>((List<Integer>) r.get("online"));
				}
			}
		}
		return new java.util.ArrayList<Integer>();
	}
}
