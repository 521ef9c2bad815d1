/*
 * Stand-in for the app's backend (see BackendServer): gifts to a user and the gifts received, the
 * wallet and VIP offers (payment orders stay unpaid: nothing here ever marks one paid), the shop's
 * balances, the coin exchanges and their log, the daily tasks, the credit tasks and the invitations.
 *
 * A user's balances are info "coins" and "diamond"; VIP is info "vip" (1) until info "vip_end".
 * Records: store.table("user_gifts") {id, uid (giver), recv, gift_id, diamond, charm, time} (the
 * gifts given in rooms, ChatRooms' "chatroom_gifts", count as received too); "exchange_logs"
 * {uid, type (0 diamonds, 1 phone credit, 2 Q coins), add_time, memo, status (1 handled)};
 * "task_logs" {uid, type, day, status (20 shared, 100 reward taken)}; "orders" {id, uid, kind, num,
 * total_fee, body, status "unpaid", time}. Invitations are Accounts' "invites" {uid, inviter, time}
 * with the inviter's info "invite_nums" (invites not yet exchanged for VIP).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Shop {

	static final int PAGE = 20;
	/** days of VIP one exchanged invitation gives */
	static final int INVITE_VIP_DAYS = 7;

	/** what coins buy, by type (0 diamonds, 1 phone credit in yuan, 2 Q coins): {num, coins} */
	static final int[][][] CONVERT = { { { 10, 1000 }, { 50, 5000 }, { 100, 10000 } },
			{ { 10, 12000 }, { 30, 35000 }, { 50, 58000 } }, { { 10, 12000 }, { 30, 35000 }, { 50, 58000 } } };
	static final String[] CONVERT_NAMES = { "钻石", "元话费", "Q币" };

	/** the diamond packages of the wallet: {money (yuan), diamond, memo} */
	static final Object[][] WALLET = { { 6, 60, "" }, { 30, 320, "多送20钻石" }, { 98, 1080, "多送100钻石" }, { 198, 2280, "多送300钻石" } };
	/** the VIP offers: {month, memo, money (yuan)} */
	static final Object[][] VIP_OFFERS = { { 1, "", 30 }, { 3, "立省10元", 80 }, { 6, "立省30元", 150 }, { 12, "立省100元", 260 } };
	/** the VIP privileges: {title, memo} */
	static final String[][] VIP_RIGHTS = { { "尊贵标识", "昵称旁显示VIP标识，列表中更醒目" }, { "无限畅聊", "不限次数和任何人聊天" },
			{ "每日福利", "每天在任务中领取VIP专属钻石" }, { "优先推荐", "在附近和搜索结果中优先展示" } };

	/** the daily tasks: {type, title, memo, diamonds} */
	static final Object[][] TASKS = { { "sign", "每日签到", "每天签到一次", 2 },
			{ "wxcircle", "分享到微信朋友圈", "把应用分享到微信朋友圈", 5 }, { "qqzone", "分享到QQ空间", "把应用分享到QQ空间", 5 },
			{ "look", "查看异性", "今天看一位异性的主页", 1 }, { "speak", "包房发言", "今天在包房里发言一次", 2 },
			{ "flower", "送花", "今天给包房主人送一朵花", 2 }, { "ondate", "约会", "今天发布或报名一个约会", 3 },
			{ "vip", "VIP福利", "VIP会员每天可领取", 10 }, { "diamond", "购买钻石", "今天购买任意数量的钻石", 20 } };

	/** the credit tasks: {type, title, credit} */
	static final Object[][] CREDIT_TASKS = { { "phone", "绑定手机", 20 }, { "email", "绑定邮箱", 20 }, { "profile", "完善资料", 20 },
			{ "vip", "开通VIP", 30 }, { "video", "视频认证", 30 }, { "wifeface", "测试夫妻相", 10 }, { "share", "分享星照", 10 },
			{ "web", "阅读诚信说明", 10 } };

	public static void register(final BackendServer server) {
		final Store store = server.store;

		/* ---------------- gifts ---------------- */

		// a gift to a user: costs the sender its diamonds (returns coins), gives the receiver charm
		server.route("gift/send", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Store.User recv = store.users.get(req.getInt("recv", 0));
				if (recv == null) {
					return BackendServer.fail(404, "接收礼物的用户不存在");
				}
				Map<String, Object> gift = ChatRooms.gift(store, req.getInt("gift_id", 0));
				if (gift == null) {
					return BackendServer.fail(404, "礼物不存在");
				}
				int price = ChatRooms.num(gift.get("diamond"));
				int upgrade;
				synchronized (me) {
					if (me.num("diamond") < price) {
						return BackendServer.fail(504, "钻石不足");
					}
					me.info.put("diamond", me.num("diamond") - price);
					me.info.put("coins", me.num("coins") + ChatRooms.num(gift.get("coins")));
					int grade = me.num("grade");
					me.info.put("consume", me.num("consume") + price);
					me.info.put("grade", Math.max(grade, me.num("consume") / ChatRooms.LEVEL_POINTS));
					upgrade = me.num("grade") > grade ? me.num("grade") : 0;
				}
				int upcharm = ChatRooms.addCharm(recv, ChatRooms.num(gift.get("charm")));
				add(store.table("user_gifts"), row("id", store.nextId(), "uid", me.uid, "recv", recv.uid, "gift_id", gift.get("id"),
						"diamond", price, "charm", gift.get("charm"), "time", Square.now()));
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "赠送成功");
				m.put("upgrade", upgrade);
				m.put("upcharm", upcharm);
				m.put("diamond", me.num("diamond"));
				return m;
			}
		});

		// the gifts a user received (here and in rooms), newest first, with their givers
		server.route("gift/lists", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int uid = req.getInt("uid", me.uid);
				List<Map<String, Object>> got = new ArrayList<Map<String, Object>>();
				got.addAll(rows(store.table("user_gifts"), "recv", uid));
				synchronized (store) {
					for (Map<String, Object> g : store.table("chatroom_gifts")) {
						if (ChatRooms.num(g.get("recv")) == uid) {
							got.add(g);
						}
					}
				}
				newestFirst(got);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> g : ChatRooms.page(got, req.getInt("page", 1), PAGE)) {
					Store.User giver = store.users.get(ChatRooms.num(g.get("uid")));
					Map<String, Object> gift = ChatRooms.gift(store, ChatRooms.num(g.get("gift_id")));
					if (giver == null || gift == null) {
						continue;
					}
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("uid", String.valueOf(giver.uid));
					m.put("nickname", giver.str("nickname"));
					m.put("face", giver.str("face"));
					m.put("sex", giver.num("sex"));
					m.put("age", giver.num("age"));
					String distance = ChatRooms.distance(me, giver.get("latitude"), giver.get("longitude"));
					m.put("distance", distance == null ? "" : distance);
					m.put("time", time(ChatRooms.num(g.get("time"))));
					m.put("name", gift.get("name"));
					m.put("pic", gift.get("pic"));
					m.put("diamond", g.get("diamond"));
					m.put("charm", g.get("charm"));
					list.add(m);
				}
				Map<String, Object> m = BackendServer.list("list", list);
				if (list.isEmpty()) {
					m.put("msg", got.isEmpty() ? "还没有收到礼物" : "没有更多了");
				}
				return m;
			}
		});

		/* ---------------- wallet, VIP, payment ---------------- */

		server.route("pay/wallet", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Object[] w : WALLET) {
					list.add(row("money", w[0], "diamond", w[1], "memo", w[2]));
				}
				Map<String, Object> m = BackendServer.list("list", list);
				m.put("diamond", req.user.num("diamond"));
				return m;
			}
		});

		// the VIP privileges and the offers to buy it
		server.route("pay", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> vips = new ArrayList<Map<String, Object>>();
				for (String[] r : VIP_RIGHTS) {
					vips.add(row("img", "", "title", r[0], "memo", r[1]));
				}
				List<Map<String, Object>> coins = new ArrayList<Map<String, Object>>();
				for (Object[] o : VIP_OFFERS) {
					coins.add(row("month", o[0], "memo", o[1], "money", o[2]));
				}
				Map<String, Object> m = BackendServer.list("vips", vips);
				m.put("coins", coins);
				return m;
			}
		});

		// a WeChat order: kept unpaid (no payment service ever confirms it here)
		BackendServer.Endpoint order = new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				int num = req.getInt("num", 0);
				int fee = req.getInt("total_fee", 0);
				if (num <= 0 || fee <= 0) {
					return BackendServer.fail(400, "订单信息不完整");
				}
				String id = String.valueOf(store.nextId());
				add(store.table("orders"), row("id", id, "uid", req.user.uid, "kind", req.path.contains("vip") ? "vip" : "diamond",
						"num", num, "total_fee", fee, "body", req.get("body", ""), "status", "unpaid", "time", Square.now()));
				Map<String, Object> m = BackendServer.ok();
				m.put("appid", "");
				m.put("partnerid", "");
				m.put("prepayid", id);
				m.put("noncestr", Long.toHexString(System.nanoTime()));
				m.put("timestamp", String.valueOf(Square.now()));
				m.put("packagevalue", "Sign=WXPay");
				m.put("sign", "");
				return m;
			}
		};
		server.route("pay/wxviporder", order);
		server.route("pay/wxdiamondorder", order);

		server.route("other/payhelp", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return page("支付帮助", "<p>选择购买的项目后，可以用支付宝或微信支付。</p>"
						+ "<p>支付完成后钻石或VIP会自动到账；如果没有到账，请在设置中反馈，并写明订单时间和金额。</p>");
			}
		});

		server.route("other/agreement", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return page("会员协议", "<p>1. VIP会员自支付成功起生效，按所购月数计算有效期。</p>"
						+ "<p>2. 会员特权仅限本帐号使用，不得转让。</p><p>3. 违反社区规范的帐号，会员资格将被取消。</p>");
			}
		});

		/* ---------------- shop and exchanges ---------------- */

		server.route("shop", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("diamond", req.user.num("diamond"));
				m.put("coins", req.user.num("coins"));
				return m;
			}
		});

		// the page of goods for coins (shown in a web view)
		server.route("shop/goods", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user != null ? req.user : store.users.get(req.getInt("uid", 0));
				StringBuilder sb = new StringBuilder();
				if (u != null) {
					sb.append("<p>我的金币: ").append(u.num("coins")).append("</p>");
				}
				sb.append("<ul>");
				for (int type = 0; type < CONVERT.length; type++) {
					for (int[] c : CONVERT[type]) {
						sb.append("<li>").append(c[0]).append(CONVERT_NAMES[type]).append(" — ").append(c[1]).append(" 金币</li>");
					}
				}
				sb.append("</ul><p>在“我的商城”中选择要兑换的项目。</p>");
				return page("兑换实物", sb.toString());
			}
		});

		server.route("shop/convert", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				int type = req.getInt("type", 0);
				if (type < 0 || type >= CONVERT.length) {
					return BackendServer.fail(400, "没有这种兑换");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int[] c : CONVERT[type]) {
					list.add(row("num", c[0], "coins", c[1]));
				}
				return BackendServer.list("list", list);
			}
		});

		server.route("shop/diamond", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return exchange(store, req, 0);
			}
		});

		server.route("shop/telephone", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return exchange(store, req, 1);
			}
		});

		server.route("shop/qcoins", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return exchange(store, req, 2);
			}
		});

		server.route("shop/logs", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> logs = rows(store.table("exchange_logs"), "uid", req.user.uid);
				Collections.reverse(logs);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> l : ChatRooms.page(logs, req.getInt("page", 1), PAGE)) {
					list.add(row("type", l.get("type"), "add_time", l.get("add_time"), "memo", l.get("memo"), "status", l.get("status")));
				}
				return BackendServer.list("list", list);
			}
		});

		/* ---------------- daily tasks ---------------- */

		server.route("task", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
				for (Object[] t : TASKS) {
					Map<String, Object> m = row("type", t[0], "title", t[1], "memo", t[2], "status", taskStatus(store, me, (String) t[0]),
							"diamond", t[3]);
					if ("wxcircle".equals(t[0]) || "qqzone".equals(t[0])) {
						m.put("data", row("url", "http://app.example/down", "title", "同城交友", "text", "我在这里认识了很多同城的朋友，快来一起玩吧！",
								"img", me.str("face")));
					}
					tasks.add(m);
				}
				Map<String, Object> m = BackendServer.list("tasks", tasks);
				m.put("coins", me.num("coins"));
				m.put("diamond", me.num("diamond"));
				return m;
			}
		});

		// a finished share of a share task: its reward can be taken
		server.route("task/shareok", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String type = req.get("type", "");
				if (!type.equals("wxcircle") && !type.equals("qqzone")) {
					return BackendServer.fail(400, "没有这个分享任务");
				}
				List<Map<String, Object>> logs = store.table("task_logs");
				synchronized (logs) {
					if (taskLog(logs, me.uid, type) == null) {
						logs.add(row("uid", me.uid, "type", type, "day", day(Square.now()), "status", 20));
					}
				}
				return BackendServer.ok();
			}
		});

		// the reward of a finished task (once a day each)
		server.route("task/receive", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String type = req.get("type", "");
				Object[] task = null;
				for (Object[] t : TASKS) {
					if (t[0].equals(type)) {
						task = t;
					}
				}
				if (task == null) {
					return BackendServer.fail(400, "没有这个任务");
				}
				List<Map<String, Object>> logs = store.table("task_logs");
				int reward = (Integer) task[3];
				synchronized (logs) {
					int status = taskStatus(store, me, type);
					if (status == 100) {
						return BackendServer.fail(506, "今天已经领取过了");
					}
					if (status != 20) {
						return BackendServer.fail(507, "任务还没有完成");
					}
					Map<String, Object> log = taskLog(logs, me.uid, type);
					if (log == null) {
						logs.add(row("uid", me.uid, "type", type, "day", day(Square.now()), "status", 100));
					} else {
						log.put("status", 100);
					}
					synchronized (me) {
						me.info.put("diamond", me.num("diamond") + reward);
					}
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "领取成功，获得" + reward + "钻石");
				m.put("diamond", me.num("diamond"));
				return m;
			}
		});

		/* ---------------- credit ---------------- */

		server.route("profile/credit", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
				int credit = 0;
				for (Object[] t : CREDIT_TASKS) {
					int done = creditDone(store, me, (String) t[0]) ? 1 : 0;
					credit += done * (Integer) t[2];
					tasks.add(row("type", t[0], "title", t[1], "url", "web".equals(t[0]) ? "http://app.example/other/credit" : "",
							"credit", t[2], "status", done));
				}
				me.info.put("credit", credit);
				Map<String, Object> m = BackendServer.list("tasks", tasks);
				m.put("credit", credit);
				return m;
			}
		});

		// the credit help page; reading it (logged in) completes the "web" credit task
		server.route("other/credit", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user != null) {
					req.user.info.put("credit_read", 1);
				}
				StringBuilder sb = new StringBuilder("<p>诚信度表示帐号的可信程度，完成下面的任务即可提升：</p><ul>");
				for (Object[] t : CREDIT_TASKS) {
					sb.append("<li>").append(t[1]).append(" +").append(t[2]).append("</li>");
				}
				sb.append("</ul><p>诚信度每满100显示一颗星。</p>");
				return page("诚信度说明", sb.toString());
			}
		});

		/* ---------------- invitations ---------------- */

		server.route("invite", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("invite_code", me.str("invite_code").length() > 0 ? me.str("invite_code") : String.valueOf(me.uid));
				m.put("invite_total", String.valueOf(invited(store, me.uid).size()));
				m.put("invite_nums", me.num("invite_nums"));
				return m;
			}
		});

		server.route("invite/users", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> inv : ChatRooms.page(invited(store, me.uid), req.getInt("page", 1), PAGE)) {
					Store.User u = store.users.get(ChatRooms.num(inv.get("uid")));
					if (u != null) {
						Map<String, Object> item = Square.userItem(me, u);
						item.put("time", Square.ago(ChatRooms.num(inv.get("time"))));
						list.add(item);
					}
				}
				return BackendServer.list("list", list);
			}
		});

		// the invitations not yet exchanged become VIP days
		server.route("invite/exchange", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int days;
				synchronized (me) {
					int nums = me.num("invite_nums");
					if (nums <= 0) {
						return BackendServer.fail(508, "还没有可以兑换的邀请，快去邀请好友吧");
					}
					days = nums * INVITE_VIP_DAYS;
					me.info.put("invite_nums", 0);
					addVip(me, days);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "兑换成功，获得" + days + "天VIP");
				m.put("vip", me.vip());
				return m;
			}
		});
	}

	/** coins for diamonds (at once) or for phone credit / Q coins (handled later, needs the phone / email verified) */
	static Map<String, Object> exchange(Store store, Req req, int type) {
		Store.User me = req.user;
		if (me == null) {
			return BackendServer.needLogin();
		}
		int num = req.getInt("num", 0);
		int[] offer = null;
		for (int[] c : CONVERT[type]) {
			if (c[0] == num) {
				offer = c;
			}
		}
		if (offer == null) {
			return BackendServer.fail(400, "没有这个兑换项目");
		}
		String to = "";
		if (type == 1) {
			if (!"1".equals(Settings.phoneAuth(me))) {
				return BackendServer.fail(509, "暂未验证您手机号,请先验证");
			}
			to = "，充值到手机" + me.account;
		} else if (type == 2) {
			if (!"1".equals(me.str("email_auth"))) {
				return BackendServer.fail(509, "暂未验证您QQ号,请先验证");
			}
			to = "，充值到QQ" + me.str("email").replaceAll("@.*", "");
		}
		synchronized (me) {
			if (me.num("coins") < offer[1]) {
				return BackendServer.fail(505, "金币不足");
			}
			me.info.put("coins", me.num("coins") - offer[1]);
			if (type == 0) {
				me.info.put("diamond", me.num("diamond") + num);
			}
		}
		String memo = offer[1] + "金币兑换" + num + CONVERT_NAMES[type] + to;
		add(store.table("exchange_logs"), row("uid", me.uid, "type", type, "add_time", time(Square.now()), "memo", memo, "status", type == 0 ? 1 : 0));
		Map<String, Object> m = BackendServer.ok();
		m.put("msg", type == 0 ? "兑换成功" : "兑换申请已提交，我们会尽快处理");
		m.put("coins", me.num("coins"));
		m.put("diamond", me.num("diamond"));
		return m;
	}

	/** a daily task's state for the user today: 0 to do, 20 reward waiting, 100 reward taken */
	static int taskStatus(Store store, Store.User me, String type) {
		List<Map<String, Object>> logs = store.table("task_logs");
		Map<String, Object> log;
		synchronized (logs) {
			log = taskLog(logs, me.uid, type);
		}
		if (log != null) {
			return ChatRooms.num(log.get("status"));
		}
		return taskDone(store, me, type) ? 20 : 0;
	}

	/** whether the user did today what the task asks (shares are logged by task/shareok) */
	static boolean taskDone(Store store, Store.User me, String type) {
		String today = day(Square.now());
		if (type.equals("sign")) {
			return true;
		}
		if (type.equals("vip")) {
			return me.vip() > 0;
		}
		if (type.equals("look")) {
			List<Map<String, Object>> visits = store.table("visits");
			synchronized (visits) {
				for (Map<String, Object> v : visits) {
					Store.User host = store.users.get(ChatRooms.num(v.get("host")));
					if (ChatRooms.num(v.get("visitor")) == me.uid && today.equals(day(ChatRooms.num(v.get("time")))) && host != null
							&& host.num("sex") != me.num("sex")) {
						return true;
					}
				}
			}
			return false;
		}
		synchronized (store) {
			if (type.equals("speak")) {
				for (Map<String, Object> msg : store.table("chatroom_msg")) {
					if (ChatRooms.num(msg.get("uid")) == me.uid && "txt".equals(String.valueOf(msg.get("msg_type")))
							&& today.equals(day(ChatRooms.num(msg.get("time"))))) {
						return true;
					}
				}
			} else if (type.equals("flower")) {
				for (Map<String, Object> f : store.table("chatroom_flowers")) {
					if (ChatRooms.num(f.get("uid")) == me.uid && today.equals(day(ChatRooms.num(f.get("time"))))) {
						return true;
					}
				}
			} else if (type.equals("ondate")) {
				for (Map<String, Object> d : store.table("dates")) {
					if (ChatRooms.num(d.get("uid")) == me.uid && today.equals(day(ChatRooms.num(d.get("add_time"))))) {
						return true;
					}
					if (d.get("apply") instanceof List) {
						for (Object a : (List<?>) d.get("apply")) {
							Map<?, ?> ap = (Map<?, ?>) a;
							if (ChatRooms.num(ap.get("uid")) == me.uid && today.equals(day(ChatRooms.num(ap.get("time"))))) {
								return true;
							}
						}
					}
				}
			}
		}
		// "diamond": a purchase never completes here; the shares wait for task/shareok
		return false;
	}

	/** today's log of the user's task; the caller holds the lock of logs */
	static Map<String, Object> taskLog(List<Map<String, Object>> logs, int uid, String type) {
		String today = day(Square.now());
		for (Map<String, Object> l : logs) {
			if (ChatRooms.num(l.get("uid")) == uid && type.equals(l.get("type")) && today.equals(l.get("day"))) {
				return l;
			}
		}
		return null;
	}

	/** whether the user has done what a credit task asks */
	static boolean creditDone(Store store, Store.User me, String type) {
		if (type.equals("phone")) {
			return "1".equals(Settings.phoneAuth(me));
		}
		if (type.equals("email")) {
			return "1".equals(me.str("email_auth"));
		}
		if (type.equals("profile")) {
			for (String key : Accounts.PROFILE_KEYS) {
				if (me.str(key).trim().length() == 0) {
					return false;
				}
			}
			return me.str("face").length() > 0;
		}
		if (type.equals("vip")) {
			return me.vip() > 0;
		}
		if (type.equals("video")) {
			return me.num("video") == 1;
		}
		if (type.equals("wifeface")) {
			return me.str("couple_face").length() > 0;
		}
		if (type.equals("share")) {
			return !rows(store.table("shares"), "uid", me.uid).isEmpty();
		}
		return me.num("credit_read") == 1;
	}

	/** the invitations of an inviter, newest first */
	static List<Map<String, Object>> invited(Store store, int inviter) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (store) {
			for (Map<String, Object> inv : store.table("invites")) {
				if (ChatRooms.num(inv.get("inviter")) == inviter) {
					out.add(inv);
				}
			}
		}
		newestFirst(out);
		return out;
	}

	/** VIP for some more days (from its end, or from now when it has ended) */
	static void addVip(Store.User u, int days) {
		long end = Math.max(Square.now(), (long) u.num("vip_end"));
		u.info.put("vip_end", end + days * 86400L);
		u.info.put("vip", 1);
	}

	/* ---------------- small helpers (also for Friends and Settings) ---------------- */

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static void add(List<Map<String, Object>> table, Map<String, Object> row) {
		synchronized (table) {
			table.add(row);
		}
	}

	/** a copy of the rows whose key holds the uid, in table order */
	static List<Map<String, Object>> rows(List<Map<String, Object>> table, String key, int uid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (table) {
			for (Map<String, Object> r : table) {
				if (ChatRooms.num(r.get(key)) == uid) {
					out.add(r);
				}
			}
		}
		return out;
	}

	/** sorts rows by their "time" (seconds), latest first (the later added first on a tie) */
	static void newestFirst(List<Map<String, Object>> rows) {
		Collections.reverse(rows);
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return ChatRooms.num(b.get("time")) - ChatRooms.num(a.get("time"));
			}
		});
	}

	static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	static String time(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	/** a small HTML page for the app's web view */
	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body
				+ "</body></html>";
	}
}
