package com.welvivel.citylove.msg;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The message hall (msg/MsgHallActivity, MsgHallAdapter): the site-wide board reached from the
 * message tab; members send text and voice to it, paid in diamonds.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgHallTest {

	private AppHost host;
	private ChatSteps steps;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		steps = new ChatSteps(host);
	}

	/** the hall shows what is there; a member's text and voice message are listed once sent */
	@Test
	public void loadThenSendTextAndVoice() throws Exception {
		String earlier = "大厅里的第一句话 " + System.nanoTime();
		postToHall(steps.user("Dave", 1), text(earlier));
		Store.User alice = member("Alice", 10);
		Activity hall = openHall(alice);
		ListView list = (ListView) hall.findViewById(R.id.listview);
		assertTrue(steps.waitFor(() -> ChatSteps.screen(hall).contains(earlier)));

		AppHost.type(hall, R.id.editContent, "晚上一起玩");
		host.click(hall, R.id.send);
		assertTrue(steps.waitFor(() -> lastRow(list).contains("Alice") && lastRow(list).contains("晚上一起玩")));
		assertEquals(9, alice.num("diamond"));
		assertFalse("only the pinned message shows 置顶", lastRow(list).contains("置顶"));

		// the empty input turns the send button into the switch to voice; hold the voice bar 2 s
		AppHost.type(hall, R.id.editContent, "");
		host.click(hall, R.id.send);
		View bar = hall.findViewById(R.id.chat_voice);
		assertEquals(View.VISIBLE, bar.getVisibility());
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		float x = at[0] + bar.getWidth() / 2, y = at[1] + bar.getHeight() / 2;
		hall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(hall.getString(R.string.chat_audio_send), ((TextView) hall.findViewById(R.id.sendTitle)).getText().toString());
		Thread.sleep(2100);
		hall.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(steps.waitFor(() -> lastRow(list).contains("Alice") && lastRow(list).matches(".*\\d+s\".*")));
		Map<String, Object> sent = host.backend.store.table("hall").get(host.backend.store.table("hall").size() - 1);
		assertEquals("voice", ((Map<?, ?>) sent.get("data")).get("msg_type"));
		assertTrue(((Number) ((Map<?, ?>) sent.get("data")).get("length")).intValue() >= 2);
		assertEquals(8, alice.num("diamond"));
	}

	/** sending is for members: anyone else is offered membership, nothing is sent */
	@Test
	public void nonMemberIsOfferedMembership() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		alice.info.put("diamond", 10);
		Activity hall = openHall(alice);
		int before = host.backend.store.table("hall").size();

		AppHost.type(hall, R.id.editContent, "我也想说话");
		host.click(hall, R.id.send);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertTrue(AppHost.texts(offer.getWindow().getDecorView()).contains("开通VIP"));
		host.settle();
		assertEquals(before, host.backend.store.table("hall").size());
	}

	/** the server refuses a member without diamonds (stat 504): its message is shown, nothing listed */
	@Test
	public void memberWithoutDiamondsIsRefused() throws Exception {
		Store.User alice = member("Alice", 0);
		Activity hall = openHall(alice);
		ListView list = (ListView) hall.findViewById(R.id.listview);

		AppHost.type(hall, R.id.editContent, "没钱也想说");
		host.click(hall, R.id.send);
		assertTrue(steps.waitFor(() -> "钻石不足，发送需要1个钻石".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(lastRow(list).contains("没钱也想说"));
		assertEquals("没钱也想说", ((TextView) hall.findViewById(R.id.editContent)).getText().toString());
	}

	/** one voice plays at a time: playing a listed voice stops the pinned one playing */
	@Test
	public void oneVoicePlaysAtATime() throws Exception {
		Store.User dave = steps.user("Dave", 1);
		postToHall(dave, voice(1));
		postToHall(dave, voice(0));
		Activity hall = openHall(steps.user("Alice", 2));
		View banner = hall.findViewById(R.id.vPager);
		assertTrue(steps.waitFor(() -> banner.findViewById(R.id.chatting_audio_layout) != null));
		View pinnedIcon = banner.findViewById(R.id.audioPlayImg);
		banner.findViewById(R.id.chatting_audio_layout).performClick();
		assertTrue(steps.waitFor(() -> playing(pinnedIcon)));

		ListView list = (ListView) hall.findViewById(R.id.listview);
		lastRow(list);
		View row = list.getChildAt(list.getChildCount() - 1);
		row.findViewById(R.id.chatting_audio_layout).performClick();
		assertTrue(steps.waitFor(() -> playing(row.findViewById(R.id.audioPlayImg))));
		assertTrue(steps.waitFor(() -> !playing(pinnedIcon)));
	}

	/** a member (vip, bought) with some diamonds (bought) */
	private Store.User member(String name, int diamonds) {
		Store.User u = steps.user(name, 2);
		u.info.put("vip", 1);
		u.info.put("diamond", diamonds);
		return u;
	}

	/** signs in and opens the hall from the message tab's hall banner */
	private Activity openHall(Store.User u) {
		Activity home = steps.signIn(u);
		steps.msgTab(home);
		host.click(home, R.id.msgHallRl);
		return host.follow();
	}

	/** a message another member sent to the hall before (as the stand-in keeps one) */
	private void postToHall(Store.User u, Map<String, Object> data) {
		Map<String, Object> userinfo = new LinkedHashMap<String, Object>();
		userinfo.put("nickname", u.str("nickname"));
		userinfo.put("face", "");
		userinfo.put("sex", u.num("sex"));
		userinfo.put("vip", 1);
		userinfo.put("charm", 0);
		userinfo.put("grade", 0);
		Map<String, Object> h = new LinkedHashMap<String, Object>();
		h.put("id", host.backend.store.nextId());
		h.put("uid", u.uid);
		h.put("add_time", System.currentTimeMillis() / 1000);
		h.put("userinfo", userinfo);
		h.put("data", data);
		synchronized (host.backend.store) {
			host.backend.store.table("hall").add(h);
		}
	}

	private static Map<String, Object> text(String text) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("msg_type", "txt");
		data.put("msg", text);
		data.put("is_top", 0);
		return data;
	}

	/** a voice message of 2 minutes (its uploaded file, Speex-sized), pinned on top or not */
	private Map<String, Object> voice(int top) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("msg_type", "voice");
		data.put("url", BackendServer.fileUrl(host.backend.store.saveFile("spx", new byte[240000])));
		data.put("length", 120);
		data.put("is_top", top);
		return data;
	}

	/** the voice icon shows the playing animation */
	private static boolean playing(View icon) {
		return icon.getBackground() instanceof AnimationDrawable && ((AnimationDrawable) icon.getBackground()).isRunning();
	}

	/** the texts of the hall's last row */
	private static String lastRow(ListView list) {
		int n = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
		if (n == 0) {
			return "";
		}
		list.setSelection(n - 1);
		ChatSteps.rowText(list, 0);
		View v = list.getChildAt(list.getChildCount() - 1);
		return v == null ? "" : String.join(" ", AppHost.texts(v));
	}
}
