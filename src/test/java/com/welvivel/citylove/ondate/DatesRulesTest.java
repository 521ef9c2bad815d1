/*
 * Checks the dates screens' refusals and edge cases with the same helpers and store seeding as
 * DatesJobsTest. It covers publish validation order, a trip theme moving the place search to its
 * city, expired sessions made by deleting the user's entries from the store's session map, the
 * square paging ten rows at a time, join rules, deleted and ended dates, and counts over apply and
 * quit. The wheel picker is launched directly by intent. One test replaces the theme route and
 * re-registers the dates routes in a finally block.
 */
package com.welvivel.citylove.ondate;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.ondate.dbhelper.DatesManager;
import com.welvivel.citylove.ondate.entity.OndateSquareEntity;
import com.welvivel.citylove.ondate.publish.OnDatingChooseActivity;
import com.welvivel.citylove.ondate.publish.OndatePoiSearchActivity;
import com.welvivel.citylove.ondate.square.OndatingDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.BackendServer;
import backend.ChatSocketServer;
import backend.Dates;
import backend.Store;

import static com.welvivel.citylove.ondate.DatesJobsTest.mine;
import static com.welvivel.citylove.ondate.DatesSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths the dates jobs rest on: the fields a date needs, a trip's place
 * searched in its city, a refused request, the square's paging, who may join a date, a date
 * gone or ended, the join counts moving with applications and withdrawals, and the wheel picker
 * handing back its choice.
 */
@RunWith(RobolectricTestRunner.class)
public class DatesRulesTest {

	/**
	 * The publish screen checks the theme first (even the place picker refuses without one), then
	 * the time, then the place. A trip theme makes the place search use the theme's city, not the
	 * user's position. Once the sessions are dropped, publishing is refused and nothing is stored.
	 */
	@Test
	public void aDateNeedsThemeTimeAndPlaceATripIsSearchedInItsCityAndAnExpiredSessionIsRefused() throws Exception {
		AppHost host = new AppHost();
		Store.User me = host.user("datesrule_pub", "pw123456", "阿明", 1);
		Activity square = square(host, signIn(host, "datesrule_pub", "pw123456"));
		click(host, square, R.id.ondate_pubish_img);
		Activity publish = next(host);
		click(host, publish, R.id.topRightBtn);
		assertEquals("请先选择约会主题！", AppHost.toast());
		click(host, publish, R.id.publishPlaceLl);
		assertEquals("请先选择约会主题！", AppHost.toast());
		// No screen was started by the refused place tap, so there is nothing to follow.
		assertNull(host.follow());

		// the theme's name may not be left empty
		click(host, publish, R.id.publishThemeLl);
		Activity theme = next(host);
		// Clearing the theme's text and confirming must be refused with the screen kept open.
		click(host, theme, R.id.themeClearImg);
		click(host, theme, R.id.topRightBtn);
		assertEquals("请选择约会主题！", AppHost.toast());
		assertFalse(theme.isFinishing());
		// a trip: its themes name a city
		item(host, (AdapterView<?>) theme.findViewById(R.id.themeTypeLsv), 3);
		assertEquals("去杭州", AppHost.text(theme, R.id.dateThemeEt));
		click(host, theme, R.id.topRightBtn);
		host.back(theme, publish);

		click(host, publish, R.id.topRightBtn);
		assertEquals("请选择约会时间！", AppHost.toast());
		click(host, publish, R.id.publishTimeLl);
		ShadowDialog.getLatestDialog().findViewById(R.id.base_dialog_button2).performClick();
		click(host, publish, R.id.topRightBtn);
		assertEquals("请选择约会地点！", AppHost.toast());

		// the places of the city, wherever the user is
		click(host, publish, R.id.publishPlaceLl);
		Activity poi = next(host);
		assertEquals(OndatePoiSearchActivity.class, poi.getClass());
		ListView places = (ListView) poi.findViewById(R.id.listview);
		// The city's default search fills 15 rows.
		assertEquals(15, places.getAdapter().getCount());
		assertTrue(AppHost.texts(poi).contains("西湖(1)"));
		// a theme's kind of place searched in that city
		AppHost.type(poi, R.id.addressEt, "剧院");
		click(host, poi, R.id.searchPoiBtn);
		assertTrue(AppHost.texts(poi).contains("杭州大剧院(1)"));
		item(host, places, 0);
		host.back(poi, publish);
		assertEquals("杭州大剧院", AppHost.text(publish, R.id.publishPlaceTv));

		// the backend no longer knows the session: the date is refused, the screen stays
		dropSessions(host, me);
		click(host, publish, R.id.topRightBtn);
		assertEquals("请先登录", AppHost.toast());
		assertFalse(publish.isFinishing());
		assertTrue(mine(host, me).isEmpty());
	}

