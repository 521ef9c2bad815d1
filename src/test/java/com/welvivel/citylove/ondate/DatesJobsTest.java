/*
 * Drives the app's dates screens end to end under Robolectric. Each test builds a fresh AppHost,
 * seeds users (and sometimes dates) straight into the backend store, signs in through the login
 * screen and walks to the date square with the DatesSteps helpers. Checks land both on the screens
 * (texts, toasts, visibility) and on the store's rows, which the tests read under the store's
 * lock. The helpers must be called in screen order: next() only after a tap that starts a screen,
 * and host.back() to hand a result to the screen below. DatesRulesTest reuses choose() and mine().
 */
package com.welvivel.citylove.ondate;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.talvalia.utils.FileUtil;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.baidumap.BaiduActivity;
import com.welvivel.citylove.ondate.dbhelper.DatesManager;
import com.welvivel.citylove.ondate.publish.OnDatingPublishActivity;
import com.welvivel.citylove.ondate.publish.OnDatingThemeActivity;
import com.welvivel.citylove.ondate.publish.OndatePoiSearchActivity;
import com.welvivel.citylove.ondate.square.OndatingDetailActivity;
import com.welvivel.citylove.ondate.square.OndatingMyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import backend.ChatSocketServer;
import backend.Store;
import kankan.wheel.widget.WheelView;

import static com.welvivel.citylove.ondate.DatesSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The dates jobs, each from the log-in through the screens that lead to it (home, find tab,
 * "约会"): publishing a date, the square with a date's detail and joining it, my dates and who
 * joined, the join counts the publisher is told of, and the map of a date's place.
 */
@RunWith(RobolectricTestRunner.class)
public class DatesJobsTest {

