/*
 * Stand-in for the app's backend (see BackendServer): the voice hall and its chat rooms.
 *
 * A room is a record of store.table("rooms"); its gid is the owner's uid:
 *   {"uid": owner uid, "name", "pic" (background, "" = the owner's face), "manager", "status",
 *    "add_time", "start_time", "share_total", "online": [uids], "entered": {uid: ms},
 *    "seats": {seat: uid} (the seats on the mic given by chat/choose and Social's chat/rob)}
 * chat/room adds the session user to "online" (and takes it out of the other rooms); the chat
 * socket's room members (ChatSocketServer: "enter" / "out") keep it in step.
 * Room messages are the maps of store.table("chatroom_msg") (the socket keeps the group messages
 * there); the uploads here add theirs in the same shape and push them to the room's members:
 *   {"type":"group","msg_type":"pic|video|voice","gid","uid","nickname","face","id","time",
 *    "data":{"small","big"} | {"url","thumb"} | {"url","play_time"}}
 * Gifts: the catalog is store.table("gifts") (GiftEntity keys), what was given in a room is kept
 * in store.table("chatroom_gifts") {gid, uid, recv, gift_id, diamond, charm, time} (the fans lists). A user's levels are info "grade" (from the
 * diamonds spent, info "consume") and "charm" (from the charm received, info "charm_value").
 */
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ChatRooms {

	static final int HALL_PAGE = 10;
	static final int USER_PAGE = 20;
	static final int MEDIA_PAGE = 20;
	static final int CHAT_SIZE = 50;
	static final int GIFT_VERSION = 1;
	/** points per level of grade (diamonds spent) and of charm (charm received) */
	static final int LEVEL_POINTS = 100;
	/** how long a user who entered by chat/room counts as in the room before its socket "enter" (ms) */
	static final long ENTER_GRACE = 10000;
	static final int SEATS = 8;

	public static void register(final BackendServer server) {
		final Store store = server.store;

		// the rooms of the voice hall, live ones first; my_room = 1 when the user has a room
		server.route("chat", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				final Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();
				synchronized (store) {
					rooms.addAll(store.table("rooms"));
				}
				final Map<Object, Integer> counts = new LinkedHashMap<Object, Integer>();
				for (Map<String, Object> r : rooms) {
					counts.put(r.get("uid"), online(store, r).size());
				}
				Collections.sort(rooms, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						int live = isLive(store, b) - isLive(store, a);
						if (live != 0) {
							return live;
						}
						int n = counts.get(b.get("uid")) - counts.get(a.get("uid"));
						return n != 0 ? n : Long.compare(num(b.get("add_time")), num(a.get("add_time")));
					}
				});
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> r : page(rooms, req.getInt("page", 1), HALL_PAGE)) {
					Store.User owner = store.users.get(num(r.get("uid")));
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("uid", String.valueOf(r.get("uid")));
					m.put("name", r.get("name"));
					m.put("pic", roomPic(r, owner));
					String d = distance(me, owner == null ? null : owner.get("latitude"), owner == null ? null : owner.get("longitude"));
					if (d != null) {
						m.put("distance", d);
					}
					m.put("is_live", isLive(store, r));
					m.put("charm", owner == null ? 0 : owner.num("charm"));
					m.put("grade", owner == null ? 0 : owner.num("grade"));
					list.add(m);
				}
				Map<String, Object> m = BackendServer.list("list", list);
				m.put("my_room", roomOf(store, me.uid) == null ? 0 : 1);
				if (list.isEmpty()) {
					m.put("msg", rooms.isEmpty() ? "小伙伴~你快来开个房间吧" : "没有更多房间了");
				}
				return m;
			}
		});

		// opens the session user's room (named), or reopens it under the new name
		server.route("chat/create", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String name = req.get("name", "").trim();
				if (name.length() == 0) {
					return BackendServer.fail(310, "请输入房间主题");
				}
				long now = System.currentTimeMillis() / 1000;
				Map<String, Object> room = roomOf(store, me.uid);
				Map<String, Object> m = BackendServer.ok();
				synchronized (store) {
					if (room == null) {
						room = new LinkedHashMap<String, Object>();
						room.put("uid", me.uid);
						room.put("pic", "");
						room.put("manager", "");
						room.put("status", 1);
						room.put("add_time", now);
						room.put("start_time", now);
						room.put("share_total", 0);
						room.put("online", new ArrayList<Integer>());
						store.table("rooms").add(room);
						m.put("msg", "房间创建成功");
					} else {
						m.put("msg", "房间已开启");
					}
					room.put("name", name);
				}
				m.put("gid", me.uid);
				return m;
			}
		});

		// enters a room: its info, owner, recent media and chat; the user joins its online list
		server.route("chat/room", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int gid = req.getInt("gid", 0);
				Map<String, Object> room = roomOf(store, gid);
				if (room == null) {
					return BackendServer.fail(404, "房间不存在");
				}
				synchronized (store) {
					for (Map<String, Object> r : store.table("rooms")) {
						ids(r, "online").remove(Integer.valueOf(me.uid));
					}
					ids(room, "online").add(me.uid);
					entered(room).put(me.uid, System.currentTimeMillis());
					if (gid == me.uid) {
						room.put("start_time", System.currentTimeMillis() / 1000);
					}
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("info", roomInfo(store, room));
				List<Map<String, Object>> media = messages(store, gid, true, Long.MAX_VALUE);
				m.put("list", new ArrayList<Map<String, Object>>(media.subList(Math.max(0, media.size() - MEDIA_PAGE), media.size())));
				List<Map<String, Object>> chat = messages(store, gid, false, Long.MAX_VALUE);
				m.put("chat", new ArrayList<Map<String, Object>>(chat.subList(Math.max(0, chat.size() - CHAT_SIZE), chat.size())));
				Store.User owner = store.users.get(gid);
				Map<String, Object> anchor = new LinkedHashMap<String, Object>();
				anchor.put("nickname", owner == null ? "" : owner.str("nickname"));
				anchor.put("face", owner == null ? "" : owner.str("face"));
				anchor.put("vip", owner == null ? 0 : owner.vip());
				anchor.put("grade", owner == null ? 0 : owner.num("grade"));
				anchor.put("charm", owner == null ? 0 : owner.num("charm"));
				m.put("anchor", anchor);
				return m;
			}
		});

		// earlier media of a room: the page before the given time (seconds)
		server.route("chat/roompage", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				long time;
				try {
					time = Long.parseLong(req.get("time", "").trim());
				} catch (NumberFormatException e) {
					time = Long.MAX_VALUE;
				}
				List<Map<String, Object>> media = messages(store, req.getInt("gid", 0), true, time);
				return BackendServer.list("list", new ArrayList<Map<String, Object>>(media.subList(Math.max(0, media.size() - MEDIA_PAGE), media.size())));
			}
		});

		// deletes a room message: its sender or the room's owner
		server.route("chat/del", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int gid = req.getInt("gid", 0);
				String id = req.get("id", "");
				synchronized (store) {
					for (Iterator<Map<String, Object>> it = store.table("chatroom_msg").iterator(); it.hasNext();) {
						Map<String, Object> msg = it.next();
						if (num(msg.get("gid")) == gid && id.equals(String.valueOf(msg.get("id")))) {
							if (num(msg.get("uid")) != me.uid && gid != me.uid) {
								return BackendServer.fail(403, "只能删除自己的消息");
							}
							it.remove();
							return BackendServer.ok();
						}
					}
				}
				return BackendServer.fail(404, "消息不存在");
			}
		});

		// the users in a room, by page
		server.route("chat/userlist", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> room = roomOf(store, req.getInt("gid", 0));
				if (room == null) {
					return BackendServer.fail(404, "房间不存在");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Integer uid : page(online(store, room), req.getInt("page", 1), USER_PAGE)) {
					Store.User u = store.users.get(uid);
					if (u != null) {
						Map<String, Object> m = new LinkedHashMap<String, Object>();
						m.put("uid", String.valueOf(u.uid));
						m.put("nickname", u.str("nickname"));
						m.put("face", u.str("face"));
						m.put("vip", u.vip());
						m.put("grade", u.num("grade"));
						m.put("charm", u.num("charm"));
						list.add(m);
					}
				}
				return BackendServer.list("list", list);
			}
		});

		// who gave the most diamonds in the room today and this month
		server.route("chat/fanlist", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				int gid = req.getInt("gid", 0);
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				long day = c.getTimeInMillis() / 1000;
				c.set(Calendar.DAY_OF_MONTH, 1);
				long month = c.getTimeInMillis() / 1000;
				Map<String, Object> m = BackendServer.ok();
				m.put("day", fans(store, gid, day));
				m.put("month", fans(store, gid, month));
				return m;
			}
		});

		// suggested themes: the names of the open rooms, then some common ones
		server.route("chat/hitup", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				LinkedHashSet<String> names = new LinkedHashSet<String>();
				synchronized (store) {
					for (Map<String, Object> r : store.table("rooms")) {
						if (req.user == null || num(r.get("uid")) != req.user.uid) {
							names.add(String.valueOf(r.get("name")));
						}
					}
				}
				String[] common = { "今晚谁陪我聊天", "同城交友，欢迎来坐坐", "唱歌给你听", "失眠的人进来聊聊", "找个人说说心里话", "周末约起来" };
				for (String s : common) {
					names.add(s);
				}
				return BackendServer.list("list", new ArrayList<String>(names));
			}
		});

		// renames the session user's room
		server.route("chat/modify", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				String name = req.get("name", "").trim();
				if (name.length() == 0) {
					return BackendServer.fail(310, "请输入房间主题");
				}
				Map<String, Object> room = roomOf(store, me.uid);
				if (room == null) {
					return BackendServer.fail(404, "您还没有房间");
				}
				room.put("name", name);
				return BackendServer.ok();
			}
		});

		// in a room (gid): a free seat for the session user (its own when it has one);
		// without a room: a room to go to, a live one when there is one
		server.route("chat/choose", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int gid = req.getInt("gid", 0);
				Map<String, Object> m = BackendServer.ok();
				Map<String, Object> room = roomOf(store, gid);
				if (room != null) {
					synchronized (store) {
						Map<Integer, Integer> held = seats(store, room);
						int seat = held.containsKey(me.uid) ? held.get(me.uid) : 0;
						for (int i = 1; i <= SEATS && seat == 0; i++) {
							if (!held.containsValue(i)) {
								seat = i;
							}
						}
						if (seat == 0) {
							return BackendServer.fail(506, "麦位已满，请稍后再试");
						}
						seatMap(room).values().remove(Integer.valueOf(me.uid));
						seatMap(room).put(seat, me.uid);
						m.put("gid", gid);
						m.put("seat", seat);
					}
					return m;
				}
				List<Integer> live = new ArrayList<Integer>();
				List<Integer> all = new ArrayList<Integer>();
				List<Map<String, Object>> rooms;
				synchronized (store) {
					rooms = new ArrayList<Map<String, Object>>(store.table("rooms"));
				}
				for (Map<String, Object> r : rooms) {
					all.add(num(r.get("uid")));
					if (isLive(store, r) == 1) {
						live.add(num(r.get("uid")));
					}
				}
				List<Integer> from = live.isEmpty() ? all : live;
				if (from.isEmpty()) {
					return BackendServer.fail(404, "暂时没有开启的房间");
				}
				m.put("gid", from.get(new Random().nextInt(from.size())));
				return m;
			}
		});

		// a gift in a room: costs the sender its diamonds (returns coins), gives the receiver charm
		server.route("chat/sendgift", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User me = req.user;
				if (me == null) {
					return BackendServer.needLogin();
				}
				int gid = req.getInt("gid", 0);
				Store.User recv = store.users.get(req.getInt("recv", gid));
				if (recv == null) {
					return BackendServer.fail(404, "接收礼物的用户不存在");
				}
				Map<String, Object> gift = gift(store, req.getInt("gift_id", 0));
				if (gift == null) {
					return BackendServer.fail(404, "礼物不存在");
				}
				int price = num(gift.get("diamond"));
				int upgrade;
				synchronized (me) {
					if (me.num("diamond") < price) {
						return BackendServer.fail(504, "钻石不足");
					}
					me.info.put("diamond", me.num("diamond") - price);
					me.info.put("coins", me.num("coins") + num(gift.get("coins")));
					int grade = me.num("grade");
					me.info.put("consume", me.num("consume") + price);
					me.info.put("grade", Math.max(grade, me.num("consume") / LEVEL_POINTS));
					upgrade = me.num("grade") > grade ? me.num("grade") : 0;
				}
				int upcharm = addCharm(recv, num(gift.get("charm")));
				Map<String, Object> rec = new LinkedHashMap<String, Object>();
				rec.put("gid", gid);
				rec.put("uid", me.uid);
				rec.put("recv", recv.uid);
				rec.put("gift_id", gift.get("id"));
				rec.put("diamond", price);
				rec.put("charm", gift.get("charm"));
				rec.put("time", System.currentTimeMillis() / 1000);
				synchronized (store) {
					store.table("chatroom_gifts").add(rec);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("upgrade", upgrade);
				m.put("upcharm", upcharm);
				m.put("diamond", me.num("diamond"));
				return m;
			}
		});

		// the gift catalog; nothing new when the app already has this version
		server.route("gift", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				List<Map<String, Object>> mall = new ArrayList<Map<String, Object>>();
				if (req.getInt("version", 0) != GIFT_VERSION) {
					synchronized (store) {
						mall.addAll(gifts(store));
					}
				}
				Map<String, Object> m = BackendServer.list("mall", mall);
				m.put("version", GIFT_VERSION);
				if (mall.isEmpty()) {
					m.put("msg", "礼物已是最新");
				}
				return m;
			}
		});

		// a shared room is counted
		server.route("chat/share", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> room = roomOf(store, req.getInt("gid", 0));
				if (room == null) {
					return BackendServer.fail(404, "房间不存在");
				}
				synchronized (store) {
					room.put("share_total", num(room.get("share_total")) + 1);
				}
				return BackendServer.ok();
			}
		});

		// media sent to a room: kept with the room's messages and pushed to the users in it
		server.route("chat/upimg", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				byte[] data = Accounts.firstFile(req);
				if (data == null || data.length == 0) {
					return BackendServer.fail(309, "没有收到图片");
				}
				String url = BackendServer.fileUrl(store.saveFile("jpg", data));
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("small", url);
				d.put("big", url);
				return media(store, req, "pic", d);
			}
		});

		server.route("chat/upvideo", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				byte[] video = null;
				byte[] thumb = null;
				for (Map.Entry<String, byte[]> f : req.files.entrySet()) {
					if (f.getKey().toLowerCase().contains("thumb") || f.getKey().toLowerCase().contains("img")) {
						thumb = f.getValue();
					} else if (video == null) {
						video = f.getValue();
					}
				}
				if (video == null || video.length == 0) {
					return BackendServer.fail(309, "没有收到视频");
				}
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("url", BackendServer.fileUrl(store.saveFile("mp4", video)));
				d.put("thumb", thumb == null ? "" : BackendServer.fileUrl(store.saveFile("jpg", thumb)));
				return media(store, req, "video", d);
			}
		});

		server.route("chat/upvoice", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				byte[] data = Accounts.firstFile(req);
				if (data == null || data.length == 0) {
					return BackendServer.fail(309, "没有收到语音");
				}
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("url", BackendServer.fileUrl(store.saveFile("spx", data)));
				d.put("play_time", req.getInt("time", req.getInt("length", 0)));
				return media(store, req, "voice", d);
			}
		});
	}

	/* ---------------- rooms ---------------- */

	static Map<String, Object> roomOf(Store store, int gid) {
		synchronized (store) {
			for (Map<String, Object> r : store.table("rooms")) {
				if (num(r.get("uid")) == gid) {
					return r;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<Integer> ids(Map<String, Object> room, String key) {
		List<Integer> l = (List<Integer>) room.get(key);
		if (l == null) {
			l = new ArrayList<Integer>();
			room.put(key, l);
		}
		return l;
	}

	/** when each user last entered the room through chat/room (milliseconds) */
	@SuppressWarnings("unchecked")
	static Map<Integer, Long> entered(Map<String, Object> room) {
		Map<Integer, Long> m = (Map<Integer, Long>) room.get("entered");
		if (m == null) {
			m = new LinkedHashMap<Integer, Long>();
			room.put("entered", m);
		}
		return m;
	}

	/** a room's seats on the mic as chat/choose (and Social's chat/rob) give them: seat (1-8) -> uid */
	@SuppressWarnings("unchecked")
	static Map<Integer, Integer> seatMap(Map<String, Object> room) {
		Map<Integer, Integer> m = (Map<Integer, Integer>) room.get("seats");
		if (m == null) {
			m = new LinkedHashMap<Integer, Integer>();
			room.put("seats", m);
		}
		return m;
	}

	/**
	 * the seats held in a room (uid -> seat 1..8) by users still in it: those given (seatMap),
	 * then as the room's "sitdown" / "rob" messages took them and "audit" / "kickout" freed them
	 */
	static Map<Integer, Integer> seats(Store store, Map<String, Object> room) {
		int gid = num(room.get("uid"));
		List<Integer> here = online(store, room);
		Map<Integer, Integer> held = new LinkedHashMap<Integer, Integer>();
		synchronized (store) {
			for (Map.Entry<Integer, Integer> e : seatMap(room).entrySet()) {
				held.put(e.getValue(), e.getKey());
			}
			for (Map<String, Object> msg : store.table("chatroom_msg")) {
				if (num(msg.get("gid")) != gid) {
					continue;
				}
				String type = String.valueOf(msg.get("msg_type"));
				int uid = num(msg.get("uid"));
				if (type.equals("sitdown") || type.equals("rob")) {
					held.values().remove(num(msg.get("seat")));
					held.put(uid, num(msg.get("seat")));
				} else if (type.equals("audit")) {
					held.remove(uid);
				} else if (type.equals("kickout")) {
					held.remove(num(msg.get("recv")));
				}
			}
		}
		held.keySet().retainAll(here);
		return held;
	}

	/**
	 * the users in a room: those who entered it (chat/room), kept in step with the chat socket:
	 * a user who is not among the socket's members of the room, or whose phone is no longer
	 * connected, has left it (unless it has just entered and its socket "enter" is still on the way)
	 */
	static List<Integer> online(Store store, Map<String, Object> room) {
		int gid = num(room.get("uid"));
		ChatSocketServer chat = ChatSocketServer.current();
		synchronized (store) {
			List<Integer> list = ids(room, "online");
			if (chat != null) {
				List<Integer> members = chat.roomMembers(gid);
				for (Iterator<Integer> it = list.iterator(); it.hasNext();) {
					Integer uid = it.next();
					Long since = entered(room).get(uid);
					boolean entering = since != null && System.currentTimeMillis() - since < ENTER_GRACE;
					if (!(chat.isOnline(uid) && members.contains(uid)) && !entering) {
						it.remove();
					}
				}
				for (Integer uid : members) {
					if (chat.isOnline(uid) && !list.contains(uid)) {
						list.add(uid);
					}
				}
			}
			return new ArrayList<Integer>(list);
		}
	}

	/** 1 while the owner is in the room */
	static int isLive(Store store, Map<String, Object> room) {
		return online(store, room).contains(num(room.get("uid"))) ? 1 : 0;
	}

	static String roomPic(Map<String, Object> room, Store.User owner) {
		String pic = room.get("pic") == null ? "" : room.get("pic").toString();
		return pic.length() > 0 || owner == null ? pic : owner.str("face");
	}

	/** a room as the app's RoomInfoEntity reads it */
	static Map<String, Object> roomInfo(Store store, Map<String, Object> room) {
		int gid = num(room.get("uid"));
		int gifts = 0;
		synchronized (store) {
			for (Map<String, Object> g : store.table("chatroom_gifts")) {
				if (num(g.get("gid")) == gid) {
					gifts++;
				}
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("uid", gid);
		m.put("name", room.get("name"));
		m.put("pic", roomPic(room, store.users.get(gid)));
		m.put("manager", room.get("manager"));
		m.put("live_total", online(store, room).size());
		m.put("atten_total", followers(store, gid));
		m.put("gift_total", gifts);
		m.put("status", room.get("status"));
		m.put("is_live", isLive(store, room));
		m.put("start_time", room.get("start_time"));
		m.put("add_time", room.get("add_time"));
		m.put("share_total", room.get("share_total"));
		return m;
	}

	/** how many follow the room's owner (Friends' "friends" rows {uid (follower), user}) */
	static int followers(Store store, int gid) {
		int n = 0;
		synchronized (store) {
			for (Map<String, Object> f : store.table("friends")) {
				if (num(f.get("user")) == gid) {
					n++;
				}
			}
		}
		return n;
	}

	/** a room's messages before the time, oldest first: the media ones, or the chat ones */
	static List<Map<String, Object>> messages(Store store, int gid, boolean media, long before) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (store) {
			for (Map<String, Object> msg : store.table("chatroom_msg")) {
				String type = String.valueOf(msg.get("msg_type"));
				boolean isMedia = type.equals("voice") || type.equals("pic") || type.equals("video") || type.equals("redbag") || type.equals("locate");
				boolean isChat = type.equals("txt") || type.equals("enter") || type.equals("gift");
				if (num(msg.get("gid")) == gid && (media ? isMedia : isChat) && num(msg.get("time")) < before) {
					out.add(new LinkedHashMap<String, Object>(msg));
				}
			}
		}
		return out;
	}

	/** a media message from the session user to a room: kept and pushed to the room's users */
	static Map<String, Object> media(Store store, Req req, String type, Map<String, Object> data) {
		Store.User me = req.user;
		if (me == null) {
			return BackendServer.needLogin();
		}
		int gid = req.getInt("gid", 0);
		Map<String, Object> room = roomOf(store, gid);
		if (room == null) {
			return BackendServer.fail(404, "房间不存在");
		}
		Map<String, Object> msg = new LinkedHashMap<String, Object>();
		msg.put("type", "group");
		msg.put("msg_type", type);
		msg.put("gid", gid);
		msg.put("uid", me.uid);
		msg.put("nickname", me.str("nickname"));
		msg.put("face", me.str("face"));
		msg.put("id", String.valueOf(store.nextId()));
		msg.put("time", System.currentTimeMillis() / 1000);
		msg.put("data", data);
		synchronized (store) {
			store.table("chatroom_msg").add(msg);
		}
		push(online(store, room), Json.write(msg));
		Map<String, Object> m = BackendServer.ok();
		m.put("id", msg.get("id"));
		m.put("time", msg.get("time"));
		m.put("data", data);
		return m;
	}

	/** the givers of a room's gifts since a time, most diamonds first */
	static List<Map<String, Object>> fans(Store store, int gid, long since) {
		final Map<Integer, Integer> totals = new LinkedHashMap<Integer, Integer>();
		synchronized (store) {
			for (Map<String, Object> g : store.table("chatroom_gifts")) {
				if (num(g.get("gid")) == gid && num(g.get("time")) >= since) {
					Integer uid = num(g.get("uid"));
					totals.put(uid, (totals.containsKey(uid) ? totals.get(uid) : 0) + num(g.get("diamond")));
				}
			}
		}
		List<Integer> uids = new ArrayList<Integer>(totals.keySet());
		Collections.sort(uids, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return totals.get(b) - totals.get(a);
			}
		});
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Integer uid : uids.subList(0, Math.min(USER_PAGE, uids.size()))) {
			Store.User u = store.users.get(uid);
			if (u != null) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("nickname", u.str("nickname"));
				m.put("face", u.str("face"));
				m.put("grade", u.num("grade"));
				m.put("total", totals.get(uid));
				out.add(m);
			}
		}
		return out;
	}

	/* ---------------- gifts and levels ---------------- */

	/** the gift catalog (store.table("gifts"), GiftEntity keys), filled on first use */
	static List<Map<String, Object>> gifts(Store store) {
		synchronized (store) {
			List<Map<String, Object>> t = store.table("gifts");
			if (t.isEmpty()) {
				Object[][] rows = { { "玫瑰", 1, 1, 1 }, { "棒棒糖", 5, 5, 5 }, { "巧克力", 10, 10, 10 }, { "香水", 50, 50, 60 },
						{ "钻戒", 100, 110, 120 }, { "跑车", 500, 600, 600 }, { "游艇", 1000, 1200, 1200 }, { "城堡", 5000, 6000, 6000 } };
				for (int i = 0; i < rows.length; i++) {
					Map<String, Object> g = new LinkedHashMap<String, Object>();
					g.put("id", i + 1);
					g.put("name", rows[i][0]);
					g.put("pic", BackendServer.fileUrl(store.saveFile("png", picture(i))));
					g.put("diamond", rows[i][1]);
					g.put("charm", rows[i][2]);
					g.put("coins", rows[i][3]);
					t.add(g);
				}
			}
			return t;
		}
	}

	/** a gift's picture: a small PNG in a colour of its own */
	static byte[] picture(int n) {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB(n / 8f, 0.6f, 0.9f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, Math.abs(x - 24) + Math.abs(y - 24) < 20 ? rgb : 0xFFFFFF);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(img, "png", out);
		} catch (java.io.IOException e) {
			// in memory
		}
		return out.toByteArray();
	}

	static Map<String, Object> gift(Store store, int id) {
		synchronized (store) {
			for (Map<String, Object> g : gifts(store)) {
				if (num(g.get("id")) == id) {
					return g;
				}
			}
		}
		return null;
	}

	/** adds charm points to a user; the new charm level when it rose, else 0 */
	static int addCharm(Store.User u, int points) {
		synchronized (u) {
			int charm = u.num("charm");
			u.info.put("charm_value", u.num("charm_value") + points);
			u.info.put("charm", Math.max(charm, u.num("charm_value") / LEVEL_POINTS));
			return u.num("charm") > charm ? u.num("charm") : 0;
		}
	}

	/* ---------------- small helpers (also for Dates and Hall) ---------------- */

	/** hands a socket message to each of the users that is connected */
	static void push(List<Integer> uids, String json) {
		ChatSocketServer chat = ChatSocketServer.current();
		if (chat != null) {
			for (Integer uid : uids) {
				chat.send(uid, json);
			}
		}
	}

	/** page (from 1) of a list */
	static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	/** a number, or a string holding one; 0 otherwise */
	static int num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? 0 : (int) Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(Object o) {
		try {
			return o == null ? 0 : Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** the distance from the user to a place ("850m", "3.2km"), or null when a position is unknown */
	static String distance(Store.User me, Object lat, Object lon) {
		double lat1 = dbl(me.get("latitude"));
		double lon1 = dbl(me.get("longitude"));
		double lat2 = dbl(lat);
		double lon2 = dbl(lon);
		if ((lat1 == 0 && lon1 == 0) || (lat2 == 0 && lon2 == 0)) {
			return null;
		}
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		double meters = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return meters < 1000 ? Math.round(meters) + "m" : String.format("%.1fkm", meters / 1000);
	}
}