	/**
	 * Counts as open every stored date without is_over equal to 1, including rows with no is_over
	 * at all. With 12 seeded, the first page holds 10 and the second the last 2.
	 */
	@Test
	public void theSquarePagesAndKeepsItsRowsWhenARefreshIsRefused() throws Exception {
		AppHost host = new AppHost();
		Store.User her = host.user("datesrule_page_a", "pw123456", "小红", 2);
		Store.User me = host.user("datesrule_page_b", "pw123456", "小明", 1);
		for (int i = 1; i <= 12; i++) {
			date(host, her, "看电影" + i, 0);
		}
		int open = 0;
		synchronized (host.backend.store) {
			for (Map<String, Object> d : host.backend.store.table("dates")) {
				open += Integer.valueOf(1).equals(d.get("is_over")) ? 0 : 1;
			}
		}
		Activity square = square(host, signIn(host, "datesrule_page_b", "pw123456"));
		ListView list = (ListView) square.findViewById(R.id.pullRefreshView);
		assertEquals(10, rows(list));
		assertTrue(AppHost.texts(square).contains("看电影12"));
		// The last adapter item is the load-more footer, and its first child is the text that is
		// tapped to load the next page.
		TextView more = (TextView) ((android.view.ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		// Taps until the footer hides, with a limit of 99 pages. Each page adds up to 10 rows:
		// with 12 open, page 2 expects min(20, 12) = 12.
		for (int page = 2; more.getVisibility() == View.VISIBLE && page < 100; page++) {
			tap(host, more);
			assertEquals(Math.min(10 * page, open), rows(list));
		}
		assertEquals(open, rows(list));

		// pulled down with the session gone: the refusal is told, the rows stay
		dropSessions(host, me);
		// A refused pull-down must keep the rows already listed, not clear them.
		pullDown(list);
		net(host);
		assertEquals("请先登录", AppHost.toast());
		assertEquals(open, rows(list));
	}

	/**
	 * A copy of the session map is taken before the drop, so putAll restores this user's session
	 * for the retry. The retry must load page two: with 25 dates listed highest first, the rows go
	 * from 20 to 20 and the eleventh data row is 看话剧15.
	 */
	@Test
	public void aLoadMoreThatWasRefusedLoadsThatSamePageWhenTriedAgain() throws Exception {
		AppHost host = new AppHost();
		Store.User her = host.user("datesrule_more_a", "pw123456", "小红", 2);
		Store.User me = host.user("datesrule_more_b", "pw123456", "小明", 1);
		for (int i = 1; i <= 25; i++) {
			date(host, her, "看话剧" + i, 0);
		}
		Activity square = square(host, signIn(host, "datesrule_more_b", "pw123456"));
		ListView list = (ListView) square.findViewById(R.id.pullRefreshView);
		TextView more = (TextView) ((android.view.ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		// The copy is taken first because dropSessions removes entries from the live map.
		Map<String, Integer> sessions = new java.util.HashMap<String, Integer>(host.backend.store.sessions);
		dropSessions(host, me);
		tap(host, more);
		assertEquals("请先登录", AppHost.toast());
		host.backend.store.sessions.putAll(sessions);
		tap(host, more);
		assertEquals(20, rows(list));
		assertEquals("看话剧15", ((OndateSquareEntity) list.getAdapter().getItem(list.getHeaderViewsCount() + 10)).getTheme());
	}

	/**
	 * The theme route is replaced with an answer holding an empty list and version 1. The theme
	 * screen must stay open, and THEME_VERSION must keep its default 0 so the empty answer is not
	 * saved as the themes. The finally block registers the dates routes again.
	 */
	@Test
	public void anEmptyThemeListKeepsTheThemeScreenOpenAndIsNotTakenAsTheThemes() throws Exception {
		AppHost host = new AppHost();
		host.user("datesrule_theme", "pw123456", "阿明", 1);
		host.backend.route("dates/theme", req -> {
			// BackendServer.list puts the given list under the key "list" of the answer map.
			Map<String, Object> m = BackendServer.list("list", new java.util.ArrayList<Object>());
			m.put("version", 1);
			return m;
		});
		try {
			Activity square = square(host, signIn(host, "datesrule_theme", "pw123456"));
			click(host, square, R.id.ondate_pubish_img);
			click(host, next(host), R.id.publishThemeLl);
			Activity theme = next(host);
			assertFalse(theme.isFinishing());
			assertEquals(0, SharedPreferenceTool.getInstance().getInt("THEME_VERSION", 0));
		} finally {
			Dates.register(host.backend);
		}
	}

	/** a finger drags the list down from its top and lets go */
	static void pullDown(ListView list) {
		// Events go straight to onTouchEvent: a down near the top, 23 moves every 30 px from 40 to
		// 700, then an up at 700. The list takes this as a pull down.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 700; y += 30) {
			list.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	/**
	 * The square lists the three dates newest first, so position 0 is the one ended later, 1 the
	 * open one and 2 the one for girls only (target 2).
	 */
	@Test
	public void onlyTheAskedForMayJoinAnEndedDateRefusesAndAJoinCanBeWithdrawnOrReported() throws Exception {
		AppHost host = new AppHost();
		Store.User her = host.user("datesrule_join_a", "pw123456", "小红", 2);
		Store.User me = host.user("datesrule_join_b", "pw123456", "小明", 1);
		Map<String, Object> girls = date(host, her, "只限女生", 2);
		Map<String, Object> open = date(host, her, "看话剧", 0);
		Map<String, Object> ending = date(host, her, "唱歌", 0);
		Activity square = square(host, signIn(host, "datesrule_join_b", "pw123456"));
		ListView list = (ListView) square.findViewById(R.id.pullRefreshView);

		// for girls only: told so, not sent
		item(host, list, 2);
		Activity detail = next(host);
		assertEquals("只限女生", AppHost.text(detail, R.id.ondate_square_theme_tv));
		// The girls-only rule is checked on the phone: a toast, and no application reaches the
		// store.
		click(host, detail, R.id.ondate_join_btn);
		assertEquals("该约会只限女生", AppHost.toast());
		assertTrue(applies(girls).isEmpty());
		host.back(detail, square);

		// ended by its publisher after the square was loaded: the backend refuses
		item(host, list, 0);
		detail = next(host);
		// is_over is set only in the store after the detail loaded, so the refusal must come from
		// the backend, and the button keeps its join text.
		ending.put("is_over", 1);
		click(host, detail, R.id.ondate_join_btn);
		assertEquals("约会已结束", AppHost.toast());
		assertEquals("我要报名", AppHost.text(detail, R.id.ondate_join_btn));
		host.back(detail, square);

		// joined, then withdrawn through the prompt; then reported
		item(host, list, 1);
		detail = next(host);
		click(host, detail, R.id.ondate_join_btn);
		// The prompt after joining is closed with no and the application stays. The second press
		// asks to withdraw, and its yes removes the application.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
		assertEquals(1, applies(open).size());
		click(host, detail, R.id.ondate_join_btn);
		tap(host, ShadowDialog.getLatestDialog().findViewById(R.id.button_yes));
		assertTrue(applies(open).isEmpty());
		assertEquals("我要报名", AppHost.text(detail, R.id.ondate_join_btn));

		click(host, detail, R.id.topRightImg);
		Activity menu = next(host);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.myOndateReportLayout).getVisibility());
		click(host, menu, R.id.myOndateReportLayout);
		host.back(menu, detail);
		// Waits out the report request sent after the menu closed.
		net(host);
		assertEquals("举报成功，我们会尽快处理", AppHost.toast());
		boolean reported = false;
		synchronized (host.backend.store) {
			for (Map<String, Object> r : host.backend.store.table("reports")) {
				// A report row must carry the date id as related, the publisher as user and the
				// reporter as uid.
				reported |= open.get("id").equals(r.get("related")) && Integer.valueOf(her.uid).equals(r.get("user")) && Integer.valueOf(me.uid).equals(r.get("uid"));
			}
		}
		assertTrue(reported);
	}

	/**
	 * A date deleted from the store after the square loaded is still listed (at position 1, as the
	 * user's own newer date is first). Its detail says it is gone and hides the join bar. On the
	 * user's own date the menu offers ending it, which sets is_over to 1 and hides the menu
	 * button.
	 */
	@Test
	public void aDateGoneFromTheBackendIsToldAndItsPublisherEndsADate() throws Exception {
		AppHost host = new AppHost();
		Store.User me = host.user("datesrule_end_a", "pw123456", "小红", 2);
		Store.User him = host.user("datesrule_end_b", "pw123456", "小明", 1);
		Map<String, Object> gone = date(host, him, "爬山", 0);
		Map<String, Object> mine = date(host, me, "看电影", 0);
		Activity square = square(host, signIn(host, "datesrule_end_a", "pw123456"));
		ListView list = (ListView) square.findViewById(R.id.pullRefreshView);

		// The removal happens under the store lock, so backend threads do not read the table
		// mid-change.
		synchronized (host.backend.store) {
			host.backend.store.table("dates").remove(gone);
		}
		item(host, list, 1);
		Activity detail = next(host);
		assertEquals(OndatingDetailActivity.class, detail.getClass());
		assertEquals("约会不存在", AppHost.toast());
		assertEquals(View.GONE, detail.findViewById(R.id.ondate_detail_bottom_layout).getVisibility());
		host.back(detail, square);

		// my own date: no join bar; its menu ends it
		item(host, list, 0);
		detail = next(host);
		assertEquals(View.GONE, detail.findViewById(R.id.ondate_detail_bottom_layout).getVisibility());
		click(host, detail, R.id.topRightImg);
		Activity menu = next(host);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.myDateOverLayout).getVisibility());
		click(host, menu, R.id.myDateOverLayout);
		host.back(menu, detail);
		net(host);
		assertEquals("约会已结束", AppHost.toast());
		assertEquals(1, mine.get("is_over"));
		assertEquals(View.GONE, detail.findViewById(R.id.topRightImg).getVisibility());
	}

	/**
	 * Two users apply and one quits. The per-date count must go 2 and then 1, and the sum and the
	 * square's total must agree at 1.
	 */
	@Test
	public void joinCountsFollowApplicationsAndWithdrawals() throws Exception {
		AppHost host = new AppHost();
		Store.User me = host.user("datesrule_cnt_a", "pw123456", "小红", 2);
		Store.User one = host.user("datesrule_cnt_b", "pw123456", "小明", 1);
		Store.User two = host.user("datesrule_cnt_c", "pw123456", "小刚", 1);
		Map<String, Object> d = date(host, me, "打羽毛球", 0);
		int id = (Integer) d.get("id");
		Activity home = signIn(host, "datesrule_cnt_a", "pw123456");
		assertTrue(host.settleUntil(() -> ChatSocketServer.current().isOnline(me.uid), 20000));
		other(host, one, "dates/apply?id=" + id);
		other(host, two, "dates/apply?id=" + id);
		// Each count arrives through the chat socket, so each step waits up to 20000 ms.
		assertTrue(host.settleUntil(() -> DatesManager.getInstance().getDatesJoinNum(id, me.uid) == 2, 20000));
		other(host, one, "dates/quit?id=" + id);
		assertTrue(host.settleUntil(() -> DatesManager.getInstance().getDatesJoinNum(id, me.uid) == 1, 20000));
		assertEquals(1, DatesManager.getInstance().getDatesJoinSum(me.uid));
		Activity square = square(host, home);
		assertEquals("1", AppHost.text(square, R.id.datesJoinNumTv));
	}

	/**
	 * the wheel picker (nothing in the app opens it yet: started here as its intent names it) starts
	 * at the item it is given, and 完成 hands back the item picked
	 */
	@Test
	public void thePickerHandsBackTheItemPicked() throws Exception {
		AppHost host = new AppHost();
		Intent ask = new Intent();
		ask.putExtra(OnDatingChooseActivity.INTENT_TYPE_KEY, OnDatingChooseActivity.CHOOSE_TYPE);
		ask.putExtra(OnDatingChooseActivity.INTENT_CHOOSE_ITEM_KEY, "求请客");
		Activity picker = host.launch(OnDatingChooseActivity.class, ask);
		click(host, picker, R.id.ondatingFinishTv);
		// The result is read from the picker's shadow, since no caller activity receives it here.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("求请客", shadowOf(picker).getResultIntent().getStringExtra(OnDatingChooseActivity.INTENT_CHOOSE_ITEM_KEY));
	}
}
