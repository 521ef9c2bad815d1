/*
 * Stand-in for the app's backend (see BackendServer): the home screen's square and search. The
 * nearby users (by distance from the session user's position) and the recently logged-in users (by
 * "login_time"), both paged; the search with the conditions the search screen posts; the position
 * and push id the app reports; the find tab's entries with their counts (find?pf=...) and the pages
 * of its web entries.
 * Every endpoint here that sees the session's user records the time in its info as "login_time"
 * (seconds). Lists answer in the shape of square.entity.UserListEntity / UserDetailEntity.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Square {

	static final int PAGE_SIZE = 20;

	/** the marriage states in the order of the search picker (the posted "marry" is the index) */
	static final String[] MARRIAGES = { "未婚", "已婚", "离异", "丧偶" };

	public static void register(final BackendServer server) {
		final Store store = server.store;

		// the users nearest to the session user first; those without a position last
		server.route("index/nearby", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				final Store.User me = seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				savePosition(me, req);
				List<Store.User> users = others(store, me);
				Collections.sort(users, new Comparator<Store.User>() {
					@Override
					public int compare(Store.User a, Store.User b) {
						Double da = distanceKm(me, a), db = distanceKm(me, b);
						if (da != null && db != null && da.doubleValue() != db.doubleValue()) {
							return Double.compare(da, db);
						}
						if ((da == null) != (db == null)) {
							return da == null ? 1 : -1;
						}
						return byLogin(a, b);
					}
				});
				return userList(me, users, req.getInt("page", 1), "附近还没有其他用户");
			}
		});

		// the users by their last login, latest first
		server.route("index/newsign", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Store.User> users = others(store, me);
				sortByLogin(users);
				return userList(me, users, req.getInt("page", 1), "还没有其他用户登录");
			}
		});

		// name / ID and the conditions of the search screen, each only when posted
		server.route("index/search", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Store.User> users = new ArrayList<Store.User>();
				for (Store.User u : others(store, me)) {
					if (matches(u, req)) {
						users.add(u);
					}
				}
				sortByLogin(users);
				return userList(me, users, req.getInt("page", 1), "没有搜索符合条件的用户");
			}
		});

		// the device's position (the session's user, else the device's last user)
		server.route("profile/latlon", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user != null ? seen(req) : store.byDevice(req.get("udid"));
				if (u == null) {
					return BackendServer.needLogin();
				}
				if (!savePosition(u, req)) {
					return BackendServer.fail(400, "位置信息不完整");
				}
				return BackendServer.ok();
			}
		});

		// the push channel id of the device, one row per device in store.table("push_tokens")
		server.route("profile/token", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				String id = req.get("id", "");
				String udid = req.get("udid", "");
				if (id.length() == 0) {
					return BackendServer.fail(400, "缺少推送id");
				}
				Store.User u = req.user != null ? seen(req) : store.byDevice(udid);
				List<Map<String, Object>> tokens = store.table("push_tokens");
				synchronized (tokens) {
					for (int i = tokens.size() - 1; i >= 0; i--) {
						if (udid.equals(tokens.get(i).get("udid"))) {
							tokens.remove(i);
						}
					}
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("uid", u == null ? 0 : u.uid);
					row.put("id", id);
					row.put("udid", udid);
					row.put("time", now());
					tokens.add(row);
				}
				return BackendServer.ok();
			}
		});

		// the find tab's entries (FindItemEntity) with their counts as memo
		server.route("find", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				int likedMe = Find.likedCount(store, me.uid);
				int visitors = Find.visitorCount(store, me.uid, 0);
				int newVisitors = Find.visitorCount(store, me.uid, me.num("visit_seen"));
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				items.add(findItem("夫妻相", "wife", 0, likedMe > 0 ? likedMe + "人喜欢了你" : null, 0));
				items.add(findItem("明星范", "star", 0, null, 0));
				items.add(findItem("约会", "dates", 0, null, 0));
				items.add(findItem("任务", "task", 0, null, 0));
				Map<String, Object> apps = findItem("精品推荐", "app", 0, null, 0);
				apps.put("url", "http://app.example/other/apps");
				items.add(apps);
				items.add(findItem("来访者", "visit", 1, newVisitors > 0 ? newVisitors + "位新访客"
						: visitors > 0 ? "共" + visitors + "位" : null, newVisitors > 0 ? 1 : 0));
				// the extend list (group 2) shows the icon the server names
				Map<String, Object> activity = findItem("同城活动", "activity", 2, null, 0);
				activity.put("ico", findIcon(store));
				activity.put("url", "http://app.example/other/activity");
				items.add(activity);
				return BackendServer.list("list", items);
			}
		});

		// the pages of the find tab's web entries
		server.route("other/apps", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return Shop.page("精品推荐", "<p>同城恋爱：附近的人、约会和包房聊天，认识身边的朋友。</p>"
						+ "<p>夫妻相测试：上传一张正面照片，看看你和谁最有夫妻相。</p>");
			}
		});
		server.route("other/activity", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return Shop.page("同城活动", "<p>本周六下午：城市公园徒步交友，报名请在约会广场发布或报名约会。</p>"
						+ "<p>每周五晚上：包房K歌大赛，送花最多的包房主人获得钻石奖励。</p>");
			}
		});
	}

	/** the session's user (or null), its "login_time" set to now */
	static Store.User seen(Req req) {
		Store.User u = req.user;
		if (u != null) {
			u.info.put("login_time", now());
		}
		return u;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** keeps a posted longitude / latitude (and address) as the user's position */
	static boolean savePosition(Store.User u, Req req) {
		String lon = req.get("longitude"), lat = req.get("latitude");
		try {
			if (lon == null || lat == null || (Double.parseDouble(lon) == 0 && Double.parseDouble(lat) == 0)) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		u.info.put("longitude", lon);
		u.info.put("latitude", lat);
		if (req.get("address") != null) {
			u.info.put("address", req.get("address"));
		}
		return true;
	}

	/** the registered users other than me */
	static List<Store.User> others(Store store, Store.User me) {
		List<Store.User> out = new ArrayList<Store.User>();
		for (Store.User u : store.users.values()) {
			if (u != me && u.step == Store.STEP_DONE) {
				out.add(u);
			}
		}
		return out;
	}

	static long loginTime(Store.User u) {
		Object v = u.get("login_time");
		try {
			return v == null ? 0 : Long.parseLong(v.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** latest login first, then the newest user */
	static int byLogin(Store.User a, Store.User b) {
		int c = Long.compare(loginTime(b), loginTime(a));
		return c != 0 ? c : b.uid - a.uid;
	}

	static void sortByLogin(List<Store.User> users) {
		Collections.sort(users, new Comparator<Store.User>() {
			@Override
			public int compare(Store.User a, Store.User b) {
				return byLogin(a, b);
			}
		});
	}

	/** the great-circle distance in km between two users' positions, or null if one has none */
	static Double distanceKm(Store.User a, Store.User b) {
		try {
			double lat1 = Math.toRadians(Double.parseDouble(a.str("latitude")));
			double lon1 = Math.toRadians(Double.parseDouble(a.str("longitude")));
			double lat2 = Math.toRadians(Double.parseDouble(b.str("latitude")));
			double lon2 = Math.toRadians(Double.parseDouble(b.str("longitude")));
			double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
					+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
			return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** "刚刚", "5分钟前", "3小时前", "2天前" */
	static String ago(long seconds) {
		long d = Math.max(0, now() - seconds);
		if (d < 60) {
			return "刚刚";
		}
		if (d < 3600) {
			return d / 60 + "分钟前";
		}
		if (d < 86400) {
			return d / 3600 + "小时前";
		}
		return d / 86400 + "天前";
	}

	/** a user as a list row (UserDetailEntity), seen by me */
	static Map<String, Object> userItem(Store.User me, Store.User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("uid", String.valueOf(u.uid));
		m.put("nickname", u.str("nickname"));
		m.put("face", u.str("face"));
		m.put("sex", String.valueOf(u.num("sex")));
		m.put("age", String.valueOf(u.num("age")));
		m.put("height", String.valueOf(u.num("height")));
		Double km = distanceKm(me, u);
		if (km != null) {
			m.put("distance", String.format(Locale.ROOT, km < 10 ? "%.2fkm" : "%.1fkm", km));
		}
		m.put("sign", u.str("sign"));
		m.put("good", u.str("advantage"));
		long login = loginTime(u);
		m.put("time", login > 0 ? ago(login) : "");
		m.put("login_time", String.valueOf(login));
		m.put("video", u.num("video"));
		m.put("vip", u.vip());
		m.put("credit", u.num("credit"));
		return m;
	}

	/** one page of users as UserListEntity; an empty page says why */
	static Map<String, Object> userList(Store.User me, List<Store.User> users, int page, String none) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int from = (Math.max(1, page) - 1) * PAGE_SIZE;
		for (int i = from; i < users.size() && i < from + PAGE_SIZE; i++) {
			list.add(userItem(me, users.get(i)));
		}
		Map<String, Object> m = BackendServer.list("list", list);
		if (list.isEmpty()) {
			m.put("msg", from == 0 ? none : "没有更多了");
		}
		return m;
	}

	/** whether a user meets every search condition posted */
	static boolean matches(Store.User u, Req req) {
		String key = req.get("key", "").trim();
		if (key.length() > 0 && !key.equals(String.valueOf(u.uid))
				&& !u.str("nickname").toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) {
			return false;
		}
		if (!inRange(u.num("age"), req.get("age")) || !inRange(u.num("height"), req.get("height"))) {
			return false;
		}
		if (!inPlace(u.str("area") + " " + u.str("address"), req.get("live")) || !inPlace(u.str("home"), req.get("home"))) {
			return false;
		}
		String marry = req.get("marry", "");
		if (marry.length() > 0) {
			int i = parse(marry, -1);
			String state = i >= 0 && i < MARRIAGES.length ? MARRIAGES[i] : marry;
			if (!state.equals(u.str("marriage")) && !marry.equals(u.str("marriage"))) {
				return false;
			}
		}
		if (!equalsIfGiven(u.str("degree"), req.get("degree")) || !equalsIfGiven(u.str("wage"), req.get("wage"))) {
			return false;
		}
		String credit = req.get("credit", "");
		if (credit.length() > 0 && u.num("credit") / 100 < parse(credit, 0)) {
			return false;
		}
		String video = req.get("video", "");
		if (video.length() > 0 && ("1".equals(video) != (u.num("video") == 1))) {
			return false;
		}
		return true;
	}

	/** "18-25": from-to inclusive */
	private static boolean inRange(int value, String range) {
		if (range == null || range.trim().length() == 0) {
			return true;
		}
		String[] p = range.split("-");
		int from = parse(p[0], 0);
		int to = p.length > 1 ? parse(p[1], Integer.MAX_VALUE) : Integer.MAX_VALUE;
		return value >= from && value <= to;
	}

	/** "广东-深圳" or "广东-": the place names the province and, if given, the city */
	private static boolean inPlace(String place, String wanted) {
		if (wanted == null || wanted.trim().length() == 0) {
			return true;
		}
		String[] p = wanted.split("-");
		return place.contains(p[0].trim()) && (p.length < 2 || place.contains(p[1].trim()));
	}

	private static boolean equalsIfGiven(String value, String wanted) {
		return wanted == null || wanted.trim().length() == 0 || wanted.trim().equals(value);
	}

	private static int parse(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** the extend entry's icon: a picture stored on first use */
	private static String findIcon(Store store) {
		synchronized (store) {
			List<Map<String, Object>> t = store.table("find_icons");
			if (t.isEmpty()) {
				Map<String, Object> icon = new LinkedHashMap<String, Object>();
				icon.put("url", BackendServer.fileUrl(store.saveFile("png", ChatRooms.picture(5))));
				t.add(icon);
			}
			return (String) t.get(0).get("url");
		}
	}

	private static Map<String, Object> findItem(String name, String type, int group, String memo, int color) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("name", name);
		m.put("type", type);
		m.put("group", group);
		if (memo != null) {
			m.put("memo", memo);
		}
		m.put("color", color);
		return m;
	}
}