	/**
	 * Publishes a date through every picker of the publish screen, then checks that the stored row
	 * holds each choice. Wheel rows and stored values differ: target row 1 shows 限女生 and is stored
	 * as 2, while pay row 0 shows 我买单 and is stored as 0.
	 */
	@Test
	public void publishADateWithThemeTimePlaceAndVoice() throws Exception {
		AppHost host = new AppHost();
		Store.User me = host.user("datesjob_pub", "pw123456", "阿明", 1);
		// signIn returns the home screen, and square() goes from there through the find tab to the
		// dates entry, so the publish button is pressed on the loaded square.
		Activity square = square(host, signIn(host, "datesjob_pub", "pw123456"));
		click(host, square, R.id.ondate_pubish_img);
		// next() follows the intent the tap started and waits out its requests, so the publish
		// screen is loaded before it is checked.
		Activity publish = next(host);
		assertEquals(OnDatingPublishActivity.class, publish.getClass());

		// the theme: the themes of the first type are offered, the first one picked
		click(host, publish, R.id.publishThemeLl);
		Activity theme = next(host);
		assertEquals(OnDatingThemeActivity.class, theme.getClass());
		// The theme screen opens already filled with the first theme of the first type, which is
		// why the stored row later has type 1.
		assertEquals("一起吃饭", ((TextView) theme.findViewById(R.id.dateThemeEt)).getText().toString());
		click(host, theme, R.id.topRightBtn);
		// back() hands the theme screen's result to the publish screen, which is where the theme
		// shown in the next check comes from.
		host.back(theme, publish);
		assertEquals("一起吃饭", AppHost.text(publish, R.id.publishThemeTv));

		// the time from the picker
		click(host, publish, R.id.publishTimeLl);
		// The time dialog is confirmed with its second button as it stands, so the exact time is
		// not known. Only its shape is checked (four digits, two, two, then two and two), and the
		// text is kept to compare with the stored row.
		ShadowDialog.getLatestDialog().findViewById(R.id.base_dialog_button2).performClick();
		String time = AppHost.text(publish, R.id.publishTimeTv);
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// the place: food places near the user (Beijing centre), nearest first
		click(host, publish, R.id.publishPlaceLl);
		Activity poi = next(host);
		assertEquals(OndatePoiSearchActivity.class, poi.getClass());
		AdapterView<?> places = (AdapterView<?>) poi.findViewById(R.id.listview);
		// The list row carries a (1) suffix after the place name, while the publish screen and the
		// stored shop keep only the name.
		assertTrue(AppHost.texts(poi).contains("村夫烤鱼(王府井店)(1)"));
		item(host, places, 0);
		host.back(poi, publish);
		assertEquals("村夫烤鱼(王府井店)", AppHost.text(publish, R.id.publishPlaceTv));

		// girls only, I pay
		click(host, publish, R.id.publishTargetLl);
		// choose() works on the latest dialog, so each call must come right after the tap that
		// opened that picker.
		choose(1);
		click(host, publish, R.id.publishPayLl);
		choose(0);
		assertEquals("限女生", AppHost.text(publish, R.id.publishTargetTv));
		assertEquals("我买单", AppHost.text(publish, R.id.publishPayTv));
		AppHost.type(publish, R.id.publishMemoEt, "周五晚上");

		// a voice note held for more than a second
		View record = publish.findViewById(R.id.publishRecordTv);
		// The press and the release are 1200 ms of real time apart, so the note lasts over a
		// second, which the stored voice_time >= 1 confirms.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1200);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Runs the work posted by the release so the play view's visibility reflects the finished
		// recording.
		host.settle();
		assertEquals(View.VISIBLE, publish.findViewById(R.id.publishVoicePlayTv).getVisibility());

		click(host, publish, R.id.topRightBtn);
		assertEquals("约会发布成功", AppHost.toast());
		assertTrue(publish.isFinishing());
		// Only one date was published, so the user's first stored date is this one.
		Map<String, Object> d = mine(host, me).get(0);
		assertEquals("一起吃饭", d.get("theme"));
		assertEquals(1, d.get("type"));
		assertEquals(time, d.get("time"));
		assertEquals("村夫烤鱼(王府井店)", d.get("shop"));
		assertEquals("东城区王府井大街88号", d.get("address"));
		assertEquals(39.9147, (Double) d.get("lat"), 1e-6);
		assertEquals(2, d.get("target"));
		assertEquals(0, d.get("pay_type"));
		assertEquals("周五晚上", d.get("memo"));
		assertTrue((Integer) d.get("voice_time") >= 1);
		String voice = (String) d.get("voice");
		// The voice URL's last path segment is the key the store files the upload under, and the
		// upload must be longer than 44 bytes.
		byte[] uploaded = host.backend.store.files.get(voice.substring(voice.lastIndexOf('/') + 1));
		assertTrue(uploaded != null && uploaded.length > 44);
	}

