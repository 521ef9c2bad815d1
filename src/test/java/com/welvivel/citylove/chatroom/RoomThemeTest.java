/*
 * These Robolectric tests drive the room theme screen against an in-process backend through three
 * paths: creating a room from the voice hall with a suggested theme, the owner renaming an
 * existing room, and a blank theme being refused. Each test builds its own AppHost, signs in, taps
 * views, and follows the activity each tap starts. The checks cover both what the screens show and
 * the backend "rooms" row that roomOf finds by owner uid. ChatRoomManager is a singleton that
 * outlives each test, so the @After hook closes any room it still holds and the next test starts
 * outside a room.
 */
package com.welvivel.citylove.chatroom;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ui.ChatRoomActivity;
import com.welvivel.citylove.chatroom.ui.ChatRoomThemeActivity;
import com.welvivel.citylove.chatroom.ui.VoiceHomeHallFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Creating a room from the voice hall and renaming it from the room (ChatRoomThemeActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomThemeTest {

	/**
	 * Runs after every test, so a room entered in one test cannot leak into the next through the
	 * shared manager.
	 */
	@After
	public void leave() {
		ChatRoomManager m = ChatRoomManager.getInstance();
		// A gid of 0 is taken to mean no room is open, so the close calls are made only when one
		// is.
		if (m.getCurrRoomGid() != 0) {
			m.setChangeRoom(true);
			m.onCloseChatRoom();
		}
	}

	/** the job: the hall's title button opens the theme screen; a suggested theme creates the room */
	@Test
	public void createRoomFromHallWithSuggestedTheme() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "theme_new", "开房人");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		RoomJobs.tap(host, hall.getView().findViewById(R.id.topRightImg));
		final Activity theme = host.follow();
		assertEquals(ChatRoomThemeActivity.class, theme.getClass());
		// In create mode the theme field starts filled with the user's nickname, here 开房人.
		assertEquals("开房人", ((EditText) theme.findViewById(R.id.themeEt)).getText().toString());
		// The button reads 创建 when creating a room, while the rename path in ownerRenamesRoom
		// expects 确定.
		assertTrue(AppHost.texts(theme).contains("创建"));
		final ListView suggestions = (ListView) theme.findViewById(R.id.themeLst);
		// Suggestions arrive asynchronously, so the test waits until the wanted theme is listed
		// before taking its position.
		assertTrue(host.settleUntil(() -> suggestion(suggestions, "唱歌给你听") >= 0, RoomJobs.WAIT));
		int pos = suggestion(suggestions, "唱歌给你听");
		// The position doubles as the item id, and a null view is passed because only the adapter
		// position matters to the click.
		suggestions.performItemClick(null, pos, pos);
		assertEquals("唱歌给你听", ((EditText) theme.findViewById(R.id.themeEt)).getText().toString());
		RoomJobs.tap(host, theme.findViewById(R.id.topRightBtn));
		assertTrue(RoomJobs.toast(host, "房间创建成功"));
		assertTrue(host.settleUntil(AppHost::startAsked, RoomJobs.WAIT));
		Activity room = host.follow();
		assertEquals(ChatRoomActivity.class, room.getClass());
		assertTrue(theme.isFinishing());
		assertTrue(RoomJobs.shows(host, room, "主题：唱歌给你听"));
		assertEquals("唱歌给你听", roomOf(host, me.uid).get("name"));
	}

	/** the job: the owner taps the room's theme, edits it, and the room shows the new one */
	@Test
	public void ownerRenamesRoom() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "theme_owner", "改名人");
		// The room already exists in the backend, so the hall's topRightBtn opens it directly
		// instead of the theme screen.
		RoomJobs.room(host, me, "旧主题");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		RoomJobs.tap(host, hall.getView().findViewById(R.id.topRightBtn));
		Activity room = host.follow();
		assertTrue(RoomJobs.shows(host, room, "主题：旧主题"));

		RoomJobs.tap(host, room.findViewById(R.id.roomThemeTv));
		Activity theme = host.follow();
		assertEquals(ChatRoomThemeActivity.class, theme.getClass());
		assertEquals("旧主题", ((EditText) theme.findViewById(R.id.themeEt)).getText().toString());
		assertTrue(AppHost.texts(theme).contains("确定"));
		AppHost.type(theme, R.id.themeEt, "新主题");
		RoomJobs.tap(host, theme.findViewById(R.id.topRightBtn));
		// Finishing the theme screen marks the rename as done, and only after that is the backend
		// row read.
		assertTrue(host.settleUntil(theme::isFinishing, RoomJobs.WAIT));
		assertEquals("新主题", roomOf(host, me.uid).get("name"));

		// Returning to the room is what lets it pick up the new theme text.
		host.back(theme, room);
		assertTrue(AppHost.texts(room).contains("主题：新主题"));
	}

	/** a blank theme is refused by the server: its message is shown and no room is made */
	@Test
	public void blankThemeIsRefused() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "theme_blank", "空主题");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		RoomJobs.tap(host, hall.getView().findViewById(R.id.topRightImg));
		Activity theme = host.follow();
		// Two spaces count as blank. The refusal must leave the screen open, start nothing, and
		// create no row.
		AppHost.type(theme, R.id.themeEt, "  ");
		RoomJobs.tap(host, theme.findViewById(R.id.topRightBtn));
		assertTrue(RoomJobs.toast(host, "请输入房间主题"));
		assertFalse(theme.isFinishing());
		assertFalse(AppHost.startAsked());
		assertNull(roomOf(host, me.uid));
	}

	/**
	 * Returns the adapter index whose item equals theme, or -1. The adapter is re-read on every
	 * pass, so a list with no adapter yet also gives -1. Example: for items ["k歌", "唱歌给你听"] the
	 * result is 1.
	 */
	static int suggestion(ListView list, String theme) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (theme.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans under the store's monitor and returns the first row whose uid matches, or null when
	 * the user owns no room. Both sides are compared as strings, so a uid of 42 matches whether
	 * the row holds 42 or "42".
	 */
	static Map<String, Object> roomOf(AppHost host, int uid) {
		synchronized (host.backend.store) {
			for (Map<String, Object> r : host.backend.store.table("rooms")) {
				if (String.valueOf(uid).equals(String.valueOf(r.get("uid")))) {
					return r;
				}
			}
		}
		return null;
	}
}
