/*
 * Robolectric tests of the message tab as a signed-in user sees it, while ChatPeer connections act
 * as other users' phones sending texts through the backend's chat socket. Each test signs in
 * through ChatSteps, opens the tab, and then polls with steps.waitFor, because the backend answers
 * on other threads. The tests check rows, unread badges, toasts and dialogs on screen, and also
 * the local conversation cache and the backend store's msg table. unread and confirm are shared
 * helpers: one reads a row's badge, the other presses the showing dialog's yes button.
 */
package com.welvivel.citylove.msg;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message list (msg/MsgFragment, ConversationAdapter): one row per conversation with its last
 * message and unread count, newest first; open one, delete one, clear them all.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

	private AppHost host;
	private ChatSteps steps;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		// ChatSteps must be built before any signIn: its constructor shuts down the chat
		// connection and clears the conversation that earlier tests left in the JVM's static
		// state.
		steps = new ChatSteps(host);
	}

	/** two conversations, newest first with their unread counts; opening one reads it, one is deleted */
	@Test
	public void listOpenAndDelete() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		ChatPeer bob = new ChatPeer(host.backend, steps.user("Bob", 1));
		ChatPeer carol = new ChatPeer(host.backend, steps.user("Carol", 2));
		Activity home = steps.signIn(alice);
		ListView list = steps.msgTab(home);

		bob.text(alice.uid, "第一条");
		// a new conversation fetches the writer's profile (age 25 shown) before the next message
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("25")));
		bob.text(alice.uid, "周末有空吗");
		// Bob has now sent two texts, so his row's badge must read "2" before Carol writes.
		assertTrue(steps.waitFor(() -> unread(list, 0).equals("2")));
		Thread.sleep(1100); // a later second
		// Because Carol writes in a later second, her conversation sorts above Bob's, and the rows
		// swap: Carol is row 0 and Bob is row 1.
		carol.text(alice.uid, "你好呀");
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("Carol")));
		assertTrue(ChatSteps.rowText(list, 0).contains("你好呀"));
		assertEquals("1", unread(list, 0));
		assertTrue(ChatSteps.rowText(list, 1).contains("Bob") && ChatSteps.rowText(list, 1).contains("周末有空吗"));
		assertEquals("2", unread(list, 1));

		// Row 1 is Bob's conversation; coming back from it must leave his badge hidden, which
		// unread reports as "".
		steps.tapRow(list, 1);
		Activity chat = host.follow();
		host.back(chat, home);
		assertEquals("", unread(list, 1));

		// Position getHeaderViewsCount() is the first item, Carol's row; calling the listener
		// directly skips any touch handling.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
		confirm();
		// With headers and footers counted, only one conversation row, Bob's, should remain.
		assertTrue(steps.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount() + 1));
		assertTrue(ChatSteps.rowText(list, 0).contains("Bob"));
		String carolMid = Utils.getChatMid(alice.uid + "", carol.user.uid + "");
		assertNull(DBChatLstManager.getInstance().getCacheEntity(carolMid, alice.uid + ""));
		// On the server the messages are kept but marked: each stored message between Alice and
		// Carol must list exactly Alice's uid under "hidden".
		for (Map<String, Object> m : host.backend.store.table("msg")) {
			if (carolMid.equals(Utils.getChatMid(m.get("uid") + "", m.get("recv") + ""))) {
				assertEquals(Collections.singletonList(alice.uid), m.get("hidden"));
			}
		}
		bob.close();
		carol.close();
	}

	/** the server refuses the delete (stat other than 200): its message is shown, the row stays */
	@Test
	public void refusedDeleteKeepsTheConversation() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		ChatPeer bob = new ChatPeer(host.backend, steps.user("Bob", 1));
		Activity home = steps.signIn(alice);
		ListView list = steps.msgTab(home);
		bob.text(alice.uid, "别删我");
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("别删我")));

		// Dropping every session that maps to Alice's uid makes the backend answer the delete as a
		// logged-out request, which the app shows as "请先登录".
		host.backend.store.sessions.values().removeAll(Collections.singleton(alice.uid));
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
		confirm();
		assertTrue(steps.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(ChatSteps.rowText(list, 0).contains("别删我"));
		// The refused delete must also leave the local cache entry for the conversation in place.
		assertNotNull(DBChatLstManager.getInstance().getCacheEntity(Utils.getChatMid(alice.uid + "", bob.user.uid + ""),
				alice.uid + ""));
		bob.close();
	}

	/** a finger held on a conversation asks to delete it, and lifting it opens no chat behind the dialog */
	@Test
	public void longPressOpensNoChat() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		ChatPeer bob = new ChatPeer(host.backend, steps.user("Bob", 1));
		Activity home = steps.signIn(alice);
		ListView list = steps.msgTab(home);
		bob.text(alice.uid, "长按我");
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("长按我")));
		host.pause();

		// The header count minus the first visible position gives the child index of the first
		// item, Bob's row.
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling 500 ms past the long-press timeout lets the long press fire, and its dialog show,
		// before ACTION_UP arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// If the lift had counted as a tap, the app would have asked to start the chat screen.
		assertFalse(AppHost.startAsked());
		bob.close();
	}

	/** "清空" takes every conversation off the list, here and on the server */
	@Test
	public void clearAll() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		ChatPeer bob = new ChatPeer(host.backend, steps.user("Bob", 1));
		ChatPeer carol = new ChatPeer(host.backend, steps.user("Carol", 2));
		Activity home = steps.signIn(alice);
		ListView list = steps.msgTab(home);
		bob.text(alice.uid, "一");
		carol.text(alice.uid, "二");
		assertTrue(steps.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2));

		// The "清空" button is not inside the list, so the loop walks up the list's parents until
		// one contains topRightBtn.
		View title = list;
		while (title.findViewById(R.id.topRightBtn) == null) {
			title = (View) title.getParent();
		}
		assertEquals("清空", ((TextView) title.findViewById(R.id.topRightBtn)).getText().toString());
		title.findViewById(R.id.topRightBtn).performClick();
		confirm();
		// Once cleared, the adapter holds only header and footer views.
		assertTrue(steps.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount()));
		for (Map<String, Object> m : host.backend.store.table("msg")) {
			// Every stored message whose recv is Alice must now be hidden for her alone.
			if (((Number) m.get("recv")).intValue() == alice.uid) {
				assertEquals(Collections.singletonList(alice.uid), m.get("hidden"));
			}
		}
		bob.close();
		carol.close();
	}

	/** the unread count shown on a row ("" when none) */
	private static String unread(ListView list, int row) {
		// rowText is called only for its measure and layout, so that the row's child view exists
		// before getChildAt.
		ChatSteps.rowText(list, row);
		TextView count = (TextView) list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition())
				.findViewById(R.id.newMstTotalTv);
		// A badge that is not VISIBLE counts as no unread messages.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** answers the dialog on screen with its confirming button */
	private void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails when no dialog was created or the latest one is not showing.
		assertFalse(d == null || !d.isShowing());
		d.findViewById(R.id.button_yes).performClick();
		host.settle();
	}
}
