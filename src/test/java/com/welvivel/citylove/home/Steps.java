package com.welvivel.citylove.home;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.login.LoginActivity;

import backend.Store;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** what a user does on the home screen and the screens it leads to, waiting for the backend's answers */
public class Steps {

	/**
	 * the app's static state as a new process has it: statics outlive a Robolectric test, while its
	 * clock starts again. The host's new process sets back the last click time (which would swallow
	 * every tap), the chat connection (logged in as the earlier user), its locating and the common
	 * flags; here also the flags the home screens keep (which page is on screen, which markers are up)
	 */
	public static AppHost newProcess() throws Exception {
		com.talvalia.utils.Utils.isOnMyInfoFragmentUI = false;
		com.talvalia.utils.Utils.isOndateUI = false;
		com.talvalia.utils.Utils.isShowNewVistor = false;
		com.talvalia.utils.Utils.isShowVIP = false;
		com.talvalia.utils.Utils.isShowCredit = false;
		com.talvalia.utils.Utils.isAttentState = false;
		return new AppHost();
	}

	/** settles until the condition holds (the app's HTTP runs on its own threads), at most ~15 s */
	public static boolean await(AppHost host, Callable<Boolean> cond) {
		for (int i = 0; i < 25; i++) {
			try {
				if (cond.call()) {
					return true;
				}
			} catch (Exception e) {
				// not yet
			}
			host.settle();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return false;
			}
		}
		System.out.println("AWAIT gave up at " + new Throwable().getStackTrace()[1]);
		return false;
	}

	/** the next screen the app asks for, waiting for it */
	public static Activity next(final AppHost host) {
		final Activity[] got = new Activity[1];
		await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				got[0] = host.follow();
				return got[0] != null;
			}
		});
		return got[0];
	}

	/** logs in through the login screen and returns the home screen */
	public static Activity signIn(AppHost host, String account, String pwd) {
		Activity login = host.launch(LoginActivity.class, null);
		AppHost.type(login, R.id.accountEt, account);
		AppHost.type(login, R.id.passwordEt, pwd);
		host.click(login, R.id.loginBtn);
		Activity home = next(host);
		if (home == null) {
			System.out.println("LOGIN no screen; toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
					+ " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		}
		return home;
	}

	/** the square tab's page in the home screen's pager */
	public static View squarePage(Activity home) {
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.vPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.pull_refresh_grid) != null) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	/** from the home screen: the square's 筛选, the name/ID typed into the search screen, its search bar, the first result */
	public static Activity openSpace(AppHost host, Activity home, String nameOrId) {
		tap(host, squarePage(home).findViewById(R.id.topRightBtn));
		Activity search = next(host);
		AppHost.type(search, R.id.editContent, nameOrId);
		tap(host, search, R.id.searchLayout);
		final Activity result = next(host);
		final AdapterView<?> list = (AdapterView<?>) result.findViewById(R.id.searchResultLst);
		await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > 2;
			}
		});
		item(host, list, 1);
		return next(host);
	}

	/** what another user's app asks of the backend (a GET of path?query, with that user's session) */
	public static String asUser(AppHost host, Store.User u, String pathAndQuery) throws Exception {
		String sid = host.backend.store.openSession(u);
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.app.example/" + pathAndQuery).openConnection();
		c.setRequestProperty("Cookie", "sid=" + sid);
		InputStream in = c.getInputStream();
		String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		host.backend.store.sessions.remove(sid);
		return answer;
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * n users who logged in after everyone else in the store, the last made the latest: they head
	 * the square's "最新" list in the order n-1 .. 0
	 */
	public static Store.User[] latestUsers(AppHost host, String prefix, int n) {
		long latest = System.currentTimeMillis() / 1000;
		for (Store.User u : host.backend.store.users.values()) {
			Object t = u.get("login_time");
			if (t != null) {
				latest = Math.max(latest, Long.parseLong(t.toString()));
			}
		}
		Store.User[] users = new Store.User[n];
		for (int i = 0; i < n; i++) {
			users[i] = host.user(prefix + i, "secret1", prefix + i, 1 + i % 2);
			users[i].info.put("login_time", latest + 100 + i);
		}
		return users;
	}

	/** a tap after the double-click guard's time has passed */
	public static void tap(AppHost host, View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.performClick();
		host.settle();
	}

	public static void tap(AppHost host, Activity a, int id) {
		tap(host, a.findViewById(id));
	}

	/** taps row pos of a list (positions as the list counts them, header rows included) */
	public static void item(AppHost host, AdapterView<?> list, int pos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListAdapter ad = (ListAdapter) list.getAdapter();
		View v = ad.getView(pos, null, list);
		list.performItemClick(v, pos, ad.getItemId(pos));
		host.settle();
	}
}
