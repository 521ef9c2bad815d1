package com.welvivel.citylove.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.ui.cropimage.MyCropActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes in the "my info" area, shared by the tests of this package. */
class Steps {

	final AppHost host;

	Steps(AppHost host) {
		this.host = host;
	}

	/** logs in through the app and returns the home screen (waits for a slow first answer) */
	Activity home(String account, String password) throws InterruptedException {
		Activity home = host.signIn(account, password);
		for (int i = 0; home == null && i < 20; i++) {
			Thread.sleep(100);
			settle();
			home = host.follow();
		}
		assertNotNull("the app reached no screen after log in", home);
		settle();
		return home;
	}

	/** the home screen's "我的" tab */
	Activity myTab(String account, String password) throws InterruptedException {
		Activity home = home(account, password);
		tap(home, R.id.maintab_layout_5);
		return home;
	}

	/** a tap as a user makes it: after a pause (the app drops taps that follow too fast) */
	void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	void tap(View v) {
		pause();
		v.performClick();
		settle();
	}

	/**
	 * settles until no request of the app is on its way and its answer has been handled (a loaded
	 * machine answers slowly), at most 20 s
	 */
	void settle() {
		host.settle();
		long end = System.currentTimeMillis() + 20000;
		boolean waited = false;
		while (AppHost.requesting() && System.currentTimeMillis() < end) {
			waited = true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (waited) {
			host.settle();
		}
	}

	void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** taps and starts the screen the app asked for */
	Activity open(Activity a, int id) {
		drainStarted();
		tap(a, id);
		return follow();
	}

	/** starts the screen the app asked for and lets it load */
	Activity follow() {
		Activity next = host.follow();
		settle();
		return next;
	}

	/** the visible texts of the dialog shown last */
	static java.util.List<String> dialogTexts() {
		return AppHost.texts(AppHost.dialog().getWindow().getDecorView());
	}

	/** taps a view of the dialog shown last */
	void tapInDialog(int id) {
		tap(AppHost.dialog().findViewById(id));
	}

	/** taps the row of a list showing the given text */
	void tapRow(ListView list, String text) {
		layOut(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (AppHostTexts.contains(row, text)) {
				tap(row);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** a picture in the device's storage, as the gallery hands it on */
	static Uri picture(String name, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color == 0 ? Color.BLUE : color);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(f);
	}

	/**
	 * the gallery answers the app's pick request with the picture; the app then asks for its crop
	 * screen, where the user keeps the frame and confirms; the crop result goes back to the app
	 */
	void pickAndCrop(Activity a, Uri picture) {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals(Intent.ACTION_PICK, pick.getAction());
		drainStarted();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		settle();
		Intent cropAsk = shadowOf(a).getNextStartedActivityForResult().intent;
		drainStarted();
		Activity crop = host.launch(MyCropActivity.class, cropAsk);
		tap(crop, R.id.cropOkBtn);
		shadowOf(a).receiveResult(cropAsk, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		settle();
	}

	/** forgets the screens the app asked for (the test answers them itself) */
	static void drainStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** taps the item of a list or grid that shows the text */
	void tapItem(android.widget.AbsListView list, String text) {
		layOut(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHostTexts.contains(list.getChildAt(i), text)) {
				tapItem(list, list.getFirstVisiblePosition() + i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** taps the item at a position of a list or grid */
	void tapItem(android.widget.AbsListView list, int position) {
		layOut(list);
		pause();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(child, position, list.getAdapter().getItemId(position));
		settle();
	}

	/** long-presses the item at a position of a grid */
	void pressItem(android.widget.GridView grid, int position) {
		layOut(grid);
		pause();
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
		settle();
	}

	private static void layOut(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 4000);
	}

	/** a photo in a user's album, as an upload leaves it in the backend */
	static java.util.Map<String, Object> photo(backend.Store store, backend.Store.User u, long uploadTime, String addTime,
			String address) {
		java.util.Map<String, Object> p = new java.util.LinkedHashMap<String, Object>();
		p.put("id", String.valueOf(store.nextId()));
		p.put("uid", u.uid);
		p.put("url", backend.BackendServer.fileUrl(store.saveFile("jpg", new byte[] { 1, 2, 3 })));
		p.put("uploadTime", uploadTime);
		p.put("add_time", addTime);
		p.put("address", address);
		synchronized (store) {
			store.table("photos").add(p);
		}
		return p;
	}

	/** the photos of a user in the backend */
	static java.util.List<java.util.Map<String, Object>> photosOf(backend.Store store, backend.Store.User u) {
		java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<java.util.Map<String, Object>>();
		synchronized (store) {
			for (java.util.Map<String, Object> p : store.table("photos")) {
				if (Integer.valueOf(u.uid).equals(p.get("uid"))) {
					out.add(p);
				}
			}
		}
		return out;
	}

	/** from the home screen: the square's 筛选, the user's ID searched, the result opened: the user's space */
	Activity openSpace(Activity home, backend.Store.User u) {
		android.view.ViewGroup pager = (android.view.ViewGroup) home.findViewById(R.id.vPager);
		View square = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.pull_refresh_grid) != null) {
				square = pager.getChildAt(i);
			}
		}
		drainStarted();
		tap(square.findViewById(R.id.topRightBtn));
		Activity search = follow();
		AppHost.type(search, R.id.editContent, String.valueOf(u.uid));
		tap(search, R.id.searchLayout);
		Activity result = follow();
		host.settleUntil(() -> ((android.widget.AbsListView) result.findViewById(R.id.searchResultLst)).getCount() > 2, 20000);
		tapItem((android.widget.AbsListView) result.findViewById(R.id.searchResultLst), u.str("nickname"));
		return follow();
	}

	/** the server forgets the user's sessions (the login has expired); returns them for restore */
	static java.util.Map<String, Integer> expire(backend.Store store, backend.Store.User u) {
		java.util.Map<String, Integer> gone = new java.util.HashMap<String, Integer>();
		for (java.util.Map.Entry<String, Integer> e : store.sessions.entrySet()) {
			if (e.getValue() == u.uid) {
				gone.put(e.getKey(), e.getValue());
			}
		}
		store.sessions.keySet().removeAll(gone.keySet());
		return gone;
	}

	/** whether the row of a check list (a dialog's list item) shows its check mark */
	static boolean checked(ListView list, String name) {
		layOut(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView t = (TextView) row.findViewById(R.id.listitem_dialog_text);
			if (t != null && t.getText().toString().equals(name)) {
				return row.findViewById(R.id.listitem_dialog_icon).getVisibility() == View.VISIBLE;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