	/**
	 * Seeds another user's date with a 3000-byte voice note, then checks four things: the square
	 * lists it without the ended mark, the note plays from the row and from the detail, opening
	 * the detail records a visit, and joining adds an application and shows a prompt.
	 */
	@Test
	public void squareListsDatesAndADateIsJoinedFromItsDetail() throws Exception {
		AppHost host = new AppHost();
		Store.User her = host.user("datesjob_sq_a", "pw123456", "小红", 2);
		Store.User me = host.user("datesjob_sq_b", "pw123456", "小明", 1);
		Map<String, Object> d = date(host, her, "看话剧", 0);
		byte[] note = new byte[3000];
		// The URL ends with the store's file key. The app downloads it into FileUtil.RECORD_PATH
		// under that same name.
		d.put("voice", "http://files.example/files/" + host.backend.store.saveFile("spx", note));
		d.put("voice_time", 2);
		Activity square = square(host, signIn(host, "datesjob_sq_b", "pw123456"));
		ListView list = (ListView) square.findViewById(R.id.pullRefreshView);
		assertTrue(rows(list) >= 1);
		List<String> shown = AppHost.texts(square);
		assertTrue(shown.toString(), shown.contains("看话剧") && shown.contains("小红") && shown.contains("我买单"));
		assertFalse(shown.contains("已结束"));

		// the row's voice note is fetched and played
		String voice = (String) d.get("voice");
		// The row's play view is tagged with the local file name, which is how the test finds it
		// in the list.
		File local = new File(FileUtil.RECORD_PATH + voice.substring(voice.lastIndexOf('/') + 1));
		tap(host, list.findViewWithTag(local.getName()));
		assertArrayEquals(note, Files.readAllBytes(local.toPath()));
		// Deleting the download means the byte check after the detail's play button must rest on a
		// fresh download.
		assertTrue(local.delete());

		item(host, list, 0);
		Activity detail = next(host);
		assertEquals(OndatingDetailActivity.class, detail.getClass());
		shown = AppHost.texts(detail);
		// The detail shows the seeded address and memo and, for target 0, the text 不限.
		assertTrue(shown.toString(), shown.contains("东城区王府井大街138号6层") && shown.contains("一起看电影") && shown.contains("不限"));
		// The visit list started empty, so the viewer's uid is its first entry after the detail
		// loads.
		assertEquals(me.uid, ((List<?>) d.get("visit")).get(0));

		// and from the detail
		click(host, detail, R.id.publishThemeVoiceBtn);
		assertArrayEquals(note, Files.readAllBytes(local.toPath()));

		click(host, detail, R.id.ondate_join_btn);
		assertEquals(me.uid, applies(d).get(0).get("uid"));
		// After joining, the same button turns into the withdraw button.
		assertEquals("取消报名", AppHost.text(detail, R.id.ondate_join_btn));
		Dialog joined = ShadowDialog.getLatestDialog();
		assertTrue(joined.isShowing());
		// The prompt after joining is closed with its no button, which leaves the application in
		// place.
		joined.findViewById(R.id.button_no).performClick();
	}

	/**
	 * Another user's phone loads the detail and applies over HTTP. The publisher then reaches the
	 * date through the square's menu and my dates, sees one applicant and one visitor, and agrees,
	 * which sets the application's status to 1 and hides the agree button.
	 */
	@Test
	public void myDatesShowWhoJoinedAndThePublisherAgrees() throws Exception {
		AppHost host = new AppHost();
		Store.User me = host.user("datesjob_my_a", "pw123456", "小红", 2);
		Store.User him = host.user("datesjob_my_b", "pw123456", "小明", 1);
		Map<String, Object> d = date(host, me, "看电影", 0);
		// This request records the visit that the detail's look grid later counts as one.
		other(host, him, "dates/detail?id=" + d.get("id"));
		assertEquals("{\"stat\":200,\"msg\":\"成功\"}", other(host, him, "dates/apply?id=" + d.get("id")));
		Activity square = square(host, signIn(host, "datesjob_my_a", "pw123456"));
		click(host, square, R.id.topRightImg);
		Activity menu = next(host);
		assertEquals("[我的约会, 取消]", AppHost.texts(menu).toString());
		click(host, menu, R.id.myOndateLayout);
		// The menu closes back to the square first, and next() then follows the my dates screen
		// the menu asked for.
		host.back(menu, square);
		Activity mine = next(host);
		assertEquals(OndatingMyActivity.class, mine.getClass());
		assertTrue(AppHost.texts(mine).contains("看电影"));

		item(host, (ListView) mine.findViewById(R.id.pullRefreshView), 0);
		Activity detail = next(host);
		List<String> shown = AppHost.texts(detail);
		assertTrue(shown.toString(), shown.contains("1 人报名") && shown.contains("小明"));
		assertEquals(1, ((AdapterView<?>) detail.findViewById(R.id.ondate_look_grd)).getAdapter().getCount());
		ListView joined = (ListView) detail.findViewById(R.id.date_my_join_lst);
		tap(host, joined.getChildAt(0).findViewById(R.id.date_my_agree_btn));
		assertEquals(1, applies(d).get(0).get("status"));
		assertEquals(View.GONE, joined.getChildAt(0).findViewById(R.id.date_my_agree_btn).getVisibility());
	}

