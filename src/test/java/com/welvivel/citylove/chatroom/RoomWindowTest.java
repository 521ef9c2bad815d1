package com.welvivel.citylove.chatroom;

import android.app.Activity;
import android.view.View;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ui.ChatRoomActivity;
import com.welvivel.citylove.chatroom.windowui.ChatRoomWindowWidget;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import backend.ChatSocketServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Leaving the room screen: back keeps the user in the room behind the floating room window
 * (ChatRoomWindowWidget), which opens the room again; 退出 leaves the room.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomWindowTest {

	private RoomJobs.Device guest;

	@After
	public void leave() throws Exception {
		if (guest != null) {
			guest.close();
		}
		ChatRoomManager m = ChatRoomManager.getInstance();
		if (m.getCurrRoomGid() != 0) {
			m.setChangeRoom(true);
			m.onCloseChatRoom();
		}
	}

	/** the job: back shows the floating window over the other screens; tapping it reopens the room */
	@Test
	public void backShowsWindowThatReopensRoom() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "window_owner", "飘窗");
		Activity room = ChatRoomTest.ownRoom(host, me, "悬浮房");
		assertFalse(window().getVisibility() == View.VISIBLE);

		RoomJobs.tap(host, room.findViewById(R.id.back));
		assertTrue(room.isFinishing());
		assertEquals(View.VISIBLE, window().getVisibility());
		assertTrue(ChatSocketServer.current().roomMembers(me.uid).contains(me.uid));

		RoomJobs.tap(host, window());
		Activity again = host.follow();
		assertEquals(ChatRoomActivity.class, again.getClass());
		assertTrue(AppHost.texts(again).contains("主题：悬浮房"));
		assertTrue(RoomJobs.rows(ChatRoomTest.chat(again)).contains("欢迎房主飘窗进入房间"));
		assertEquals(View.GONE, window().getVisibility());
	}

	/** 退出, confirmed: the room is told and the user is out of it, with no window left */
	@Test
	public void exitLeavesRoom() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "window_exit", "走人");
		Activity room = ChatRoomTest.ownRoom(host, me, "告别房");
		guest = new RoomJobs.Device(host, RoomJobs.user(host, "window_guest", "留下"));
		guest.send(guest.group(me.uid, "enter"));
		guest.waitFor(host, "enter");

		RoomJobs.tap(host, room.findViewById(R.id.topRightBtn));
		assertTrue(ChatRoomTest.dialogTexts().contains("确定要退出这个房间吗？"));
		RoomJobs.confirm(host);
		assertTrue(room.isFinishing());
		JSONObject out = guest.waitFor(host, "out");
		assertNotNull(out);
		assertEquals(me.uid, out.getInt("uid"));
		assertTrue(host.settleUntil(() -> !ChatSocketServer.current().roomMembers(me.uid).contains(me.uid), RoomJobs.WAIT));
		assertEquals(0, ChatRoomManager.getInstance().getCurrRoomGid());
		assertFalse(window().getVisibility() == View.VISIBLE);
	}

	/** the floating window's view (it lives in a window of its own, outside the screens) */
	static View window() {
		ChatRoomWindowWidget w = ReflectionHelpers.getField(ChatRoomManager.getInstance(), "windowWidget");
		return ReflectionHelpers.getField(w, "winView");
	}
}
