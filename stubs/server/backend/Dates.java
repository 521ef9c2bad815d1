/*
 * Stand-in for the app's backend (see BackendServer): dates (the date themes, publishing, the date
 * square, a date's detail with its applicants and visitors, joining, my dates).
 *
 * A date is a record of store.table("dates"), under the keys of the app's OndateSquareEntity:
 *   {"id", "uid" (its publisher), "type", "theme", "time", "shop", "address", "memo", "pic", "voice",
 *    "voice_time", "lat", "lon", "pay_type", "target", "is_over", "add_time",
 *    "apply": [{"uid", "status" (1 = agreed), "time"}], "visit": [uids]}
 * The publisher's card (nickname, face, sex, age, height) and the distance are added when answering.
 * dates/create takes those keys as parameters; "pic" and "voice" are the urls dates/upimg and
 * dates/upvoice answered (or files posted under those names with the create request).
 */
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dates {

	static final int PAGE = 10;
	/** the version of the date themes (the app downloads them again when this rises) */
	static final int THEME_VERSION = 1;

	public static void register(final BackendServer server) {
		final Store store = server.store;

		// the date themes by type (1 吃饭, 2 电影, 3 唱歌, 4 旅行, 5 运动, 6 其它); search = the place to look for
		// near the user, for a trip (type 4) the city to go to (the app searches the places of that city)
		server.route("dates/theme", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				String[][][] themes = {
						{ { "一起吃饭", "美食" }, { "吃烤鱼", "烤鱼" }, { "吃火锅", "火锅" }, { "吃西餐", "西餐" }, { "吃日料", "日本料理" }, { "喝咖啡", "咖啡" } },
						{ { "看电影", "电影院" }, { "看话剧", "剧院" } },
						{ { "唱歌", "KTV" }, { "去酒吧", "酒吧" } },
						{ { "去杭州", "杭州" }, { "去成都", "成都" }, { "去上海", "上海" }, { "游北京", "北京" } },
						{ { "打羽毛球", "羽毛球馆" }, { "健身", "健身房" }, { "游泳", "游泳馆" }, { "跑步", "体育场" } },
						{ { "喝茶聊天", "茶馆" }, { "桌游", "桌游" }, { "看展览", "博物馆" } } };
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < themes.length; i++) {
					List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					for (String[] t : themes[i]) {
						Map<String, Object> d = new LinkedHashMap<String, Object>();
						d.put("name", t[0]);
						d.put("search", t[1]);
						data.add(d);
					}
					Map<String, Object> type = new LinkedHashMap<String, Object>();
					type.put("id", i + 1);
					type.put("data", data);
					list.add(type);
				}
				Map<String, Object> m = BackendServer.list("list", list);
				m.put("version", THEME_VERSION);
				return m;
			}
		});

		server.route("dates/upimg", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return upload(store, req, "jpg", "没有收到图片");
			}
		});

		server.route("dates/upvoice", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return upload(store, req, "spx", "没有收到语音");
			}
		});

		// publishes a date
		server.route("dates/create", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String theme = req.get("theme", "").trim();
				String time = req.get("time", "").trim();
				String shop = req.get("shop", "").trim();
				String address = req.get("address", "").trim();
				if (theme.length() == 0) {
					return BackendServer.fail(320, "请选择约会主题");
				}
				if (time.length() == 0) {
					return BackendServer.fail(321, "请选择约会时间");
				}
				if (shop.length() == 0 && address.length() == 0) {
					return BackendServer.fail(322, "请选择约会地点");
				}
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("id", store.nextId());
				d.put("uid", me.uid);
				d.put("type", req.getInt("type", 6));
				d.put("theme", theme);
				d.put("time", time);
				d.put("shop", shop);
				d.put("address", address);
				d.put("memo", req.get("memo", "").trim());
				d.put("pic", file(store, req, "pic", "jpg"));
				d.put("voice", file(store, req, "voice", "spx"));
				d.put("voice_time", d.get("voice").toString().length() == 0 ? 0 : req.getInt("voice_time", req.getInt("length", 0)));
				d.put("lat", ChatRooms.dbl(req.get("lat")));
				d.put("lon", ChatRooms.dbl(req.get("lon")));
				d.put("pay_type", req.getInt("pay_type", 2));
				d.put("target", req.getInt("target", 0));
				d.put("is_over", 0);
				d.put("add_time", System.currentTimeMillis() / 1000);
				d.put("apply", new ArrayList<Map<String, Object>>());
				d.put("visit", new ArrayList<Integer>());
				synchronized (store) {
					store.table("dates").add(d);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "发布成功");
				m.put("id", d.get("id"));
				return m;
			}
		});

		// the date square: the dates not over, newest first
		server.route("dates", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> open = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> d : newest(store)) {
					if (ChatRooms.num(d.get("is_over")) != 1) {
						open.add(d);
					}
				}
				return lst(store, req.user, open, req.getInt("page", 1));
			}
		});

		// the dates I published
		server.route("dates/my", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> d : newest(store)) {
					if (ChatRooms.num(d.get("uid")) == req.user.uid) {
						mine.add(d);
					}
				}
				return lst(store, req.user, mine, req.getInt("page", 1));
			}
		});

		// the dates I applied to
		server.route("dates/myapply", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> joined = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> d : newest(store)) {
					if (applyOf(d, req.user.uid) != null) {
						joined.add(d);
					}
				}
				return lst(store, req.user, joined, req.getInt("page", 1));
			}
		});

		// a date, its applicants and visitors; a visitor other than the publisher is counted
		server.route("dates/detail", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> d = date(store, req.getInt("id", 0));
				if (d == null) {
					return BackendServer.fail(404, "约会不存在");
				}
				List<Map<String, Object>> apply = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> visit = new ArrayList<Map<String, Object>>();
				synchronized (store) {
					List<Integer> visitors = visitors(d);
					if (ChatRooms.num(d.get("uid")) != me.uid && !visitors.contains(me.uid)) {
						visitors.add(0, me.uid);
					}
					for (Map<String, Object> a : applies(d)) {
						Store.User u = store.users.get(ChatRooms.num(a.get("uid")));
						if (u != null) {
							Map<String, Object> m = new LinkedHashMap<String, Object>();
							m.put("uid", String.valueOf(u.uid));
							m.put("nickname", u.str("nickname"));
							m.put("face", u.str("face"));
							m.put("sex", u.num("sex"));
							m.put("age", u.num("age"));
							m.put("status", a.get("status"));
							apply.add(m);
						}
					}
					for (Integer uid : visitors) {
						Store.User u = store.users.get(uid);
						if (u != null) {
							Map<String, Object> m = new LinkedHashMap<String, Object>();
							m.put("uid", String.valueOf(u.uid));
							m.put("face", u.str("face"));
							visit.add(m);
						}
					}
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("info", square(store, me, d));
				m.put("apply", apply);
				m.put("is_apply", applyOf(d, me.uid) != null ? 1 : 0);
				m.put("visit", visit);
				return m;
			}
		});

		// applies to a date; its publisher is told over the socket ("dates", plus 1)
		server.route("dates/apply", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> d = date(store, req.getInt("id", 0));
				if (d == null) {
					return BackendServer.fail(404, "约会不存在");
				}
				if (ChatRooms.num(d.get("uid")) == me.uid) {
					return BackendServer.fail(323, "不能报名自己发布的约会");
				}
				if (ChatRooms.num(d.get("is_over")) == 1) {
					return BackendServer.fail(324, "约会已结束");
				}
				int target = ChatRooms.num(d.get("target"));
				if (target != 0 && target != me.num("sex")) {
					return BackendServer.fail(325, "该约会只限" + (target == 1 ? "男生" : "女生"));
				}
				synchronized (store) {
					if (applyOf(d, me.uid) != null) {
						return BackendServer.fail(326, "您已经报名了");
					}
					Map<String, Object> a = new LinkedHashMap<String, Object>();
					a.put("uid", me.uid);
					a.put("status", 0);
					a.put("time", System.currentTimeMillis() / 1000);
					applies(d).add(a);
				}
				tell(d, me, 1);
				return BackendServer.ok();
			}
		});

		// gives up an application ("dates", plus -1 to the publisher)
		server.route("dates/quit", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> d = date(store, req.getInt("id", 0));
				if (d == null) {
					return BackendServer.fail(404, "约会不存在");
				}
				synchronized (store) {
					Map<String, Object> a = applyOf(d, me.uid);
					if (a == null) {
						return BackendServer.fail(327, "您还没有报名");
					}
					applies(d).remove(a);
				}
				tell(d, me, -1);
				return BackendServer.ok();
			}
		});

		// the publisher agrees to an applicant
		server.route("dates/agree", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> d = date(store, req.getInt("id", 0));
				if (d == null) {
					return BackendServer.fail(404, "约会不存在");
				}
				if (ChatRooms.num(d.get("uid")) != me.uid) {
					return BackendServer.fail(403, "只有发布者可以同意报名");
				}
				if (ChatRooms.num(d.get("is_over")) == 1) {
					return BackendServer.fail(324, "约会已结束");
				}
				synchronized (store) {
					Map<String, Object> a = applyOf(d, req.getInt("user", 0));
					if (a == null) {
						return BackendServer.fail(327, "该用户没有报名");
					}
					a.put("status", 1);
				}
				return BackendServer.ok();
			}
		});

		// the publisher ends a date
		server.route("dates/stop", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> d = date(store, req.getInt("id", 0));
				if (d == null) {
					return BackendServer.fail(404, "约会不存在");
				}
				if (ChatRooms.num(d.get("uid")) != me.uid) {
					return BackendServer.fail(403, "只有发布者可以结束约会");
				}
				d.put("is_over", 1);
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "约会已结束");
				return m;
			}
		});

		server.route("dates/report", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				if (date(store, req.getInt("related", 0)) == null) {
					return BackendServer.fail(404, "约会不存在");
				}
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("id", store.nextId());
				r.put("uid", me.uid);
				r.put("user", req.getInt("user", 0));
				r.put("type", 21);
				r.put("related", req.getInt("related", 0));
				r.put("time", System.currentTimeMillis() / 1000);
				synchronized (store) {
					store.table("reports").add(r);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "举报成功，我们会尽快处理");
				return m;
			}
		});
	}

	static Map<String, Object> date(Store store, int id) {
		synchronized (store) {
			for (Map<String, Object> d : store.table("dates")) {
				if (ChatRooms.num(d.get("id")) == id) {
					return d;
				}
			}
		}
		return null;
	}

	/** all dates, newest first */
	static List<Map<String, Object>> newest(Store store) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (store) {
			for (Map<String, Object> d : store.table("dates")) {
				out.add(0, d);
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> applies(Map<String, Object> d) {
		return (List<Map<String, Object>>) d.get("apply");
	}

	@SuppressWarnings("unchecked")
	static List<Integer> visitors(Map<String, Object> d) {
		return (List<Integer>) d.get("visit");
	}

	static Map<String, Object> applyOf(Map<String, Object> d, int uid) {
		for (Iterator<Map<String, Object>> it = applies(d).iterator(); it.hasNext();) {
			Map<String, Object> a = it.next();
			if (ChatRooms.num(a.get("uid")) == uid) {
				return a;
			}
		}
		return null;
	}

	/** a page of dates as the app's OndateSquareLstEntity reads it */
	static Map<String, Object> lst(Store store, Store.User me, List<Map<String, Object>> dates, int page) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> d : ChatRooms.page(dates, page, PAGE)) {
			list.add(square(store, me, d));
		}
		Map<String, Object> m = BackendServer.list("list", list);
		m.put("version", THEME_VERSION);
		return m;
	}

	/** a date as the app's OndateSquareEntity reads it */
	static Map<String, Object> square(Store store, Store.User me, Map<String, Object> d) {
		Store.User u = store.users.get(ChatRooms.num(d.get("uid")));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", d.get("id"));
		m.put("uid", String.valueOf(d.get("uid")));
		m.put("nickname", u == null ? "" : u.str("nickname"));
		m.put("face", u == null ? "" : u.str("face"));
		m.put("sex", u == null ? 0 : u.num("sex"));
		m.put("age", u == null ? 0 : u.num("age"));
		m.put("height", u == null ? 0 : u.num("height"));
		String distance = ChatRooms.distance(me, d.get("lat"), d.get("lon"));
		m.put("distance", distance == null ? "" : distance);
		for (String key : new String[] { "pay_type", "target", "type", "theme", "time", "shop", "address", "memo", "pic", "voice",
				"voice_time", "lat", "lon", "is_over" }) {
			m.put(key, d.get(key));
		}
		synchronized (store) {
			m.put("visit", visitors(d).size());
			m.put("people", applies(d).size());
		}
		return m;
	}

	/** the "dates" socket message to the publisher: plus 1 for an application, -1 for a withdrawal */
	static void tell(Map<String, Object> d, Store.User from, int plus) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("type", "dates");
		m.put("uid", from.uid);
		m.put("id", d.get("id"));
		m.put("recv", ChatRooms.num(d.get("uid")));
		m.put("plus", plus);
		m.put("nickname", from.str("nickname"));
		List<Integer> to = new ArrayList<Integer>();
		to.add(ChatRooms.num(d.get("uid")));
		ChatRooms.push(to, Json.write(m));
	}

	/** an uploaded file of a date (its picture or voice): its url */
	static Map<String, Object> upload(Store store, Req req, String ext, String missing) {
		if (req.user == null) {
			return BackendServer.needLogin();
		}
		byte[] data = Accounts.firstFile(req);
		if (data == null || data.length == 0) {
			return BackendServer.fail(309, missing);
		}
		Map<String, Object> m = BackendServer.ok();
		m.put("url", BackendServer.fileUrl(store.saveFile(ext, data)));
		return m;
	}

	/** the url given for a date's picture or voice, or the file posted under that name */
	static String file(Store store, Req req, String name, String ext) {
		byte[] data = req.files.get(name);
		if (data != null && data.length > 0) {
			return BackendServer.fileUrl(store.saveFile(ext, data));
		}
		return req.get(name, "").trim();
	}
}
