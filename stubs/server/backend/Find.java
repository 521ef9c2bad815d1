/*
 * Stand-in for the app's backend (see BackendServer): the find tab. The women (the other sex) shown
 * to like or pass (find/wife, find/like, find/nolike) and the list of the liked ones with their
 * score (find/livelist); the couple-face matching: the faces to pick from, the match, the merged
 * picture to share, the "star" faces, the photo used for matching (wifeface/upload) and the share
 * and statistic reports, the face test's matches (faceTest, for Accounts' reg/upface); the
 * visitors (find/visit, visitdel, visitdelall); the activities (create with an image, apply to
 * join).
 * Scores are computed from the two stored users (uid, face, sex, age). Records: store.table("likes")
 * {uid, user, score, time}, "nolikes" {uid, user, time}, "visits" {visitor, host, time} (written
 * through recordVisit; a visitor the host deletes is marked "visit_hidden", the row stays as the
 * visitor's footprint), "acts", "act_applies", "shares", "stats".
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Find {

	static final int WIFE_PAGE_SIZE = 10;
	/** the couple-face screen shows six faces a page */
	static final int FACE_PAGE_SIZE = 6;
	static final int STAR_COUNT = 6;

	public static void register(final BackendServer server) {
		final Store store = server.store;

		/* ---------------- like / pass ---------------- */

		// the next users of the other sex that I have neither liked nor passed (the ones judged
		// drop out, so each page is the next batch)
		server.route("find/wife", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Store.User u : otherSex(store, me)) {
					if (list.size() < WIFE_PAGE_SIZE && !judged(store, me.uid, u.uid)) {
						list.add(faceItem(u));
					}
				}
				Map<String, Object> m = BackendServer.list("list", list);
				if (list.isEmpty()) {
					m.put("msg", "没有更多的用户了");
				}
				return m;
			}
		});

		// I like this user: the couple-face score, kept in the like list
		server.route("find/like", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User other = store.users.get(req.getInt("user", 0));
				Map<String, Object> refused = refuseMatch(me, other);
				if (refused != null) {
					return refused;
				}
				int score = score(me, other, "wife");
				remove(store.table("nolikes"), "uid", me.uid, "user", other.uid);
				List<Map<String, Object>> likes = store.table("likes");
				synchronized (likes) {
					removeRows(likes, "uid", me.uid, "user", other.uid);
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("uid", me.uid);
					row.put("user", other.uid);
					row.put("score", score);
					row.put("time", Square.now());
					likes.add(row);
				}
				return compareResult(me, other, score);
			}
		});

		server.route("find/nolike", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User other = store.users.get(req.getInt("user", 0));
				if (other == null) {
					return BackendServer.fail(404, "该用户不存在");
				}
				remove(store.table("likes"), "uid", me.uid, "user", other.uid);
				List<Map<String, Object>> nolikes = store.table("nolikes");
				synchronized (nolikes) {
					removeRows(nolikes, "uid", me.uid, "user", other.uid);
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("uid", me.uid);
					row.put("user", other.uid);
					row.put("time", Square.now());
					nolikes.add(row);
				}
				return BackendServer.ok();
			}
		});

		// the users I liked, latest first, with the score
		server.route("find/livelist", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> rows = newestFirst(store.table("likes"), "uid", me.uid);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				int from = (Math.max(1, req.getInt("page", 1)) - 1) * Square.PAGE_SIZE;
				for (int i = from; i < rows.size() && list.size() < Square.PAGE_SIZE; i++) {
					Store.User u = userOf(store, rows.get(i).get("user"));
					if (u != null) {
						Map<String, Object> item = Square.userItem(me, u);
						item.put("score", String.valueOf(rows.get(i).get("score")));
						list.add(item);
					}
				}
				return BackendServer.list("list", list);
			}
		});

		/* ---------------- couple face ---------------- */

		// the faces of the other sex to match with, six a page
		server.route("find/wifeface", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Store.User> users = otherSex(store, me);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				int from = (Math.max(1, req.getInt("page", 1)) - 1) * FACE_PAGE_SIZE;
				for (int i = from; i < users.size() && i < from + FACE_PAGE_SIZE; i++) {
					list.add(faceItem(users.get(i)));
				}
				Map<String, Object> m = BackendServer.list("list", list);
				if (list.isEmpty()) {
					m.put("msg", "没有更多的用户了");
				}
				return m;
			}
		});

		// the couple-face score with one user, nothing kept
		server.route("find/wifematch", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User other = store.users.get(req.getInt("user", 0));
				Map<String, Object> refused = refuseMatch(me, other);
				return refused != null ? refused : compareResult(me, other, score(me, other, "wife"));
			}
		});

		// the two faces side by side, to share (type 0) or to send in a chat (type 1)
		server.route("find/wifemerge", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) throws Exception {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User other = store.users.get(req.getInt("user", 0));
				Map<String, Object> refused = refuseMatch(me, other);
				if (refused != null) {
					return refused;
				}
				String percent = req.get("percent", String.valueOf(score(me, other, "wife")));
				String memo = "我和" + other.str("nickname") + "的夫妻相相似度高达" + percent + "%，快来测测你的另一半吧！";
				return shareResult(store, me, other, memo, req.getInt("type", 0) == 0);
			}
		});

		// the users my face looks most like, with their score
		server.route("find/star", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				final Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				if (matchFace(me).length() == 0) {
					return BackendServer.fail(502, "请先上传一张清晰的正面照片");
				}
				List<Store.User> users = new ArrayList<Store.User>();
				for (Store.User u : Square.others(store, me)) {
					if (matchFace(u).length() > 0) {
						users.add(u);
					}
				}
				Collections.sort(users, new Comparator<Store.User>() {
					@Override
					public int compare(Store.User a, Store.User b) {
						int c = score(me, b, "star") - score(me, a, "star");
						return c != 0 ? c : a.uid - b.uid;
					}
				});
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < users.size() && i < STAR_COUNT; i++) {
					Store.User u = users.get(i);
					int score = score(me, u, "star");
					Map<String, Object> item = faceItem(u);
					item.put("score", String.valueOf(score));
					item.put("memo", "你与" + u.str("nickname") + "的明星范相似度为" + score + "%");
					list.add(item);
				}
				if (list.isEmpty()) {
					return BackendServer.fail(404, "暂时没有可以比较的用户");
				}
				return BackendServer.list("list", list);
			}
		});

		// the star result's picture to share
		server.route("find/starmerge", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) throws Exception {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User other = store.users.get(req.getInt("id", 0));
				Map<String, Object> refused = refuseMatch(me, other);
				if (refused != null) {
					return refused;
				}
				String memo = req.get("memo", "我与" + other.str("nickname") + "的明星范相似度为"
						+ req.get("percent", String.valueOf(score(me, other, "star"))) + "%");
				return shareResult(store, me, other, memo, true);
			}
		});

		// a finished share, by channel (wx, wxcircle, qq, qqzone)
		server.route("find/shareok", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("uid", me.uid);
				row.put("type", req.get("type", ""));
				row.put("time", Square.now());
				add(store.table("shares"), row);
				return BackendServer.ok();
			}
		});

		// the face photo used for matching from now on
		server.route("wifeface/upload", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				byte[] data = Accounts.firstFile(req);
				if (data == null || data.length == 0) {
					return BackendServer.fail(309, "没有收到照片");
				}
				String url = BackendServer.fileUrl(store.saveFile("jpg", data));
				me.info.put("couple_face", url);
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "上传成功");
				m.put("face", url);
				return m;
			}
		});

		// the device's usage counts (share, look ...)
		server.route("reg/stats", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("udid", req.get("udid", ""));
				row.put("type", req.get("type", ""));
				row.put("model", req.get("model", ""));
				row.put("uid", req.user == null ? 0 : req.user.uid);
				row.put("time", Square.now());
				add(store.table("stats"), row);
				return BackendServer.ok();
			}
		});

		/* ---------------- visitors ---------------- */

		// who visited my space, latest visit first; page 1 marks them all as seen
		server.route("find/visit", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> rows = lastVisits(store, me.uid);
				int page = Math.max(1, req.getInt("page", 1));
				if (page == 1) {
					me.info.put("visit_seen", Square.now());
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = (page - 1) * Square.PAGE_SIZE; i < rows.size() && list.size() < Square.PAGE_SIZE; i++) {
					Store.User u = userOf(store, rows.get(i).get("visitor"));
					if (u != null) {
						Map<String, Object> item = Square.userItem(me, u);
						item.put("time", Square.ago(time(rows.get(i))));
						list.add(item);
					}
				}
				return BackendServer.list("list", list);
			}
		});

		server.route("find/visitdel", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				hideVisits(store, me.uid, req.getInt("user", 0));
				return BackendServer.ok();
			}
		});

		server.route("find/visitdelall", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				hideVisits(store, me.uid, 0);
				return BackendServer.ok();
			}
		});

		/* ---------------- activities ---------------- */

		// a new activity (multipart: title, memo, address, act_time, type and its picture)
		server.route("act/upimg", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				String title = req.get("title", "").trim();
				if (title.length() == 0) {
					return BackendServer.fail(400, "请填写活动标题");
				}
				byte[] img = Accounts.firstFile(req);
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", String.valueOf(store.nextId()));
				row.put("uid", String.valueOf(me.uid));
				row.put("title", title);
				for (String key : new String[] { "memo", "address", "act_time", "type" }) {
					row.put(key, req.get(key, ""));
				}
				row.put("img", img == null || img.length == 0 ? "" : BackendServer.fileUrl(store.saveFile("jpg", img)));
				add(store.table("acts"), row);
				Map<String, Object> m = BackendServer.ok();
				m.put("id", row.get("id"));
				return m;
			}
		});

		// applying to join an activity: the new application's id
		server.route("act/apply", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = Square.seen(req);
				if (me == null) {
					return BackendServer.needLogin();
				}
				String id = req.get("id", "");
				Map<String, Object> act = null;
				List<Map<String, Object>> acts = store.table("acts");
				synchronized (acts) {
					for (Map<String, Object> a : acts) {
						if (id.equals(a.get("id"))) {
							act = a;
						}
					}
				}
				if (act == null) {
					return BackendServer.fail(404, "活动不存在");
				}
				if (String.valueOf(me.uid).equals(act.get("uid"))) {
					return BackendServer.fail(403, "不能加入自己发起的活动");
				}
				List<Map<String, Object>> applies = store.table("act_applies");
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				synchronized (applies) {
					for (Map<String, Object> a : applies) {
						if (id.equals(a.get("act")) && Integer.valueOf(me.uid).equals(a.get("uid"))) {
							return BackendServer.fail(409, "你已经申请过了");
						}
					}
					row.put("id", String.valueOf(store.nextId()));
					row.put("act", id);
					row.put("uid", me.uid);
					row.put("time", Square.now());
					applies.add(row);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "申请已提交");
				m.put("id", row.get("id"));
				return m;
			}
		});
	}

	/**
	 * reg/upface, the face test's photo: kept as the face of the registering user u (the photo is
	 * matched all the same when there is no user yet) and answered with the faces it was matched
	 * with (FindFaceListEntity: the users with a face, of the other sex when u is known, the latest
	 * logged in first, each with its score)
	 */
	static Map<String, Object> faceTest(Store store, Store.User u, Req req) {
		Map<String, Object> m;
		if (u != null) {
			m = Accounts.upFace(store, u, req);
		} else {
			byte[] data = Accounts.firstFile(req);
			if (data == null || data.length == 0) {
				return BackendServer.fail(309, "没有收到照片");
			}
			m = BackendServer.ok();
			m.put("face", BackendServer.fileUrl(store.saveFile("jpg", data)));
		}
		if (!Integer.valueOf(200).equals(m.get("stat"))) {
			return m;
		}
		List<Store.User> users = new ArrayList<Store.User>();
		for (Store.User o : u == null ? Square.others(store, null) : otherSex(store, u)) {
			if (o.str("face").length() > 0) {
				users.add(o);
			}
		}
		Square.sortByLogin(users);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Store.User o : users.subList(0, Math.min(STAR_COUNT, users.size()))) {
			Map<String, Object> item = faceItem(o);
			item.put("score", String.valueOf(60 + Math.floorMod(("test|" + m.get("face") + "|" + o.uid + "|" + o.str("face")).hashCode(), 36)));
			list.add(item);
		}
		m.put("list", list);
		return m;
	}

	/** records a visit of visitor to host's space (for the host's visitor list) */
	public static void recordVisit(Store store, int visitor, int host) {
		if (visitor == host) {
			return;
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("visitor", visitor);
		row.put("host", host);
		row.put("time", Square.now());
		add(store.table("visits"), row);
	}

	/** the visitors of host (each once) whose last visit came after the given time */
	static int visitorCount(Store store, int host, long since) {
		int n = 0;
		for (Map<String, Object> v : lastVisits(store, host)) {
			if (time(v) > since) {
				n++;
			}
		}
		return n;
	}

	/** how many users liked uid */
	static int likedCount(Store store, int uid) {
		int n = 0;
		List<Map<String, Object>> likes = store.table("likes");
		synchronized (likes) {
			for (Map<String, Object> l : likes) {
				if (Integer.valueOf(uid).equals(l.get("user"))) {
					n++;
				}
			}
		}
		return n;
	}

	/** host's visits, the last one of each visitor, latest first */
	private static List<Map<String, Object>> lastVisits(Store store, int host) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		List<Object> seen = new ArrayList<Object>();
		for (Map<String, Object> v : newestFirst(store.table("visits"), "host", host)) {
			if (v.get("visit_hidden") == null && !seen.contains(v.get("visitor"))) {
				seen.add(v.get("visitor"));
				out.add(v);
			}
		}
		return out;
	}

	/**
	 * hides visitor's visits (every visitor when 0) from host's visitor list; the rows stay, as the
	 * visitor's footprints
	 */
	private static void hideVisits(Store store, int host, int visitor) {
		List<Map<String, Object>> visits = store.table("visits");
		synchronized (visits) {
			for (Map<String, Object> v : visits) {
				if (String.valueOf(host).equals(String.valueOf(v.get("host")))
						&& (visitor == 0 || String.valueOf(visitor).equals(String.valueOf(v.get("visitor"))))) {
					v.put("visit_hidden", 1);
				}
			}
		}
	}

	/** the rows whose key is value, latest "time" first (the later added first on a tie) */
	private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> table, String key, int value) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (table) {
			for (int i = table.size() - 1; i >= 0; i--) {
				if (String.valueOf(value).equals(String.valueOf(table.get(i).get(key)))) {
					out.add(table.get(i));
				}
			}
		}
		Collections.sort(out, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(time(b), time(a));
			}
		});
		return out;
	}

	private static Store.User userOf(Store store, Object uid) {
		try {
			return store.users.get(Integer.valueOf(String.valueOf(uid)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** a row's "time" in seconds */
	private static long time(Map<String, Object> row) {
		try {
			return Long.parseLong(String.valueOf(row.get("time")));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void add(List<Map<String, Object>> table, Map<String, Object> row) {
		synchronized (table) {
			table.add(row);
		}
	}

	private static void remove(List<Map<String, Object>> table, String k1, int v1, String k2, int v2) {
		synchronized (table) {
			removeRows(table, k1, v1, k2, v2);
		}
	}

	/** removes the rows with k1 = v1 and k2 = v2; the caller holds the lock */
	private static void removeRows(List<Map<String, Object>> table, String k1, int v1, String k2, int v2) {
		for (int i = table.size() - 1; i >= 0; i--) {
			Map<String, Object> r = table.get(i);
			if (String.valueOf(v1).equals(String.valueOf(r.get(k1))) && String.valueOf(v2).equals(String.valueOf(r.get(k2)))) {
				table.remove(i);
			}
		}
	}

	/** whether uid has liked or passed user */
	private static boolean judged(Store store, int uid, int user) {
		for (String name : new String[] { "likes", "nolikes" }) {
			List<Map<String, Object>> table = store.table(name);
			synchronized (table) {
				for (Map<String, Object> r : table) {
					if (Integer.valueOf(uid).equals(r.get("uid")) && Integer.valueOf(user).equals(r.get("user"))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** the registered users of the other sex with a face, the latest logged in first */
	private static List<Store.User> otherSex(Store store, Store.User me) {
		List<Store.User> out = new ArrayList<Store.User>();
		for (Store.User u : Square.others(store, me)) {
			if (u.num("sex") != me.num("sex") && u.str("face").length() > 0) {
				out.add(u);
			}
		}
		Square.sortByLogin(out);
		return out;
	}

	/** a user as the face pages read it (FindFaceDetailEntity) */
	private static Map<String, Object> faceItem(Store.User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", String.valueOf(u.uid));
		m.put("uid", String.valueOf(u.uid));
		m.put("name", u.str("nickname"));
		m.put("nickname", u.str("nickname"));
		m.put("face", u.str("face"));
		return m;
	}

	/** the face a user is matched with: the one uploaded for matching, else the profile face */
	static String matchFace(Store.User u) {
		String f = u.str("couple_face");
		return f.length() > 0 ? f : u.str("face");
	}

	/** why me can't be matched with other, or null */
	private static Map<String, Object> refuseMatch(Store.User me, Store.User other) {
		if (other == null) {
			return BackendServer.fail(404, "该用户不存在");
		}
		if (other == me) {
			return BackendServer.fail(403, "不能和自己匹配");
		}
		if (matchFace(me).length() == 0) {
			return BackendServer.fail(502, "没有检测到你的脸，请上传一张清晰的正面照片");
		}
		if (matchFace(other).length() == 0) {
			return BackendServer.fail(404, "对方还没有上传照片");
		}
		return null;
	}

	/**
	 * the similarity (30..99) of two users' faces: the same for both orders, changing with either
	 * face; for a couple ("wife") a large age gap or the same sex lowers it
	 */
	static int score(Store.User a, Store.User b, String kind) {
		Store.User x = a.uid < b.uid ? a : b;
		Store.User y = x == a ? b : a;
		int s = 60 + Math.floorMod((kind + "|" + x.uid + "|" + matchFace(x) + "|" + y.uid + "|" + matchFace(y)).hashCode(), 36);
		if ("wife".equals(kind)) {
			s -= Math.min(20, Math.max(0, Math.abs(x.num("age") - y.num("age")) - 3) * 2);
			if (x.num("sex") == y.num("sex")) {
				s -= 15;
			}
		}
		return Math.max(30, Math.min(99, s));
	}

	/** the match answer (FaceCompareResultEntity) */
	private static Map<String, Object> compareResult(Store.User me, Store.User other, int score) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("nickname", other.str("nickname"));
		info.put("face", other.str("face"));
		info.put("sex", String.valueOf(other.num("sex")));
		info.put("age", other.num("age"));
		info.put("height", String.valueOf(other.num("height")));
		Object distance = Square.userItem(me, other).get("distance");
		if (distance != null) {
			info.put("distance", distance);
		}
		info.put("sign", other.str("sign"));
		info.put("vip", other.vip());
		info.put("credit", other.num("credit"));
		Map<String, Object> m = BackendServer.ok();
		m.put("similarity", String.valueOf(score));
		m.put("nickname", other.str("nickname"));
		m.put("userinfo", info);
		return m;
	}

	/** the picture of both faces with its text (FaceShareEntity); share adds the share texts */
	private static Map<String, Object> shareResult(Store store, Store.User me, Store.User other, String memo, boolean share)
			throws Exception {
		Map<String, Object> m = BackendServer.ok();
		m.put("url", mergedPicture(store, me, other));
		m.put("memo", memo);
		if (share) {
			Map<String, Object> qq = new LinkedHashMap<String, Object>();
			qq.put("qq", memo);
			m.put("share", qq);
			m.put("complete", qq);
		}
		return m;
	}

	/** both users' match faces side by side (a grey square where one can't be read), stored */
	private static String mergedPicture(Store store, Store.User a, Store.User b) throws Exception {
		int side = 240;
		BufferedImage out = new BufferedImage(side * 2, side, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		Store.User[] users = { a, b };
		for (int i = 0; i < users.length; i++) {
			BufferedImage face = null;
			String url = matchFace(users[i]);
			byte[] data = url.startsWith(BackendServer.fileUrl("")) ? store.files.get(url.substring(BackendServer.fileUrl("").length())) : null;
			if (data != null) {
				face = ImageIO.read(new ByteArrayInputStream(data));
			}
			if (face != null) {
				g.drawImage(face, i * side, 0, side, side, null);
			} else {
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(i * side, 0, side, side);
			}
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return BackendServer.fileUrl(store.saveFile("jpg", bytes.toByteArray()));
	}
}
