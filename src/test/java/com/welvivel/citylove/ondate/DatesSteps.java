package com.welvivel.citylove.ondate;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.entity.FindItemEntity;
import com.welvivel.citylove.login.LoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the dates tests do as the user (log in, tap, pick from a list) and as the world around the
 * app (dates other users published, another user's phone asking the backend).
 */
final class DatesSteps {

	private DatesSteps() {
	}

	/**
	 * logs in through the login screen and returns the home screen (each test is a fresh start of
	 * the app: the host's new process set back the double-tap guard and the chat socket)
	 */
	static Activity signIn(AppHost host, String account, String pwd) {
		Activity login = host.launch(LoginActivity.class, null);
		AppHost.type(login, R.id.accountEt, account);
		AppHost.type(login, R.id.passwordEt, pwd);
		click(host, login, R.id.loginBtn);
		return next(host);
	}

	/** home, find tab, "约会": the date square */
	static Activity square(AppHost host, Activity home) {
		click(host, home, R.id.maintab_layout_4);
		ListView items = (ListView) home.findViewById(R.id.findHeadListView);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if ("dates".equals(((FindItemEntity) items.getAdapter().getItem(i)).getType())) {
				item(host, items, i);
				return next(host);
			}
		}
		throw new AssertionError("no dates item on the find tab");
	}

	/** starts the screen the app asked for and lets it load */
	static Activity next(AppHost host) {
		Activity a = host.follow();
		net(host);
		return a;
	}

	/** a tap, a moment after the last one (the app drops double taps) */
	static void click(AppHost host, Activity a, int id) {
		tap(host, a.findViewById(id));
	}

	static void tap(AppHost host, View v) {
		later();
		v.performClick();
		net(host);
	}

	/** a tap on the row of the list's data at pos (a list's header rows come first) */
	static void item(AppHost host, AdapterView<?> list, int pos) {
		later();
		int p = pos + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		net(host);
	}

	/** the rows of a list's data (without its header and footer rows) */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** settles until no request of the app is on its way (a loaded machine answers slowly) */
	static void net(AppHost host) {
		long end = System.currentTimeMillis() + 60000;
		do {
			host.settle();
		} while (AppHost.requesting() && System.currentTimeMillis() < end);
		host.settle();
	}

	/** a date another user published (as dates/create stores it): a film near the Beijing centre */
	static Map<String, Object> date(AppHost host, Store.User by, String theme, int target) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("id", host.backend.store.nextId());
		d.put("uid", by.uid);
		d.put("type", 2);
		d.put("theme", theme);
		d.put("time", "2030-05-01 19:30");
		d.put("shop", "星光影城(王府井店)");
		d.put("address", "东城区王府井大街138号6层");
		d.put("memo", "一起看电影");
		d.put("pic", "");
		d.put("voice", "");
		d.put("voice_time", 0);
		d.put("lat", 39.9130);
		d.put("lon", 116.4100);
		d.put("pay_type", 0);
		d.put("target", target);
		d.put("is_over", 0);
		d.put("add_time", 1L);
		d.put("apply", new ArrayList<Map<String, Object>>());
		d.put("visit", new ArrayList<Integer>());
		synchronized (host.backend.store) {
			host.backend.store.table("dates").add(d);
		}
		return d;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> applies(Map<String, Object> d) {
		return (List<Map<String, Object>>) d.get("apply");
	}

	/** another user's phone asks the backend (with a session of its own); the answer */
	static String other(AppHost host, Store.User u, String path) throws Exception {
		String sid = host.backend.store.openSession(u);
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/" + path).openConnection();
		c.setRequestProperty("Cookie", "sid=" + sid);
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** the app's session ends on the backend (expired): its next requests are refused */
	static void dropSessions(AppHost host, Store.User u) {
		host.backend.store.sessions.values().removeIf(uid -> uid == u.uid);
	}
}
