/*
 * Stand-in for the app's backend (see BackendServer): a user's space, private messages, the
 * questions that lock a space (wenda), reports, and the chat-room actions the room screen itself
 * calls (position, kick out, taking a seat, red packets).
 *
 * Records:
 *   "msg"        the private messages (ChatSocketServer.sendPriv): the app's SocketPrivEntity
 *                {type "priv", uid, recv, id, msg_type, nickname, time, data} plus "is_read" and
 *                "hidden" (the uids that deleted it from their conversation list)
 *   "feels"      comments on a user {id, uid (writer), user, memo, time}
 *   "reports"    {id, uid (reporter), user, type, time}
 *   "wenda"      the question bank {id, uid (0 = built in, else the asker), question, answers [..]}
 *   "qa_results" answers to a locked space {uid (visitor), user, ok 0/1, time}
 *   "redpackets" {id, uid, gid, shares [diamonds], taken [uids], time}
 * User info: "wenda_status" (1 = the space is locked by its questions) and "wenda_qa" (the chosen
 * questions, [{id, correct}]); a room record (ChatRooms) gets "seats" {seat: uid}.
 * Visits go to Find's "visits" (Find.recordVisit); follows are Friends' "friends".
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Social {

	/** diamonds a red packet costs, shared out among SHARES grabbers */
	static final int REDPACKET_DIAMOND = 10;
	static final int REDPACKET_SHARES = 5;
	static final int SEATS = 8;
	static final int MAX_QA = 5;

	/** the questions every user can choose from (the built-in part of the bank) */
	private static final String[][] QUESTION_BANK = {
			{ "周末你最想怎么过？", "宅在家里", "出去逛街", "约朋友聚会", "去户外运动" },
			{ "你理想的约会地点是？", "电影院", "咖啡馆", "游乐园", "海边" },
			{ "你更看重另一半的什么？", "性格", "外貌", "才华", "家庭" },
			{ "吵架后你通常会？", "主动道歉", "等对方先开口", "冷静一下再说", "找朋友倾诉" },
			{ "你最喜欢的季节是？", "春天", "夏天", "秋天", "冬天" },
			{ "你觉得恋爱中最重要的是？", "信任", "沟通", "陪伴", "浪漫" },
			{ "你喜欢的旅行方式是？", "跟团游", "自由行", "穷游", "不喜欢旅行" } };

	public static void register(final BackendServer server) {
		final Store store = server.store;
		seedQuestionBank(store);

		/* ---------------- a user's space ---------------- */

		// home/<uid>: the space of a user as UserSpaceAllEntity; viewing another's space is a visit
		server.route("home/*", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User u = store.users.get(ChatRooms.num(req.path.substring(req.path.lastIndexOf('/') + 1)));
				if (u == null) {
					return BackendServer.fail(404, "用户不存在");
				}
				// a visitor who hides the traces (privacy "is_trace") leaves no visit
				if (u != me && !"1".equals(Settings.flag(me, "is_trace"))) {
					Find.recordVisit(store, me.uid, u.uid);
					Map<String, Object> visit = new LinkedHashMap<String, Object>();
					visit.put("type", "visit");
					visit.put("uid", me.uid);
					visit.put("recv", u.uid);
					ChatRooms.push(Collections.singletonList(u.uid), Json.write(visit));
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("userinfo", userCard(me, u));
				m.put("percent", percent(u));
				List<Map<String, Object>> photos = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> p : Accounts.photosOf(store, u.uid)) {
					photos.add(Accounts.photoJson(p));
				}
				m.put("photo", photos);
				m.put("visit", Find.visitorCount(store, u.uid, 0));
				m.put("atten", Friends.find(store.table("friends"), me.uid, u.uid) != null ? 1 : 0);
				List<String> gifts = new ArrayList<String>();
				List<Map<String, Object>> got = receivedGifts(store, u.uid);
				for (Map<String, Object> g : got) {
					Map<String, Object> gift = ChatRooms.gift(store, ChatRooms.num(g.get("gift_id")));
					if (gift != null) {
						gifts.add(String.valueOf(gift.get("pic")));
					}
				}
				m.put("gifts", gifts);
				m.put("gift_nums", got.size());
				m.put("qa", u.num("wenda_status") == 1 ? chosenQuestions(store, u) : new ArrayList<Object>());
				return m;
			}
		});

		// a comment on a user
		server.route("home/feel", new BackendServer.Endpoint() {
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
				String memo = req.get("memo", "").trim();
				if (memo.length() == 0) {
					return BackendServer.fail(310, "请输入评语");
				}
				synchronized (store) {
					store.table("feels").add(Shop.row("id", store.nextId(), "uid", me.uid, "user", u.uid, "memo", memo,
							"time", Square.now()));
				}
				return BackendServer.ok();
			}
		});

		// the visitor answered all the questions of a locked space (qaok) or got one wrong (qaerr)
		BackendServer.Endpoint qaResult = new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User u = store.users.get(req.getInt("u", 0));
				if (u == null) {
					return BackendServer.fail(404, "用户不存在");
				}
				synchronized (store) {
					store.table("qa_results").add(Shop.row("uid", me.uid, "user", u.uid, "ok",
							req.path.endsWith("qaok") ? 1 : 0, "time", Square.now()));
				}
				return BackendServer.ok();
			}
		};
		server.route("home/qaok", qaResult);
		server.route("home/qaerr", qaResult);

		// other/report?user=&type= (type: where it was reported from, or the reason)
		server.route("other/report", new BackendServer.Endpoint() {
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
				synchronized (store) {
					store.table("reports").add(Shop.row("id", store.nextId(), "uid", me.uid, "user", u.uid, "type",
							req.getInt("type", 0), "time", Square.now()));
				}
				return BackendServer.ok();
			}
		});

		/* ---------------- private messages ---------------- */

		// the profile of the other side of a conversation (UserSpaceAllEntity's userinfo)
		server.route("msg/userinfo", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User u = store.users.get(req.getInt("uid", 0));
				if (u == null) {
					return BackendServer.fail(404, "用户不存在");
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("userinfo", userCard(me, u));
				m.put("percent", percent(u));
				return m;
			}
		});

		// the messages to or from me after a time (seconds), oldest first (ChatAllMsgEntity)
		server.route("msg/sync", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				long since = (long) ChatRooms.dbl(req.get("time"));
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				synchronized (store) {
					for (Map<String, Object> msg : store.table("msg")) {
						if ((ChatRooms.num(msg.get("uid")) == me.uid || ChatRooms.num(msg.get("recv")) == me.uid)
								&& (long) ChatRooms.dbl(msg.get("time")) > since && !isHidden(msg, me.uid)) {
							list.add(new LinkedHashMap<String, Object>(msg));
						}
					}
				}
				return BackendServer.list("list", list);
			}
		});

		// a text message sent by request (the space's greeting): user, msg and the app's lid
		server.route("msg/send", new BackendServer.Endpoint() {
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
					return BackendServer.fail(400, "不能给自己发消息");
				}
				String text = req.get("msg", "").trim();
				if (text.length() == 0) {
					return BackendServer.fail(310, "消息不能为空");
				}
				if (Friends.find(store.table("blacklist"), u.uid, me.uid) != null) {
					return BackendServer.fail(503, "对方已将你拉黑");
				}
				ChatSocketServer chat = ChatSocketServer.current();
				if (chat == null) {
					return BackendServer.fail(500, "消息服务不可用");
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("msg", text);
				Map<String, Object> kept = chat.sendPriv(me.uid, u.uid, 0, data, req.get("lid"));
				Map<String, Object> m = BackendServer.ok();
				m.put("id", kept.get("id"));
				m.put("time", kept.get("time"));
				return m;
			}
		});

		// files of chat messages: the app sends the message over the socket with the address
		server.route("msg/upimg", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> m = upload(store, req, "jpg", "没有收到图片");
				if (m.get("url") != null) {
					m.put("small", m.get("url"));
					m.put("big", m.get("url"));
					m.put("width", "280");
					m.put("height", "280");
				}
				return m;
			}
		});
		server.route("msg/upvoice", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> m = upload(store, req, "spx", "没有收到语音");
				if (m.get("url") != null) {
					m.put("time", req.getInt("time", 0));
				}
				return m;
			}
		});
		server.route("msg/upvideo", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> m = upload(store, req, "mp4", "没有收到视频");
				if (m.get("url") != null) {
					m.put("thumb", "");
				}
				return m;
			}
		});

		// takes a conversation (mid "uid_uid") off my list; the other side keeps it
		server.route("msg/del", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String[] uids = req.get("mid", "").split("_");
				if (uids.length != 2) {
					return BackendServer.fail(400, "会话不存在");
				}
				int a = ChatRooms.num(uids[0]), b = ChatRooms.num(uids[1]);
				synchronized (store) {
					for (Map<String, Object> msg : store.table("msg")) {
						int from = ChatRooms.num(msg.get("uid")), to = ChatRooms.num(msg.get("recv"));
						if ((from == a && to == b) || (from == b && to == a)) {
							hide(msg, me.uid);
						}
					}
				}
				return BackendServer.ok();
			}
		});

		// takes all my conversations off my list
		server.route("msg/clean", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				synchronized (store) {
					for (Map<String, Object> msg : store.table("msg")) {
						if (ChatRooms.num(msg.get("uid")) == me.uid || ChatRooms.num(msg.get("recv")) == me.uid) {
							hide(msg, me.uid);
						}
					}
				}
				return BackendServer.ok();
			}
		});

		/* ---------------- the questions that lock a space ---------------- */

		// the questions to choose from (ChooseSpouseAllEntity): once chosen, my questions with my
		// answers (correct); before that the whole bank (correct -1)
		server.route("wenda/my", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> list = chosenQuestions(store, me);
				if (list.isEmpty()) {
					synchronized (store) {
						for (Map<String, Object> q : store.table("wenda")) {
							int owner = ChatRooms.num(q.get("uid"));
							if (owner == 0 || owner == me.uid) {
								list.add(question(q, -1));
							}
						}
					}
				}
				Map<String, Object> m = BackendServer.list("list", list);
				m.put("is_qa", me.num("wenda_status"));
				return m;
			}
		});

		// wenda/set?status=1|0: lock my space with my questions, or open it
		server.route("wenda/set", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				me.info.put("wenda_status", req.getInt("status", 0) == 1 ? 1 : 0);
				return BackendServer.ok();
			}
		});

		// wenda/submit?idcos=id|correct,id|correct...: my questions and their right answers
		server.route("wenda/submit", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
				for (String pair : req.get("idcos", "").split(",")) {
					String[] kv = pair.split("\\|");
					if (kv.length != 2) {
						continue;
					}
					Map<String, Object> q = questionById(store, ChatRooms.num(kv[0]));
					int correct = ChatRooms.num(kv[1]);
					if (q == null || correct < 0 || correct >= answers(q).size()) {
						return BackendServer.fail(311, "请为每个问题选择答案");
					}
					chosen.add(Shop.row("id", ChatRooms.num(kv[0]), "correct", correct));
				}
				if (chosen.isEmpty()) {
					return BackendServer.fail(311, "请选择您的问答");
				}
				if (chosen.size() > MAX_QA) {
					return BackendServer.fail(312, "最多选择" + MAX_QA + "个问题");
				}
				me.info.put("wenda_qa", chosen);
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "保存成功");
				return m;
			}
		});

		// takes a question off my chosen ones (and out of the bank, when I wrote it)
		server.route("wenda/del", new BackendServer.Endpoint() {
			@Override
			@SuppressWarnings("unchecked")
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int id = req.getInt("id", 0);
				Object chosen = me.info.get("wenda_qa");
				if (chosen instanceof List) {
					List<Map<String, Object>> left = new ArrayList<Map<String, Object>>((List<Map<String, Object>>) chosen);
					for (Iterator<Map<String, Object>> it = left.iterator(); it.hasNext();) {
						if (ChatRooms.num(it.next().get("id")) == id) {
							it.remove();
						}
					}
					me.info.put("wenda_qa", left);
				}
				synchronized (store) {
					for (Iterator<Map<String, Object>> it = store.table("wenda").iterator(); it.hasNext();) {
						Map<String, Object> q = it.next();
						if (ChatRooms.num(q.get("id")) == id && ChatRooms.num(q.get("uid")) == me.uid) {
							it.remove();
						}
					}
				}
				return BackendServer.ok();
			}
		});

		// a question of my own: question, answers (a JSON list of strings), correct
		server.route("wenda/create", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String question = req.get("question", "").trim();
				Object parsed = ChatSocketServer.parseJson(req.get("answers", ""));
				List<String> answers = new ArrayList<String>();
				if (parsed instanceof List) {
					for (Object a : (List<?>) parsed) {
						if (a != null && a.toString().trim().length() > 0) {
							answers.add(a.toString().trim());
						}
					}
				}
				if (question.length() == 0) {
					return BackendServer.fail(313, "请输入问题");
				}
				if (answers.size() < 2) {
					return BackendServer.fail(314, "至少要有两个答案");
				}
				int correct = req.getInt("correct", -1);
				if (correct < 0 || correct >= answers.size()) {
					return BackendServer.fail(311, "请选择正确答案");
				}
				int id = store.nextId();
				synchronized (store) {
					store.table("wenda").add(Shop.row("id", id, "uid", me.uid, "question", question, "answers", answers));
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("id", id);
				return m;
			}
		});

		// a question to send in a chat: the bank's question at pos (cycling); pos = the next one
		server.route("wenda/random", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> bank = new ArrayList<Map<String, Object>>();
				synchronized (store) {
					for (Map<String, Object> q : store.table("wenda")) {
						int owner = ChatRooms.num(q.get("uid"));
						if (owner == 0 || owner == me.uid) {
							bank.add(q);
						}
					}
				}
				if (bank.isEmpty()) {
					return BackendServer.fail(404, "暂时没有问题");
				}
				int pos = Math.max(0, req.getInt("pos", 0)) % bank.size();
				Map<String, Object> q = bank.get(pos);
				Map<String, Object> m = BackendServer.ok();
				m.put("id", q.get("id"));
				m.put("question", q.get("question"));
				m.put("answers", answers(q));
				m.put("pos", (pos + 1) % bank.size());
				return m;
			}
		});

		/* ---------------- chat-room actions of the room screen ---------------- */

		// chat/locate?gid=&lat=&lon=&address=: my position, as a "locate" message to the room
		server.route("chat/locate", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("address", req.get("address", ""));
				data.put("lat", ChatRooms.dbl(req.get("lat")));
				data.put("lon", ChatRooms.dbl(req.get("lon")));
				return ChatRooms.media(store, req, "locate", data);
			}
		});

		// chat/kickout?gid=&recv=: the owner puts a user out of the room (the app then tells the room)
		server.route("chat/kickout", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int gid = req.getInt("gid", 0);
				int recv = req.getInt("recv", 0);
				Map<String, Object> room = ChatRooms.roomOf(store, gid);
				if (room == null) {
					return BackendServer.fail(404, "房间不存在");
				}
				if (gid != me.uid) {
					return BackendServer.fail(403, "只有房主可以踢人");
				}
				if (recv == me.uid || !ChatRooms.online(store, room).contains(recv)) {
					return BackendServer.fail(404, "该用户不在房间里");
				}
				synchronized (store) {
					ChatRooms.ids(room, "online").remove(Integer.valueOf(recv));
					seats(room).values().remove(Integer.valueOf(recv));
				}
				return BackendServer.ok();
			}
		});

		// chat/rob?gid=&money=: a seat on the mic (1-8): the one I have, else the first free one
		server.route("chat/rob", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> room = ChatRooms.roomOf(store, req.getInt("gid", 0));
				if (room == null) {
					return BackendServer.fail(404, "房间不存在");
				}
				List<Integer> online = ChatRooms.online(store, room);
				int seat = 0;
				synchronized (store) {
					Map<Integer, Integer> seats = seats(room);
					for (Iterator<Map.Entry<Integer, Integer>> it = seats.entrySet().iterator(); it.hasNext();) {
						if (!online.contains(it.next().getValue())) {
							it.remove();
						}
					}
					for (Map.Entry<Integer, Integer> e : seats.entrySet()) {
						if (e.getValue() == me.uid) {
							seat = e.getKey();
						}
					}
					for (int s = 1; seat == 0 && s <= SEATS; s++) {
						if (!seats.containsKey(s)) {
							seat = s;
							seats.put(s, me.uid);
						}
					}
				}
				if (seat == 0) {
					return BackendServer.fail(503, "麦上已满，请稍后再试");
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("seat", seat);
				return m;
			}
		});

		// hall/redpacket?uid=&gid=: a red packet of REDPACKET_DIAMOND diamonds to the room
		server.route("hall/redpacket", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				if (ChatRooms.roomOf(store, req.getInt("gid", 0)) == null) {
					return BackendServer.fail(404, "房间不存在");
				}
				int id;
				synchronized (store) {
					if (me.num("diamond") < REDPACKET_DIAMOND) {
						return BackendServer.fail(504, "钻石不足，发红包需要" + REDPACKET_DIAMOND + "个钻石");
					}
					me.info.put("diamond", me.num("diamond") - REDPACKET_DIAMOND);
					id = store.nextId();
					store.table("redpackets").add(Shop.row("id", id, "uid", me.uid, "gid", req.getInt("gid", 0),
							"shares", split(REDPACKET_DIAMOND, REDPACKET_SHARES), "taken", new ArrayList<Integer>(),
							"time", Square.now()));
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("title", "红包");
				data.put("msg", me.str("nickname") + "发了一个红包，快来抢！");
				data.put("url", "http://api.app.example/hall/redpacket/open?id=" + id);
				data.put("pic", me.str("face"));
				Map<String, Object> m = ChatRooms.media(store, req, "redbag", data);
				m.put("diamond", me.num("diamond"));
				return m;
			}
		});

		// the page a red packet opens (with &uid= of the grabber): takes one share
		server.route("hall/redpacket/open", new BackendServer.Endpoint() {
			@Override
			@SuppressWarnings("unchecked")
			public Object handle(Req req) {
				Store.User u = req.user != null ? req.user : store.users.get(req.getInt("uid", 0));
				if (u == null) {
					return page("请先登录");
				}
				synchronized (store) {
					for (Map<String, Object> p : store.table("redpackets")) {
						if (ChatRooms.num(p.get("id")) != req.getInt("id", 0)) {
							continue;
						}
						List<Integer> taken = (List<Integer>) p.get("taken");
						List<Integer> shares = (List<Integer>) p.get("shares");
						if (taken.contains(u.uid)) {
							return page("你已经抢过这个红包了");
						}
						if (taken.size() >= shares.size()) {
							return page("手慢了，红包已被抢完");
						}
						int got = shares.get(taken.size());
						taken.add(u.uid);
						u.info.put("diamond", u.num("diamond") + got);
						return page("恭喜你抢到" + got + "个钻石");
					}
				}
				return page("红包不存在");
			}
		});
	}

	/* ---------------- helpers ---------------- */

	/** the built-in questions, once per store */
	private static void seedQuestionBank(Store store) {
		synchronized (store) {
			List<Map<String, Object>> bank = store.table("wenda");
			for (Map<String, Object> q : bank) {
				if (ChatRooms.num(q.get("uid")) == 0) {
					return;
				}
			}
			for (String[] q : QUESTION_BANK) {
				List<String> answers = new ArrayList<String>();
				for (int i = 1; i < q.length; i++) {
					answers.add(q[i]);
				}
				bank.add(Shop.row("id", store.nextId(), "uid", 0, "question", q[0], "answers", answers));
			}
		}
	}

	/** a user as the app's UserSpaceEntity reads it, seen by me (the distance) */
	static Map<String, Object> userCard(Store.User me, Store.User u) {
		Map<String, Object> card = Shop.row("uid", String.valueOf(u.uid), "nickname", u.str("nickname"), "face",
				u.str("face"), "sex", String.valueOf(u.num("sex")), "age", u.num("age"), "height", u.str("height"),
				"sign", u.str("sign"), "vip", u.vip(), "credit", u.num("credit"));
		String distance = me == u ? null : ChatRooms.distance(me, u.get("latitude"), u.get("longitude"));
		card.put("distance", distance == null ? "" : distance);
		return card;
	}

	/** how complete a profile is, in percent (the face, the age and the profile fields) */
	static int percent(Store.User u) {
		int filled = 0, all = Accounts.PROFILE_KEYS.length + 2;
		for (String key : Accounts.PROFILE_KEYS) {
			if (u.str(key).trim().length() > 0 && !"0".equals(u.str(key).trim())) {
				filled++;
			}
		}
		if (u.str("face").length() > 0) {
			filled++;
		}
		if (u.num("age") > 0) {
			filled++;
		}
		return filled * 100 / all;
	}

	/** the gifts a user was given, by people (gift/send) and in chat rooms, newest first */
	static List<Map<String, Object>> receivedGifts(Store store, int uid) {
		List<Map<String, Object>> got = new ArrayList<Map<String, Object>>(Shop.rows(store.table("user_gifts"), "recv", uid));
		synchronized (store) {
			for (Map<String, Object> g : store.table("chatroom_gifts")) {
				if (ChatRooms.num(g.get("recv")) == uid) {
					got.add(g);
				}
			}
		}
		Collections.sort(got, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return ChatRooms.num(b.get("time")) - ChatRooms.num(a.get("time"));
			}
		});
		return got;
	}

	/** a user's chosen questions with their answers, as ChooseSpouseEntity */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> chosenQuestions(Store store, Store.User u) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		Object chosen = u.info.get("wenda_qa");
		if (chosen instanceof List) {
			for (Map<String, Object> c : (List<Map<String, Object>>) chosen) {
				Map<String, Object> q = questionById(store, ChatRooms.num(c.get("id")));
				if (q != null) {
					out.add(question(q, ChatRooms.num(c.get("correct"))));
				}
			}
		}
		return out;
	}

	static Map<String, Object> questionById(Store store, int id) {
		synchronized (store) {
			for (Map<String, Object> q : store.table("wenda")) {
				if (ChatRooms.num(q.get("id")) == id) {
					return q;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<String> answers(Map<String, Object> q) {
		Object a = q.get("answers");
		return a instanceof List ? (List<String>) a : new ArrayList<String>();
	}

	/** a question as ChooseSpouseEntity: id, question, answers, correct, memo */
	static Map<String, Object> question(Map<String, Object> q, int correct) {
		return Shop.row("id", ChatRooms.num(q.get("id")), "question", q.get("question"), "answers",
				new ArrayList<String>(answers(q)), "correct", correct, "memo", "");
	}

	@SuppressWarnings("unchecked")
	static boolean isHidden(Map<String, Object> msg, int uid) {
		Object h = msg.get("hidden");
		return h instanceof List && ((List<Integer>) h).contains(uid);
	}

	@SuppressWarnings("unchecked")
	static void hide(Map<String, Object> msg, int uid) {
		List<Integer> h = (List<Integer>) msg.get("hidden");
		if (h == null) {
			h = new ArrayList<Integer>();
			msg.put("hidden", h);
		}
		if (!h.contains(uid)) {
			h.add(uid);
		}
	}

	/** a room's seats on the mic: seat (1-8) -> uid */
	@SuppressWarnings("unchecked")
	static Map<Integer, Integer> seats(Map<String, Object> room) {
		Map<Integer, Integer> s = (Map<Integer, Integer>) room.get("seats");
		if (s == null) {
			s = new LinkedHashMap<Integer, Integer>();
			room.put("seats", s);
		}
		return s;
	}

	/** an uploaded file of the session user, answered with its address */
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

	/** total split into n random shares of at least 1 */
	static List<Integer> split(int total, int n) {
		List<Integer> shares = new ArrayList<Integer>();
		Random r = new Random();
		int left = total;
		for (int i = n; i > 1; i--) {
			int most = left - (i - 1);
			int s = 1 + r.nextInt(Math.max(1, Math.min(most, 2 * left / i)));
			shares.add(s);
			left -= s;
		}
		shares.add(left);
		return shares;
	}

	private static String page(String text) {
		return "<html><body><h3>" + text + "</h3></body></html>";
	}
}