	/**
	 * The publisher stays signed in with the chat socket online. Another user's application
	 * reaches the app and is counted per date in DatesManager. The count shows on the square's
	 * total and on the row's badge, and opening the date clears both.
	 */
	@Test
	public void joinCountsReachThePublisherAndClearWhenTheDateIsOpened() throws Exception {
		AppHost host = new AppHost();
		Store.User me = host.user("datesjob_cnt_a", "pw123456", "小红", 2);
		Store.User him = host.user("datesjob_cnt_b", "pw123456", "小明", 1);
		Map<String, Object> d = date(host, me, "唱歌", 0);
		Activity home = signIn(host, "datesjob_cnt_a", "pw123456");
		// Waits up to 20000 ms for the socket, because an application sent before the user is
		// online would not be pushed to the app.
		assertTrue(host.settleUntil(() -> ChatSocketServer.current().isOnline(me.uid), 20000));
		other(host, him, "dates/apply?id=" + d.get("id"));
		int id = (Integer) d.get("id");
		// Waits for the per-date count without asserting it; the sum check below fails if it never
		// arrives.
		host.settleUntil(() -> DatesManager.getInstance().getDatesJoinNum(id, me.uid) == 1, 20000);
		assertEquals(1, DatesManager.getInstance().getDatesJoinSum(me.uid));

		Activity square = square(host, home);
		assertEquals("1", AppHost.text(square, R.id.datesJoinNumTv));
		ListView list = (ListView) square.findViewById(R.id.pullRefreshView);
		// The badge's tag is the date id and the uid joined as strings; for example, id 7 and uid
		// 3 give "73".
		TextView badge = (TextView) list.findViewWithTag(id + "" + me.uid);
		assertEquals("1", badge.getText().toString());
		item(host, list, 0);
		assertEquals(OndatingDetailActivity.class, next(host).getClass());
		assertEquals(0, DatesManager.getInstance().getDatesJoinSum(me.uid));
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void mapShowsTheDatePlace() throws Exception {
		AppHost host = new AppHost();
		Store.User her = host.user("datesjob_map_a", "pw123456", "小红", 2);
		host.user("datesjob_map_b", "pw123456", "小明", 1);
		date(host, her, "看电影", 0);
		Activity square = square(host, signIn(host, "datesjob_map_b", "pw123456"));
		item(host, (ListView) square.findViewById(R.id.pullRefreshView), 0);
		Activity detail = next(host);
		click(host, detail, R.id.ondate_square_address_tv);
		Activity map = next(host);
		assertEquals(BaiduActivity.class, map.getClass());
		assertTrue(AppHost.texts(map).contains("位置"));
		MapStatus status = ((MapView) map.findViewById(R.id.bmapView)).getMap().getMapStatus();
		// These match the latitude and longitude that date() seeds, so the map centres on the
		// date's place at zoom 16.
		assertEquals(39.9130, status.target.latitude, 1e-6);
		assertEquals(116.4100, status.target.longitude, 1e-6);
		assertEquals(16f, status.zoom, 0f);
	}

	/** picks the wheel's row of the choice dialog shown and confirms */
	static void choose(int row) {
		// Uses the latest dialog shown, confirms with button1, and finds the wheel under the id
		// R.id.height.
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.height)).setCurrentItem(row);
		d.findViewById(R.id.base_dialog_button1).performClick();
	}

	/** the dates the backend holds of a user */
	static List<Map<String, Object>> mine(AppHost host, Store.User u) {
		List<Map<String, Object>> out = new java.util.ArrayList<Map<String, Object>>();
		// Backend threads write the table, so it is read under the store's lock. The list holds
		// the store's own maps in table order, so later changes to the store show through them.
		synchronized (host.backend.store) {
			for (Map<String, Object> d : host.backend.store.table("dates")) {
				if (d.get("uid").equals(u.uid)) {
					out.add(d);
				}
			}
		}
		return out;
	}
}
