package com.welvivel.citylove.video;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.record.helper.PublishVideoManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user of the video, web and share screens does: log in, tap, pick, read, wait. */
final class VideoSteps {

	static final String PASSWORD = "secret17";

	final AppHost host;
	final Store store;

	VideoSteps(AppHost host) {
		this.host = host;
		this.store = host.backend.store;
		AppHost.newProcess();
		// the drafts' database helper is kept in a static of the app, made on the context of the
		// test before: a new process makes it anew on this test's context
		try {
			java.lang.reflect.Field f = PublishVideoManager.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** a registered user with an account unique in this JVM */
	Store.User user(String nickname, int sex) {
		return host.user("v17_" + nickname + "_" + System.nanoTime(), PASSWORD, nickname, sex);
	}

	/** logs in through the login screen and returns the home screen */
	Activity signIn(Store.User u) {
		Activity home = host.signIn(u.account, PASSWORD);
		assertNotNull("no screen after the log in", home);
		return home;
	}

	/** the "我的" tab, then one of its rows: the screen it opens */
	Activity myInfo(Activity home, int row) {
		tap(home, R.id.maintab_layout_5);
		tap(home, row);
		return next();
	}

	/** the screen the app asked for last, started */
	Activity next() {
		Activity a = host.followAsked();
		assertNotNull("the app asked for no screen", a);
		return a;
	}

	/** a tap as a user makes it: a moment after the one before (the app drops too fast taps) */
	void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	void tap(View v) {
		pause();
		v.performClick();
		host.settle();
	}

	void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** time passes on the app's clock (a recording runs) */
	void wait(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** taps the item at pos of a list or grid (the header rows of a pull list not counted) */
	void pick(AdapterView<?> list, int pos) {
		layOut(list);
		int p = pos + (list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0);
		pause();
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, 0);
		host.settle();
	}

	/** the position of the first item showing this text, or -1 */
	static int indexOf(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (AppHost.texts(((android.widget.ListAdapter) list.getAdapter()).getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** the find tab's "任务" row: the daily tasks, once their list came */
	Activity tasks(Activity home) {
		tap(home, R.id.maintab_layout_4);
		AdapterView<?> heads = (AdapterView<?>) home.findViewById(R.id.findHeadListView);
		assertTrue(await(() -> heads.getAdapter() != null && indexOf(heads, "任务") >= 0));
		pick(heads, indexOf(heads, "任务"));
		Activity task = next();
		AdapterView<?> list = (AdapterView<?>) task.findViewById(R.id.taskLst);
		assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		return task;
	}

	/** the state button of a task row (tagged with the task's type) */
	static TextView taskButton(Activity task, String type) {
		View list = task.findViewById(R.id.taskLst);
		layOut(list);
		return (TextView) list.findViewWithTag(type);
	}

	/** long press on the item at pos */
	void press(AdapterView<?> list, int pos) {
		layOut(list);
		pause();
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, 0);
		host.settle();
	}

	/** the view of the item at pos */
	static View row(AdapterView<?> list, int pos) {
		layOut(list);
		int p = pos + (list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0);
		return list.getChildAt(p - list.getFirstVisiblePosition());
	}

	static void layOut(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 480, 4000);
	}

	/** settles until the condition holds, at most 20 s of real time */
	boolean await(BooleanSupplier done) {
		return host.settleUntil(done, 20000);
	}

	/** the latest toast once it is this text (waiting for a late answer) */
	String toast(String expected) {
		host.toastShown(expected);
		return AppHost.toast();
	}

	/** taps the menu entry of the list dialog shown last */
	void menu(String entry) {
		Dialog d = AppHost.dialog();
		AbsListView list = findList(d.getWindow().getDecorView());
		assertNotNull("no menu in the dialog", list);
		layOut(list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getChildAt(i);
			if (AppHost.texts(v).contains(entry)) {
				pause();
				list.performItemClick(v, i, 0);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + AppHost.texts(d.getWindow().getDecorView()));
	}

	private static AbsListView findList(View v) {
		if (v instanceof AbsListView) {
			return (AbsListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** the rows of a table of the backend that have this value */
	static List<Map<String, Object>> rows(List<Map<String, Object>> table, String key, Object value) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (table) {
			for (Map<String, Object> r : table) {
				if (String.valueOf(value).equals(String.valueOf(r.get(key)))) {
					out.add(r);
				}
			}
		}
		return out;
	}

	/** a video of u in the backend, as an upload leaves one */
	Map<String, Object> video(Store.User u, String memo) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", store.nextId());
		row.put("uid", u.uid);
		String file = store.saveFile("mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		row.put("video_file", file);
		row.put("url", backend.BackendServer.fileUrl(file));
		row.put("img_file", null);
		row.put("img", "");
		row.put("memo", memo);
		row.put("add_time", System.currentTimeMillis());
		row.put("like_total", 0);
		List<Map<String, Object>> videos = store.table("videos");
		synchronized (videos) {
			videos.add(row);
		}
		return row;
	}

	/** a comment of u on a video, in the backend */
	Map<String, Object> comment(Map<String, Object> video, Store.User u, String text) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("id", store.nextId());
		c.put("vid", video.get("id"));
		c.put("uid", u.uid);
		c.put("msg", text);
		c.put("add_time", System.currentTimeMillis());
		List<Map<String, Object>> comments = store.table("video_comments");
		synchronized (comments) {
			comments.add(c);
		}
		return c;
	}

	/** the server ends u's session (it expired): its next requests are refused (stat 401) */
	void endSession(Store.User u) {
		store.sessions.values().removeIf(uid -> uid == u.uid);
	}

	/** records a video of some seconds and returns the publish screen, its cover frames read */
	Activity record(Activity mine, int seconds) {
		tap(mine, R.id.btn_start_video_record);
		Activity rec = next();
		tap(rec, R.id.record_btn);
		wait(seconds);
		tap(rec, R.id.record_btn);
		Activity pub = next();
		assertTrue(await(() -> "点击封面更换".equals(AppHost.text(pub, R.id.cover_tip_tv))));
		return pub;
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
