/*
 * Stand-in for the app's backend (see BackendServer): the message hall, a site-wide broadcast
 * board. A hall message is a record of store.table("hall"):
 *   {"id", "uid", "add_time" (seconds), "userinfo": {nickname, face, sex, vip, charm, grade},
 *    "data": {"msg_type": "txt" | "voice", "msg", "url", "length", "is_top"}}
 * Sending one is for members (vip) and costs diamonds (more to pin it on top); it is pushed to
 * every connected user as a "broadcast" socket message (the app's SocketBroadcaseEntity).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Hall {

	/** the price of a hall message and of a pinned one, in diamonds */
	static final int PRICE = 1;
	static final int TOP_PRICE = 100;
	static final int LIST_SIZE = 50;
	static final int TOPS = 3;

	public static void register(final BackendServer server) {
		final Store store = server.store;

		// the latest hall messages (oldest first), the pinned ones (newest first) and the prices
		server.route("hall", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> tops = new ArrayList<Map<String, Object>>();
				synchronized (store) {
					for (Map<String, Object> h : store.table("hall")) {
						if (ChatRooms.num(data(h).get("is_top")) == 1) {
							tops.add(0, broadcast(h));
						} else {
							list.add(broadcast(h));
						}
					}
				}
				Map<String, Object> m = BackendServer.list("list", new ArrayList<Map<String, Object>>(list.subList(Math.max(0, list.size() - LIST_SIZE), list.size())));
				m.put("tops", new ArrayList<Map<String, Object>>(tops.subList(0, Math.min(TOPS, tops.size()))));
				m.put("diamond", PRICE);
				m.put("top_diamond", TOP_PRICE);
				return m;
			}
		});

		server.route("hall/msg", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				String memo = req.get("memo", "").trim();
				if (memo.length() == 0) {
					return BackendServer.fail(330, "请输入聊天内容");
				}
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("msg_type", "txt");
				d.put("msg", memo);
				return send(store, req, d);
			}
		});

		server.route("hall/upvoice", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				byte[] voice = Accounts.firstFile(req);
				if (voice == null || voice.length == 0) {
					return BackendServer.fail(309, "没有收到语音");
				}
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("msg_type", "voice");
				d.put("url", BackendServer.fileUrl(store.saveFile("spx", voice)));
				d.put("length", req.getInt("length", 0));
				return send(store, req, d);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> data(Map<String, Object> h) {
		return (Map<String, Object>) h.get("data");
	}

	/** a hall message from the session user: paid for, kept and pushed to everyone connected */
	static Map<String, Object> send(Store store, Req req, Map<String, Object> data) {
		Store.User me = req.user;
		if (me == null) {
			return BackendServer.needLogin();
		}
		if (me.vip() <= 0) {
			return BackendServer.fail(503, "抱歉，此功能仅限会员使用");
		}
		int top = req.getInt("is_top", 0) == 1 ? 1 : 0;
		int price = top == 1 ? TOP_PRICE : PRICE;
		synchronized (me) {
			if (me.num("diamond") < price) {
				return BackendServer.fail(504, "钻石不足，发送需要" + price + "个钻石");
			}
			me.info.put("diamond", me.num("diamond") - price);
		}
		data.put("is_top", top);
		Map<String, Object> userinfo = new LinkedHashMap<String, Object>();
		userinfo.put("nickname", me.str("nickname"));
		userinfo.put("face", me.str("face"));
		userinfo.put("sex", me.num("sex"));
		userinfo.put("vip", me.vip());
		userinfo.put("charm", me.num("charm"));
		userinfo.put("grade", me.num("grade"));
		Map<String, Object> h = new LinkedHashMap<String, Object>();
		h.put("id", store.nextId());
		h.put("uid", me.uid);
		h.put("add_time", System.currentTimeMillis() / 1000);
		h.put("userinfo", userinfo);
		h.put("data", data);
		synchronized (store) {
			store.table("hall").add(h);
		}
		ChatRooms.push(new ArrayList<Integer>(store.users.keySet()), Json.write(broadcast(h)));
		Map<String, Object> m = BackendServer.ok();
		m.put("diamond", me.num("diamond"));
		return m;
	}

	/** a hall message as the app's SocketBroadcaseEntity reads it */
	static Map<String, Object> broadcast(Map<String, Object> h) {
		long t = ChatRooms.num(h.get("add_time")) * 1000L;
		boolean today = new SimpleDateFormat("yyyyMMdd").format(new Date(t)).equals(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("type", "broadcast");
		m.put("uid", h.get("uid"));
		m.put("time", new SimpleDateFormat(today ? "HH:mm" : "MM-dd HH:mm").format(new Date(t)));
		m.put("userinfo", h.get("userinfo"));
		m.put("data", h.get("data"));
		return m;
	}
}
