package com.welvivel.citylove.find;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.ActivityDetailActivity;
import com.welvivel.citylove.find.activity.entity.ActDetailEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.rectphoto.MatchFaceLoadingActivity;
import com.welvivel.citylove.rectphoto.RectPhoto;
import com.welvivel.citylove.square.entity.UserDetailEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Store;

import static com.welvivel.citylove.find.FindSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the find jobs rest on: the tab's entries when the server refuses and the hour its
 * answer is kept, the card stack of the women shown (three of them, the end of the list, a pass the
 * server refuses), the like list's pages, an empty visitor list, the star match without a face or
 * tapped again, the photo being matched after the user comes back, and joining an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FindRulesTest {

	@After
	public void leaveTheFindTab() {
		leave();
	}

	/** a find answer other than 200 (the session is gone) leaves the built-in entries */
	@Test
	public void aRefusedFindAnswerKeepsTheBuiltInEntries() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_find_401", "掉线的人", 1, false);
		Activity home = host.signIn("rule_find_401", "secret1");
		host.backend.store.sessions.values().removeIf(uid -> uid == me.uid);
		tap(host, home.findViewById(R.id.maintab_layout_4));
		host.settleUntil(() -> false, 2000);
		List<String> texts = AppHost.texts(home);
		assertTrue(texts.containsAll(List.of("夫妻相", "明星范", "约会", "任务", "精品推荐", "来访者")));
	}

	/** the tab asks the server at most once an hour; in between it shows the answer it kept */
	@Test
	public void theTabAsksTheServerOnceAnHour() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_find_hour", "等一小时", 1, true);
		Activity home = host.signIn("rule_find_hour", "secret1");
		findTab(host, home);
		assertNull(entry(home, R.id.findHeadListView, "wife").getMemo());
		asUser(host, user(host, "rule_find_hour_fan", "喜欢他", 2, true), "find/like?user=" + me.uid);

		tap(host, home.findViewById(R.id.maintab_layout_1));
		tap(host, home.findViewById(R.id.maintab_layout_4));
		host.settleUntil(() -> false, 1000);
		assertNull(entry(home, R.id.findHeadListView, "wife").getMemo());

		// an hour later
		long asked = Long.parseLong(SharedPreferenceTool.getInstance().getString("FIND_UPDATE_LSIT", "0"));
		SharedPreferenceTool.getInstance().saveString("FIND_UPDATE_LSIT", String.valueOf(asked - 60 * 60 * 1000));
		tap(host, home.findViewById(R.id.maintab_layout_1));
		tap(host, home.findViewById(R.id.maintab_layout_4));
		assertTrue(host.settleUntil(() -> "1人喜欢了你".equals(entry(home, R.id.findHeadListView, "wife").getMemo()), 20000));
	}

	/** three women: all three are shown and judged in turn; after the last the list has no more */
	@Test
	public void threeWomenAreShownOneAfterAnother() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_three", "挑剔的人", 1, true);
		// I passed on every woman before, but these three
		for (Store.User u : host.backend.store.users.values()) {
			if (u.num("sex") == 2) {
				nolike(host, me, u);
			}
		}
		latest(host, "rule_three_w", 3, 2);
		Activity home = host.signIn("rule_three", "secret1");
		findTab(host, home);
		Activity wife = open(host, home, R.id.findHeadListView, "wife");
		assertTrue(host.settleUntil(() -> AppHost.texts(wife).containsAll(List.of("rule_three_w0", "rule_three_w1", "rule_three_w2")), 20000));

		for (int i = 2; i >= 0; i--) {
			tap(host, wife.findViewById(R.id.noFeelUserBtn));
			passTime(host);
			assertFalse(AppHost.texts(wife).contains("rule_three_w" + i));
		}
		assertEquals(3, countNolikes(host, me, "rule_three_w"));
		assertTrue(host.toastShown("没有更多的用户了"));
	}

	/** passing on a woman whose account is gone: the server's refusal is shown, her card stays */
	@Test
	public void aRefusedPassKeepsTheCard() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_gone", "留下的人", 1, true);
		Store.User[] women = latest(host, "rule_gone_w", 4, 2);
		Activity home = host.signIn("rule_gone", "secret1");
		findTab(host, home);
		Activity wife = open(host, home, R.id.findHeadListView, "wife");
		assertTrue(host.settleUntil(() -> AppHost.texts(wife).contains("rule_gone_w3"), 20000));

		host.backend.store.users.remove(women[3].uid);
		tap(host, wife.findViewById(R.id.noFeelUserBtn));
		assertTrue(host.toastShown("该用户不存在"));
		passTime(host);
		assertTrue(AppHost.texts(wife).contains("rule_gone_w3"));
		assertEquals(0, countNolikes(host, me, "rule_gone_w"));
	}

	/** the like list comes twenty a page; pulling up brings the next */
	@Test
	public void theLikeListPages() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_pages", "多情的人", 1, true);
		Store.User[] liked = new Store.User[21];
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < liked.length; i++) {
			liked[i] = user(host, "rule_pages_w" + i, "rule_pages_w" + i, 2, true);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("uid", me.uid);
			row.put("user", liked[i].uid);
			row.put("score", 60 + i);
			row.put("time", now - 1000 + i);
			add(host, "likes", row);
		}
		Activity home = host.signIn("rule_pages", "secret1");
		findTab(host, home);
		Activity wife = open(host, home, R.id.findHeadListView, "wife");
		tap(host, wife.findViewById(R.id.topRightBtn));
		Activity likes = host.followAsked();
		PullToRefreshListView pull = (PullToRefreshListView) likes.findViewById(R.id.pull_to_refresh_listview);
		final ListView list = pull.getRefreshableView();
		assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20, 20000));
		assertEquals("rule_pages_w20", ((UserDetailEntity) list.getAdapter().getItem(0)).getNickname());

		pull.setRefreshing(2);
		assertTrue(host.settleUntil(() -> list.getAdapter().getCount() == 21, 20000));
		assertEquals("rule_pages_w0", ((UserDetailEntity) list.getAdapter().getItem(20)).getNickname());
	}

	/** a reload of the like list the server refuses (the session is gone): the next pull-up repeats no one */
	@Test
	public void aRefusedLikeListReloadThenPullUpRepeatsNoOne() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_relike", "又喜欢", 1, true);
		for (Store.User w : latest(host, "rule_relike_w", 2, 2)) {
			asUser(host, me, "find/like?user=" + w.uid);
		}
		Activity home = host.signIn("rule_relike", "secret1");
		findTab(host, home);
		tap(host, open(host, home, R.id.findHeadListView, "wife").findViewById(R.id.topRightBtn));
		PullToRefreshListView pull = (PullToRefreshListView) host.followAsked().findViewById(R.id.pull_to_refresh_listview);
		final ListView list = pull.getRefreshableView();
		assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20000));

		refusedReloadThenPullUp(host, me, pull, list);
	}

	/** a reload of the visitors the server refuses (the session is gone): the next pull-up repeats no one */
	@Test
	public void aRefusedVisitorReloadThenPullUpRepeatsNoOne() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_revisit", "常被访", 1, false);
		asUser(host, user(host, "rule_revisit_a", "访客甲", 2, false), "home/" + me.uid);
		asUser(host, user(host, "rule_revisit_b", "访客乙", 2, false), "home/" + me.uid);
		Activity home = host.signIn("rule_revisit", "secret1");
		findTab(host, home);
		Activity visits = open(host, home, R.id.findMiddleListView, "visit");
		PullToRefreshListView pull = (PullToRefreshListView) visits.findViewById(R.id.pull_to_refresh_listview);
		final ListView list = pull.getRefreshableView();
		assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20000));

		refusedReloadThenPullUp(host, me, pull, list);
	}

	/** the server refuses a reload of the two rows shown (the session is gone); the pull-up after it shows them once */
	private static void refusedReloadThenPullUp(AppHost host, Store.User me, PullToRefreshListView pull, ListView list) {
		Map<String, Integer> kept = new java.util.HashMap<String, Integer>(host.backend.store.sessions);
		host.backend.store.sessions.values().removeIf(uid -> uid == me.uid);
		pull.setRefreshing(1);
		assertTrue(host.toastShown("请先登录"));
		host.backend.store.sessions.putAll(kept);
		pull.setRefreshing(2);
		host.settle();
		assertEquals(2, list.getAdapter().getCount());
	}

	/** nobody visited: the visitor list says so */
	@Test
	public void noVisitorsSaysSo() throws Exception {
		AppHost host = start();
		user(host, "rule_novisit", "无人问津", 1, false);
		Activity home = host.signIn("rule_novisit", "secret1");
		findTab(host, home);
		Activity visits = open(host, home, R.id.findMiddleListView, "visit");
		assertTrue(host.settleUntil(() -> AppHost.texts(visits).contains("暂时还没有任何来访记录"), 20000));
		assertEquals(View.GONE, visits.findViewById(R.id.pull_to_refresh_listview).getVisibility());
		host.back(visits, home);
	}

	/** the star match with no face of my own: the server's 502 asks for a photo, then the camera */
	@Test
	public void theStarMatchWithoutAFaceAsksForAPhoto() throws Exception {
		AppHost host = start();
		user(host, "rule_noface", "无脸", 1, false);
		Activity home = host.signIn("rule_noface", "secret1");
		findTab(host, home);
		Activity star = open(host, home, R.id.findHeadListView, "star");
		tap(host, star.findViewById(R.id.starFaceBtn));
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("请先上传一张清晰的正面照片", text(ask.getWindow().getDecorView(), R.id.msgTv));
		tap(host, ask.findViewById(R.id.button_yes));
		Activity rect = host.followAsked();
		assertTrue(rect instanceof RectPhoto);
		assertTrue(rect.getIntent().getBooleanExtra("couple_face_key", false));
	}

	/** a finger on 明星范 again while the match runs (the button is off then) starts no second match */
	@Test
	public void aTapWhileTheStarMatchRunsStartsNoSecondOne() throws Exception {
		AppHost host = start();
		user(host, "rule_star", "再点", 1, true);
		latest(host, "rule_star_u", 2, 2);
		Activity home = host.signIn("rule_star", "secret1");
		findTab(host, home);
		Activity star = open(host, home, R.id.findHeadListView, "star");
		View button = star.findViewById(R.id.starFaceBtn);
		tap(host, button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(host.settleUntil(AppHost::startAsked, 60000));
		// a second match would ask for its result screen too, a few seconds on
		host.settleUntil(() -> false, 15000);
		int results = 0;
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			results++;
		}
		assertEquals(1, results);
	}

	/** the photo being matched is shown again when the user comes back to the screen (home, then back) */
	@Test
	public void thePhotoBeingMatchedStaysShownAfterTheUserComesBack() throws Exception {
		start();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "match.jpg");
		Files.write(photo.toPath(), jpeg(3));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchFaceLoadingActivity.class);
		intent.putExtra(MatchFaceLoadingActivity.BITMAP_KEY, photo.getPath());
		ActivityController<MatchFaceLoadingActivity> matching = Robolectric.buildActivity(MatchFaceLoadingActivity.class, intent).setup();
		matching.pause().stop().restart().start().resume();
		ImageView shown = (ImageView) matching.get().findViewById(R.id.View1);
		assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
	}

	/**
	 * an activity's page (nothing in the app opens it yet: started here as its intent names it):
	 * joining asks first and is recorded; a second try shows the server's refusal; its creator has
	 * no 加入 button
	 */
	@Test
	public void joiningAnActivity() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "rule_act", "参加者", 1, false);
		Store.User owner = user(host, "rule_act_owner", "发起人", 2, false);
		Map<String, Object> act = act(host, owner, "周末爬山");
		Map<String, Object> mine = act(host, me, "读书会");
		host.signIn("rule_act", "secret1");

		Activity page = host.launch(ActivityDetailActivity.class, detail(act));
		assertTrue(AppHost.texts(page).containsAll(List.of("活动详情", "加入", "周末爬山", "一起去香山", "香山公园", "户外")));
		for (int i = 0; i < 2; i++) {
			tap(host, page.findViewById(R.id.topRightBtn));
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals("确认申请加入活动", text(ask.getWindow().getDecorView(), R.id.dialog_textview_text));
			tap(host, ask.findViewById(R.id.base_dialog_button2));
		}
		assertTrue(host.toastShown("你已经申请过了"));
		int applies = 0;
		List<Map<String, Object>> t = host.backend.store.table("act_applies");
		synchronized (t) {
			for (Map<String, Object> r : t) {
				applies += act.get("id").equals(r.get("act")) && Integer.valueOf(me.uid).equals(r.get("uid")) ? 1 : 0;
			}
		}
		assertEquals(1, applies);

		Activity own = host.launch(ActivityDetailActivity.class, detail(mine));
		assertTrue(AppHost.texts(own).contains("读书会"));
		assertEquals(View.GONE, own.findViewById(R.id.topRightBtn).getVisibility());
	}

	/** an activity owner made (as act/upimg keeps it) */
	private static Map<String, Object> act(AppHost host, Store.User owner, String title) {
		Map<String, Object> act = new LinkedHashMap<String, Object>();
		act.put("id", String.valueOf(host.backend.store.nextId()));
		act.put("uid", String.valueOf(owner.uid));
		act.put("title", title);
		act.put("memo", "一起去香山");
		act.put("address", "香山公园");
		act.put("act_time", "2030-05-01 09:00");
		act.put("type", "户外");
		act.put("img", "");
		add(host, "acts", act);
		return act;
	}

	/* ---------------- helpers ---------------- */

	private static Intent detail(Map<String, Object> act) {
		ActDetailEntity e = new ActDetailEntity();
		e.setId((String) act.get("id"));
		e.setUid((String) act.get("uid"));
		e.setTitle((String) act.get("title"));
		e.setMemo((String) act.get("memo"));
		e.setAddress((String) act.get("address"));
		e.setAct_time((String) act.get("act_time"));
		e.setType((String) act.get("type"));
		e.setImg((String) act.get("img"));
		Intent i = new Intent();
		i.putExtra("act_detail", e);
		return i;
	}

	/** me passed on u before */
	private static void nolike(AppHost host, Store.User me, Store.User u) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("uid", me.uid);
		row.put("user", u.uid);
		row.put("time", System.currentTimeMillis() / 1000);
		add(host, "nolikes", row);
	}

	/** how many users whose account starts with prefix me passed on */
	private static int countNolikes(AppHost host, Store.User me, String prefix) {
		int n = 0;
		List<Map<String, Object>> t = host.backend.store.table("nolikes");
		synchronized (t) {
			for (Map<String, Object> r : t) {
				Store.User u = host.backend.store.users.get(r.get("user"));
				if (Integer.valueOf(me.uid).equals(r.get("uid")) && u != null && u.account.startsWith(prefix)) {
					n++;
				}
			}
		}
		return n;
	}
}
