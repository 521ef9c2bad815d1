/*
 * Exercises the chat room screen and ChatRoomManager against the test backend and its chat socket
 * server. RoomJobs.Device instances act as other users' phones on the same socket. ownRoom and
 * guestRoom sign in, open the voice hall and enter a room. Each test then drives the room's tabs
 * and checks three things: what the screen lists, what Devices receive, and what the backend keeps
 * in its tables. ChatRoomManager is a singleton that outlives each test, so leave() closes every
 * Device socket and takes the manager out of any room it is still in.
 */
package com.welvivel.citylove.chatroom;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.entity.ChatRoomMediaEntity;
import com.welvivel.citylove.chatroom.ui.ChatRoomActivity;
import com.welvivel.citylove.chatroom.ui.VoiceHomeHallFragment;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.userinfo.entity.GiftEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.ChatSocketServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A chat room (ChatRoomActivity with its chat, media, online, fans and gift tabs; ChatRoomManager
 * with the room's socket messages): another user's phone (RoomJobs.Device) is in the room too.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

	/**
	 * Every Device made through device() is added here, so leave() can close its socket after the
	 * test.
	 */
	private final List<RoomJobs.Device> devices = new ArrayList<RoomJobs.Device>();

	@After
	public void leave() throws Exception {
		for (RoomJobs.Device d : devices) {
			d.close();
		}
		// This uses the same close sequence as RoomJobs.freshRoomState: setChangeRoom(true) and
		// then onCloseChatRoom, and only when a room gid is set.
		ChatRoomManager m = ChatRoomManager.getInstance();
		if (m.getCurrRoomGid() != 0) {
			m.setChangeRoom(true);
			m.onCloseChatRoom();
		}
	}

	/** the job: a text message goes to the room: the chat list shows it, the other user gets it */
	@Test
	public void textMessageReachesRoom() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_talk", "说话人");
		Activity room = ownRoom(host, me, "聊天房");
		RoomJobs.Device guest = device(host, "room_listen", "听众");
		// The guest enters the room and waits for the server's "enter" reply, so it is a member
		// before the text is sent.
		guest.send(guest.group(me.uid, "enter"));
		guest.waitFor(host, "enter");

		AppHost.type(room, R.id.editContent, "大家晚上好");
		RoomJobs.tap(host, room.findViewById(R.id.send));
		// A chat row reads the sender's nickname, then " 说:", then the message.
		assertTrue(RoomJobs.listed(host, chat(room), "说话人 说:大家晚上好"));
		JSONObject got = guest.waitFor(host, "txt");
		assertNotNull(got);
		assertEquals("大家晚上好", got.getJSONObject("data").getString("msg"));
		// The backend's copy is checked too; last returns the newest "txt" message kept for the
		// room.
		assertEquals("大家晚上好", ((Map<?, ?>) last(host, me.uid, "txt").get("data")).get("msg"));
		// After a successful send, the input box is emptied.
		assertEquals("", ((android.widget.EditText) room.findViewById(R.id.editContent)).getText().toString());
	}

	/** a blank message is not sent */
	@Test
	public void blankMessageIsNotSent() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_blank", "不说话");
		Activity room = ownRoom(host, me, "安静房");
		// Three spaces count as blank input.
		AppHost.type(room, R.id.editContent, "   ");
		RoomJobs.tap(host, room.findViewById(R.id.send));
		assertTrue(RoomJobs.toast(host, "请输入聊天内容"));
		// The condition is never true, so this just lets 1000 ms of work run. Any wrongly sent
		// message gets time to reach the backend before the check below.
		host.settleUntil(() -> false, 1000);
		assertEquals(null, last(host, me.uid, "txt"));
	}

	/** the job: another user enters (welcome line, online count and list) and leaves again */
	@Test
	public void otherUserEntersAndLeaves() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_host", "主人");
		final Activity room = ownRoom(host, me, "迎客房");
		// Only the owner is in the room, so the count reads 1.
		assertTrue(RoomJobs.shows(host, room, "在线(1)"));
		RoomJobs.Device guest = device(host, "room_guest", "客人");
		guest.send(guest.group(me.uid, "enter"));
		assertTrue(RoomJobs.shows(host, room, "欢迎客人进入房间"));
		assertTrue(RoomJobs.shows(host, room, "在线(2)"));

		RoomJobs.tap(host, room.findViewById(R.id.onlineTabTv));
		ListView online = (ListView) room.findViewById(R.id.listview);
		assertTrue(RoomJobs.listed(host, online, "客人"));

		guest.send(guest.group(me.uid, "out"));
		assertTrue(RoomJobs.shows(host, room, "在线(1)"));
		// rows is read directly, with no waiting, because the online count has already dropped
		// back to 1.
		assertFalse(RoomJobs.rows(online).contains("客人"));
	}

	/** more users online than a page (20): the online list's footer loads the next page below the first */
	@Test
	public void onlineListAddsNextPage() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_full", "满座");
		// 21 guests plus the owner make 22 users, one more than a first page of 20 and its next
		// page need to show everyone.
		for (int i = 0; i < 21; i++) {
			RoomJobs.Device guest = device(host, "room_seat" + i, "观众" + i);
			guest.send(guest.group(me.uid, "enter"));
		}
		final Activity room = ownRoom(host, me, "满座房");
		RoomJobs.tap(host, room.findViewById(R.id.onlineTabTv));
		final ListView online = (ListView) room.findViewById(R.id.listview);
		// users collects nicknames into a set, so the page-size check relies on every nickname
		// here being distinct.
		assertTrue(host.settleUntil(() -> users(online).size() == 20, RoomJobs.WAIT));

		ListAdapter rows = online.getAdapter();
		// The adapter's last row is the footer. It is built afresh with getView and its first
		// child is tapped to load the next page.
		RoomJobs.tap(host, ((ViewGroup) rows.getView(rows.getCount() - 1, null, online)).getChildAt(0));
		assertTrue(host.settleUntil(() -> users(online).size() == 22, RoomJobs.WAIT));
	}

	/** the job: a voice message is recorded, sent to the room and shown in the media tab */
	@Test
	public void voiceMessageIsRecordedAndShown() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_voice", "唱歌的");
		final Activity room = ownRoom(host, me, "语音房");
		RoomJobs.Device guest = device(host, "room_ear", "耳朵");
		guest.send(guest.group(me.uid, "enter"));
		guest.waitFor(host, "enter");

		RoomJobs.tap(host, room.findViewById(R.id.voiceSwitchBtn));
		View press = room.findViewById(R.id.chatVoiceTv);
		assertEquals(View.VISIBLE, press.getVisibility());
		touch(press, MotionEvent.ACTION_DOWN);
		host.settle();
		// The button is held for 2200 ms of real time between ACTION_DOWN and ACTION_UP, so the
		// recording is at least 2 seconds long.
		Thread.sleep(2200);
		touch(press, MotionEvent.ACTION_UP);
		final ListView media = (ListView) room.findViewById(R.id.mediaLst);
		assertTrue(host.settleUntil(() -> mediaCount(media) == 1, RoomJobs.WAIT));
		assertTrue(RoomJobs.showsPart(host, room, "s\""));

		Map<String, Object> kept = last(host, me.uid, "voice");
		assertNotNull(kept);
		// A hold of 2.2 s is expected to give a play_time of 2 or more.
		assertTrue(((Number) ((Map<?, ?>) kept.get("data")).get("play_time")).intValue() >= 2);
		assertNotNull(guest.waitFor(host, "voice"));
	}

	/** voices of others play by themselves, one after another: the next waits for the end of the one playing */
	@Test
	public void voicesOfOthersPlayOneAfterAnother() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_hear", "听歌的");
		ownRoom(host, me, "点歌房");
		RoomJobs.Device singer = device(host, "room_sing", "歌手");
		singer.send(singer.group(me.uid, "enter"));
		singer.waitFor(host, "enter");
		final ArrayList<ChatRoomMediaEntity> shown = new ArrayList<ChatRoomMediaEntity>();

		// 10000 bytes give a play_time of 10000 / 2000 = 5, which is long enough for the first
		// voice still to be playing when the second arrives.
		singer.send(voice(host, singer, me.uid, 10000));
		// shown is refilled by media() on each poll, so the condition always reads
		// ChatRoomManager's current list.
		assertTrue(host.settleUntil(() -> media(shown).size() == 1 && shown.get(0).getPlay_state() == 1, RoomJobs.WAIT));
		singer.send(voice(host, singer, me.uid, 400));
		assertTrue(host.settleUntil(() -> media(shown).size() == 2, RoomJobs.WAIT));
		// A play state of 0 means the second voice is queued while the first has state 1.
		assertEquals("waits while the first plays", 0, shown.get(1).getPlay_state());
		assertTrue(host.settleUntil(() -> media(shown).get(1).getPlay_state() == 1, RoomJobs.WAIT));
		String url = shown.get(1).getData().getUrl();
		// The played voice was downloaded under CHATROOM_VOICE_PATH, with the last path segment of
		// its URL as the file name.
		assertTrue(new java.io.File(com.talvalia.utils.FileUtil.CHATROOM_VOICE_PATH, url.substring(url.lastIndexOf('/') + 1)).isFile());
	}

	/** a voice whose sound can't be fetched doesn't hold up the voices after it */
	@Test
	public void voiceAfterFailedDownloadStillPlays() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_miss", "漏听的");
		ownRoom(host, me, "断线房");
		RoomJobs.Device singer = device(host, "room_lost", "掉线歌手");
		singer.send(singer.group(me.uid, "enter"));
		singer.waitFor(host, "enter");
		final ArrayList<ChatRoomMediaEntity> shown = new ArrayList<ChatRoomMediaEntity>();

		// The URL names a file that was never saved, so downloading its sound fails.
		singer.send(singer.group(me.uid, "voice").put("data", new JSONObject()
				.put("url", backend.BackendServer.fileUrl("gone.spx")).put("play_time", 3)));
		assertTrue(host.settleUntil(() -> media(shown).size() == 1 && shown.get(0).getPlay_state() == 1, RoomJobs.WAIT));
		// The failed voice gets 1000 ms before the next one is sent.
		host.settleUntil(() -> false, 1000);
		// 400 bytes give play_time 400 / 2000 = 0 under integer division.
		singer.send(voice(host, singer, me.uid, 400));
		assertTrue(host.settleUntil(() -> media(shown).size() == 2 && shown.get(1).getPlay_state() == 1, RoomJobs.WAIT));
	}

	/** earlier media are fetched by time, before the ones the room came with */
	@Test
	public void mediaListFetchesEarlierPage() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_old", "老房主");
		// The times start 1000 s before now in epoch seconds and rise by 1 per message, from t to
		// t + 24. Every message is older than the room's start and has a distinct time.
		long t = System.currentTimeMillis() / 1000 - 1000;
		for (int i = 0; i < 25; i++) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("type", "group");
			m.put("msg_type", "pic");
			m.put("gid", me.uid);
			m.put("uid", me.uid);
			m.put("nickname", "老房主");
			m.put("face", "");
			m.put("id", String.valueOf(host.backend.store.nextId()));
			m.put("time", t + i);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("small", "");
			d.put("big", "");
			m.put("data", d);
			// The store is shared with the backend's threads, so rows are added under its lock, as
			// RoomJobs.room does.
			synchronized (host.backend.store) {
				host.backend.store.table("chatroom_msg").add(m);
			}
		}
		Activity room = ownRoom(host, me, "老照片");
		final ArrayList<ChatRoomMediaEntity> shown = ChatRoomManager.getInstance().getShowMediaEntities();
		assertTrue(host.settleUntil(() -> shown.size() == 25, RoomJobs.WAIT));
		for (int i = 1; i < shown.size(); i++) {
			// Distinct times let a strict less-than prove the list is ordered oldest first.
			assertTrue("oldest first", shown.get(i - 1).getTime() < shown.get(i).getTime());
		}
		RoomJobs.tap(host, room.findViewById(R.id.mediaTabTv));
		final ListView media = (ListView) room.findViewById(R.id.mediaLst);
		// mediaCount unwraps the list's header adapter, so only the 25 media rows are counted.
		assertEquals(25, mediaCount(media));

		((PullToRefreshView) media).initRefresh(0);
		host.settleUntil(() -> false, 2000);
		assertEquals("nothing before the first", 25, shown.size());
	}

	/** the job: a gift to the room's owner costs diamonds, is told to the room and ranks the giver */
	@Test
	public void giftToOwnerIsSentAndRanked() throws Exception {
		AppHost host = new AppHost();
		RoomJobs.Device owner = device(host, "gift_owner", "阿花");
		RoomJobs.room(host, owner.user, "礼物房");
		owner.send(owner.group(owner.user.uid, "enter"));
		owner.waitFor(host, "enter");
		Store.User me = RoomJobs.user(host, "gift_giver", "大方");
		// The balance is set on the store's user before entering the room, so the gift tab shows
		// 150.
		me.info.put("diamond", 150);
		final Activity room = guestRoom(host, me, "礼物房", "阿花");

		RoomJobs.tap(host, room.findViewById(R.id.giftTabTv));
		assertTrue(AppHost.texts(room).contains("我的钻石: 150"));
		final GridView gifts = (GridView) room.findViewById(R.id.gift_grd);
		assertTrue(host.settleUntil(() -> gifts.getAdapter() != null && gifts.getAdapter().getCount() > 0, RoomJobs.WAIT));
		// If no gift is named 钻戒, ring stays -1 and the click below picks no valid item.
		int ring = -1;
		for (int i = 0; i < gifts.getAdapter().getCount(); i++) {
			if ("钻戒".equals(((GiftEntity) gifts.getAdapter().getItem(i)).getName())) {
				ring = i;
			}
		}
		assertFalse("no send button before a gift is chosen", room.findViewById(R.id.sendGiftBtn).isShown());
		// The click goes through performItemClick with a null view, which only needs the grid's
		// item listener.
		gifts.performItemClick(null, ring, ring);
		host.settle();
		assertEquals(View.VISIBLE, room.findViewById(R.id.sendGiftLayout).getVisibility());
		assertTrue(AppHost.texts(room).contains("阿花"));
		final View anim = room.findViewById(R.id.giftAnimImg);
		assertEquals(View.GONE, anim.getVisibility());
		RoomJobs.tap(host, room.findViewById(R.id.sendGiftBtn));

		// 150 drops to 50, so the ring costs 100, the same figure the fans row shows later.
		assertTrue(RoomJobs.shows(host, room, "我的钻石: 50"));
		assertTrue("the gift's picture flies over the room", host.settleUntil(() -> anim.getVisibility() == View.VISIBLE
				&& ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) anim).getDrawable()).getBitmap() != null, RoomJobs.WAIT));
		// The backend's stored balance and grade are checked alongside the screen.
		assertEquals(50, me.num("diamond"));
		assertEquals(1, me.num("grade"));
		JSONObject told = owner.waitFor(host, "gift");
		assertEquals("钻戒", told.getJSONObject("data").getString("name"));
		assertEquals(owner.user.uid, told.getJSONObject("data").getInt("recv"));
		assertNotNull(owner.waitFor(host, "upgrade"));

		assertTrue(RoomJobs.listed(host, chat(room), "大方 送 阿花 一个钻戒"));
		assertTrue(RoomJobs.listed(host, chat(room), "【快讯】恭喜 大方财富升至 1"));

		RoomJobs.tap(host, room.findViewById(R.id.fansTabTv));
		ListView today = (ListView) room.findViewById(R.id.fansLst);
		assertTrue(RoomJobs.listed(host, today, "大方"));
		assertTrue(RoomJobs.rows(today).contains("100"));

		// the online tab counts the users its list shows
		RoomJobs.tap(host, room.findViewById(R.id.onlineTabTv));
		assertTrue(RoomJobs.listed(host, (ListView) room.findViewById(R.id.listview), "阿花"));
		// The count is 2: the owner's Device and this user.
		assertTrue(RoomJobs.shows(host, room, "在线(2)"));
	}

	/** too few diamonds: the server refuses (504) and the app offers to buy diamonds */
	@Test
	public void giftWithoutDiamondsOffersToBuy() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "gift_poor", "没钱");
		final Activity room = ownRoom(host, me, "穷房");
		RoomJobs.tap(host, room.findViewById(R.id.giftTabTv));
		final GridView gifts = (GridView) room.findViewById(R.id.gift_grd);
		// No diamond balance is put on this user's info before the first gift is chosen.
		assertTrue(host.settleUntil(() -> gifts.getAdapter() != null && gifts.getAdapter().getCount() > 0, RoomJobs.WAIT));
		gifts.performItemClick(null, 0, 0);
		RoomJobs.tap(host, room.findViewById(R.id.sendGiftBtn));
		assertTrue(host.settleUntil(() -> RoomJobs.dialog() != null, RoomJobs.WAIT));
		assertTrue(dialogTexts().contains("抱歉,您的钻石余额不足,是否前往购买钻石?"));
		synchronized (host.backend.store) {
			// uid values are compared as strings, since a row may hold them as a number or as
			// text.
			for (Map<String, Object> g : host.backend.store.table("chatroom_gifts")) {
				assertFalse(String.valueOf(me.uid).equals(String.valueOf(g.get("uid"))));
			}
		}
	}

	/** the job: the owner puts a user out from the online list; the room and that user are told */
	@Test
	public void ownerKicksUserOut() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "kick_owner", "管事的");
		final Activity room = ownRoom(host, me, "规矩房");
		RoomJobs.Device guest = device(host, "kick_guest", "捣乱的");
		guest.send(guest.group(me.uid, "enter"));
		assertTrue(RoomJobs.shows(host, room, "欢迎捣乱的进入房间"));

		RoomJobs.tap(host, room.findViewById(R.id.onlineTabTv));
		final ListView online = (ListView) room.findViewById(R.id.listview);
		// row returns the position with the header counted, so a value above 0 means the guest's
		// row is in the list.
		assertTrue(host.settleUntil(() -> row(online, "捣乱的") > 0, RoomJobs.WAIT));
		int pos = row(online, "捣乱的");
		online.performItemClick(null, pos, pos);
		host.settle();
		// The user's row opens a list dialog, and pick taps its 踢出房间 entry.
		RoomJobs.pick(host, "踢出房间");

		JSONObject kick = guest.waitFor(host, "kickout");
		assertNotNull(kick);
		// The kick message is addressed to the guest by its recv field.
		assertEquals(guest.user.uid, kick.getInt("recv"));
		// The guest must also leave the backend's online list for the room, not just the screen.
		assertTrue(host.settleUntil(() -> !VoiceHallTest.online(host, me.uid).contains(guest.user.uid), RoomJobs.WAIT));
		assertTrue(RoomJobs.listed(host, chat(room), "捣乱的 被 管事的 踢出房间 2130838271"));
	}

	/** a user put out by the owner is told so and leaves the room on confirming */
	@Test
	public void kickedOutUserLeavesRoom() throws Exception {
		AppHost host = new AppHost();
		RoomJobs.Device owner = device(host, "kicker", "房东");
		RoomJobs.room(host, owner.user, "房东的房");
		owner.send(owner.group(owner.user.uid, "enter"));
		owner.waitFor(host, "enter");
		Store.User me = RoomJobs.user(host, "kicked", "租客");
		Activity room = guestRoom(host, me, "房东的房", "房东");

		// The owner's Device sends the kickout with this user as recv, as the owner's app would.
		owner.send(owner.group(owner.user.uid, "kickout").put("recv", me.uid).put("recv_nickname", "租客"));
		assertTrue(host.settleUntil(() -> RoomJobs.dialog() != null, RoomJobs.WAIT));
		assertTrue(dialogTexts().contains("你被房东踢出房间"));
		// The kicked user leaves only on confirming: the room finishes, the manager's gid returns
		// to 0, and an "out" message reaches the owner.
		RoomJobs.confirm(host);
		assertTrue(room.isFinishing());
		assertEquals(0, ChatRoomManager.getInstance().getCurrRoomGid());
		JSONObject out = owner.waitFor(host, "out");
		assertNotNull(out);
		assertEquals(me.uid, out.getInt("uid"));
	}

	/** the job: a notice the server spreads to the room is shown in the chat */
	@Test
	public void serverNoticeIsShown() throws Exception {
		AppHost host = new AppHost();
		Store.User me = RoomJobs.user(host, "room_notice", "看公告");
		Activity room = ownRoom(host, me, "公告房");
		// The server pushes a "spread" message straight to this user's socket, with no Device
		// involved.
		ChatSocketServer.current().send(me.uid, new JSONObject().put("type", "group").put("gid", me.uid)
				.put("msg_type", "spread").put("data", new JSONObject().put("msg", "今晚十点系统维护")).toString());
		// The notice is shown in the chat prefixed with 公告：.
		assertTrue(RoomJobs.listed(host, chat(room), "公告：今晚十点系统维护"));
	}

	/** a room gone since the hall was loaded: the server's message is shown */
	@Test
	public void roomGoneShowsServerMessage() throws Exception {
		AppHost host = new AppHost();
		Store.User owner = RoomJobs.user(host, "gone_owner", "走了");
		Map<String, Object> r = RoomJobs.room(host, owner, "马上关门");
		Store.User me = RoomJobs.user(host, "gone_guest", "来晚了");
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		GridView grid = findRoom(host, hall, "马上关门");
		synchronized (host.backend.store) {
			// The room is removed only after the hall has listed it, so the grid still offers a
			// room the server no longer has.
			host.backend.store.table("rooms").remove(r);
		}
		int pos = VoiceHallTest.position(grid, "马上关门");
		grid.performItemClick(null, pos, pos);
		Activity room = host.follow();
		assertTrue(RoomJobs.toast(host, "房间不存在"));
		assertEquals(0, ChatRoomManager.getInstance().getCurrRoomGid());
		assertEquals(null, ChatRoomManager.getInstance().getRoomInfoEntity());
		// The room screen still opens, but it shows the server's message and leaves the manager
		// with no room.
		assertTrue(room instanceof ChatRoomActivity);
	}

	/* ---------------- helpers ---------------- */

	private RoomJobs.Device device(AppHost host, String name, String nickname) throws Exception {
		// Each Device logs its user in on the chat socket in its constructor; adding it to devices
		// ties its socket to leave().
		RoomJobs.Device d = new RoomJobs.Device(host, RoomJobs.user(host, name, nickname));
		devices.add(d);
		return d;
	}

	/** a voice message of the device's user to the room, its sound kept by the backend */
	static JSONObject voice(AppHost host, RoomJobs.Device d, int gid, int bytes) throws Exception {
		// Zero bytes of the given length are saved as an spx file, and play_time is derived as
		// bytes / 2000. For example, 10000 gives 5 and 400 gives 0.
		String url = backend.BackendServer.fileUrl(host.backend.store.saveFile("spx", new byte[bytes]));
		return d.group(gid, "voice").put("data", new JSONObject().put("url", url).put("play_time", bytes / 2000));
	}

	/** the media the room screen holds, copied into the list */
	static ArrayList<ChatRoomMediaEntity> media(ArrayList<ChatRoomMediaEntity> into) {
		// into is cleared and refilled on each call, so a settleUntil condition can call this
		// repeatedly; if the manager has no list, into stays empty.
		into.clear();
		if (ChatRoomManager.getInstance().getShowMediaEntities() != null) {
			into.addAll(ChatRoomManager.getInstance().getShowMediaEntities());
		}
		return into;
	}

	/** the user's own room, entered from the hall's 我的房间 */
	static Activity ownRoom(AppHost host, Store.User me, String theme) throws Exception {
		// The room record exists before sign-in, so the hall's top-right button opens it. Password
		// 123456 matches the one RoomJobs.user gives every user.
		RoomJobs.room(host, me, theme);
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		RoomJobs.tap(host, hall.getView().findViewById(R.id.topRightBtn));
		Activity room = host.follow();
		assertTrue(RoomJobs.shows(host, room, "欢迎房主" + me.str("nickname") + "进入房间"));
		return room;
	}

	/** someone else's room, found in the hall and tapped */
	static Activity guestRoom(AppHost host, Store.User me, String theme, String ownerName) throws Exception {
		Activity home = RoomJobs.signIn(host, me.account, "123456");
		VoiceHomeHallFragment hall = RoomJobs.hall(host, home);
		GridView grid = findRoom(host, hall, theme);
		int pos = VoiceHallTest.position(grid, theme);
		grid.performItemClick(null, pos, pos);
		Activity room = host.follow();
		// The welcome line and the "…的房间" title confirm this user entered as a guest of
		// ownerName's room.
		assertTrue(RoomJobs.shows(host, room, "欢迎" + me.str("nickname") + "进入房间"));
		assertTrue(AppHost.texts(room).contains(ownerName + "的房间"));
		return room;
	}

	/** the hall's grid, pulled up until it lists the room */
	static GridView findRoom(AppHost host, VoiceHomeHallFragment hall, String theme) {
		GridView grid = VoiceHallTest.grid(hall);
		// The loop pulls at most 20 times, each time passing the grid's current count plus 10,
		// then asserts the room was found.
		for (int i = 0; i < 20 && VoiceHallTest.position(grid, theme) < 0; i++) {
			VoiceHallTest.pull(host, hall, 2, grid.getAdapter().getCount() + 10);
		}
		assertTrue(VoiceHallTest.position(grid, theme) >= 0);
		return grid;
	}

	static ListView chat(Activity room) {
		return (ListView) room.findViewById(R.id.chatLst);
	}

	/** the last message of the type the backend keeps for the room */
	static Map<String, Object> last(AppHost host, int gid, String type) {
		Map<String, Object> found = null;
		// Every kept message is scanned, so the last one of the type wins; null means none was
		// kept.
		for (Map<String, Object> m : RoomJobs.roomMessages(host, gid)) {
			if (type.equals(m.get("msg_type"))) {
				found = m;
			}
		}
		return found;
	}

	static int mediaCount(ListView media) {
		// The cast assumes the list's adapter is a HeaderViewListAdapter; the wrapped adapter's
		// count leaves header and footer rows out.
		return ((android.widget.HeaderViewListAdapter) media.getAdapter()).getWrappedAdapter().getCount();
	}

	/** the row (with the list's header counted) of the online user */
	static int row(ListView online, String nickname) {
		// Header and footer rows are not ChatRoomUserEntity items and are skipped; -1 means the
		// nickname is not listed.
		for (int i = 0; i < online.getAdapter().getCount(); i++) {
			Object item = online.getAdapter().getItem(i);
			if (item instanceof com.welvivel.citylove.chatroom.entity.ChatRoomUserEntity
					&& nickname.equals(((com.welvivel.citylove.chatroom.entity.ChatRoomUserEntity) item).getNickname())) {
				return i;
			}
		}
		return -1;
	}

	/** the nicknames of the online list's users */
	static java.util.Set<String> users(ListView online) {
		java.util.Set<String> out = new java.util.HashSet<String>();
		for (int i = 0; i < online.getAdapter().getCount(); i++) {
			Object item = online.getAdapter().getItem(i);
			if (item instanceof com.welvivel.citylove.chatroom.entity.ChatRoomUserEntity) {
				out.add(((com.welvivel.citylove.chatroom.entity.ChatRoomUserEntity) item).getNickname());
			}
		}
		return out;
	}

	static void touch(View v, int action) {
		// The event has down and event times of 0, coordinates (10, 10) and no meta state. It is
		// recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 10, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static List<String> dialogTexts() {
		List<String> out = new ArrayList<String>();
		// RoomJobs.dialog returns null when no dialog is showing, so callers first wait for one.
		collect(RoomJobs.dialog().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Unlike RoomJobs.collect, this keeps hidden views and blank texts and does not trim.
		if (v instanceof android.widget.TextView) {
			out.add(((android.widget.TextView) v).getText().toString());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
