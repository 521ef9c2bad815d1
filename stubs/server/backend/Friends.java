/*
 * Stand-in for the app's backend (see BackendServer): the users I follow (list, search and follow,
 * unfollow, special attention), my footprints (the spaces I visited) and my blacklist.
 *
 * Records: store.table("friends") {uid (follower), user (followed), level (1 special attention),
 * time}; "blacklist" {uid, user, time}. Footprints are Find's "visits" {visitor, host, time}
 * (written through Find.recordVisit); deleting a footprint marks the visit "foot_hidden" so the
 * host's visitor list keeps it. Lists answer in the shape of square.entity.UserListEntity (the
 * follow list under "friend").
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Friends {

	public static void register(final BackendServer server) {
		final Store store = server.store;

		/* ---------------- follows ---------------- */

		// the users I follow: special attention first, then the latest followed
		server.route("friend", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> follows = Shop.rows(store.table("friends"), "uid", me.uid);
				Shop.newestFirst(follows);
				Collections.sort(follows, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return ChatRooms.num(b.get("level")) - ChatRooms.num(a.get("level"));
					}
				});
				return BackendServer.list("friend", items(store, me, follows, "user", req.getInt("page", 1)));
			}
		});

		// users by ID or nickname, those that allow being searched
		server.route("friend/search", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String key = req.get("key", "").trim().toLowerCase(Locale.ROOT);
				if (key.length() == 0) {
					return BackendServer.fail(400, "请输入用户uid或昵称");
				}
				List<Store.User> found = new ArrayList<Store.User>();
				for (Store.User u : Square.others(store, me)) {
					if ((key.equals(String.valueOf(u.uid)) || u.str("nickname").toLowerCase(Locale.ROOT).contains(key))
							&& "1".equals(Settings.flag(u, "allow_search"))) {
						found.add(u);
					}
				}
				Square.sortByLogin(found);
				return Square.userList(me, found, req.getInt("page", 1), "没有找到相关的用户");
			}
		});

		// follow a user; the answer carries the user's card
		server.route("friend/add", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User u = store.users.get(req.getInt("user", 0));
				if (u == null) {
					return BackendServer.fail(404, "用户不存在");
				}
				if (u == me) {
					return BackendServer.fail(400, "不能关注自己");
				}
				if (find(store.table("blacklist"), u.uid, me.uid) != null) {
					return BackendServer.fail(503, "对方已将你拉黑");
				}
				List<Map<String, Object>> friends = store.table("friends");
				synchronized (friends) {
					if (find(friends, me.uid, u.uid) == null) {
						friends.add(Shop.row("uid", me.uid, "user", u.uid, "level", 0, "time", Square.now()));
					}
				}
				Map<String, Object> card = Shop.row("nickname", u.str("nickname"), "face", u.str("face"), "sex", String.valueOf(u.num("sex")),
						"age", u.num("age"), "height", String.valueOf(u.num("height")), "sign", u.str("sign"), "vip", u.vip(),
						"credit", u.num("credit"));
				String distance = ChatRooms.distance(me, u.get("latitude"), u.get("longitude"));
				card.put("distance", distance == null ? "" : distance);
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "关注成功");
				m.put("userinfo", card);
				return m;
			}
		});

		server.route("friend/del", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				if (remove(store.table("friends"), me.uid, req.getInt("user", 0)) == 0) {
					return BackendServer.fail(404, "你还没有关注TA");
				}
				return BackendServer.ok();
			}
		});

		// special attention: level 1 puts the user at the top of the list
		server.route("friend/level", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> friends = store.table("friends");
				synchronized (friends) {
					Map<String, Object> f = find(friends, me.uid, req.getInt("user", 0));
					if (f == null) {
						return BackendServer.fail(404, "你还没有关注TA");
					}
					f.put("level", req.getInt("level", 1));
				}
				return BackendServer.ok();
			}
		});

		/* ---------------- footprints ---------------- */

		// the spaces I visited, each once, latest first
		server.route("profile/footprint", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> visits = new ArrayList<Map<String, Object>>();
				List<Integer> hosts = new ArrayList<Integer>();
				List<Map<String, Object>> mine = Shop.rows(store.table("visits"), "visitor", me.uid);
				Shop.newestFirst(mine);
				for (Map<String, Object> v : mine) {
					int host = ChatRooms.num(v.get("host"));
					if (v.get("foot_hidden") == null && !hosts.contains(host)) {
						hosts.add(host);
						visits.add(v);
					}
				}
				return BackendServer.list("list", items(store, me, visits, "host", req.getInt("page", 1)));
			}
		});

		server.route("profile/footdel", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				return hideFootprints(store, me.uid, req.getInt("user", 0)) > 0 ? BackendServer.ok() : BackendServer.fail(404, "足迹不存在");
			}
		});

		server.route("profile/footdelall", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				hideFootprints(store, me.uid, 0);
				return BackendServer.ok();
			}
		});

		/* ---------------- blacklist ---------------- */

		server.route("profile/blacklist", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> black = Shop.rows(store.table("blacklist"), "uid", me.uid);
				Shop.newestFirst(black);
				List<Map<String, Object>> list = items(store, me, black, "user", req.getInt("page", 1));
				for (Map<String, Object> item : list) {
					Store.User u = store.users.get(ChatRooms.num(item.get("uid")));
					item.put("account", u == null || u.account == null ? "" : u.account);
				}
				return BackendServer.list("list", list);
			}
		});

		// 502: already in the blacklist
		server.route("profile/blackadd", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User u = store.users.get(req.getInt("user", 0));
				if (u == null) {
					return BackendServer.fail(404, "用户不存在");
				}
				if (u == me) {
					return BackendServer.fail(400, "不能把自己拉入黑名单");
				}
				List<Map<String, Object>> black = store.table("blacklist");
				synchronized (black) {
					if (find(black, me.uid, u.uid) != null) {
						return BackendServer.fail(502, "TA已经在你的黑名单中了");
					}
					black.add(Shop.row("uid", me.uid, "user", u.uid, "time", Square.now()));
				}
				return BackendServer.ok();
			}
		});

		server.route("profile/blackdel", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				if (remove(store.table("blacklist"), me.uid, req.getInt("user", 0)) == 0) {
					return BackendServer.fail(404, "TA不在你的黑名单中");
				}
				return BackendServer.ok();
			}
		});

		server.route("profile/blackdelall", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				remove(store.table("blacklist"), me.uid, 0);
				return BackendServer.ok();
			}
		});
	}

	/** one page of rows as list items (UserDetailEntity) of the users under key, "time" = the row's time */
	static List<Map<String, Object>> items(Store store, Store.User me, List<Map<String, Object>> rows, String key, int page) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : ChatRooms.page(rows, page, Square.PAGE_SIZE)) {
			Store.User u = store.users.get(ChatRooms.num(r.get(key)));
			if (u != null) {
				Map<String, Object> item = Square.userItem(me, u);
				item.put("time", Square.ago(ChatRooms.num(r.get("time"))));
				list.add(item);
			}
		}
		return list;
	}

	/** the {uid, user} row of a table */
	static Map<String, Object> find(List<Map<String, Object>> table, int uid, int user) {
		synchronized (table) {
			for (Map<String, Object> r : table) {
				if (ChatRooms.num(r.get("uid")) == uid && ChatRooms.num(r.get("user")) == user) {
					return r;
				}
			}
		}
		return null;
	}

	/** removes uid's rows for user (every user when 0); how many */
	static int remove(List<Map<String, Object>> table, int uid, int user) {
		int n = 0;
		synchronized (table) {
			for (Iterator<Map<String, Object>> it = table.iterator(); it.hasNext();) {
				Map<String, Object> r = it.next();
				if (ChatRooms.num(r.get("uid")) == uid && (user == 0 || ChatRooms.num(r.get("user")) == user)) {
					it.remove();
					n++;
				}
			}
		}
		return n;
	}

	/** hides the visitor's footprints at host (every host when 0); how many */
	static int hideFootprints(Store store, int visitor, int host) {
		int n = 0;
		List<Map<String, Object>> visits = store.table("visits");
		synchronized (visits) {
			for (Map<String, Object> v : visits) {
				if (ChatRooms.num(v.get("visitor")) == visitor && (host == 0 || ChatRooms.num(v.get("host")) == host)
						&& v.get("foot_hidden") == null) {
					v.put("foot_hidden", 1);
					n++;
				}
			}
		}
		return n;
	}
}
