/*
 * Stand-in for the app's backend (see BackendServer): the device sync, registration, log in and
 * log out, the password checks, the own profile and album, the invite code, feedback and the
 * email binding.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Accounts {

	public static void register(final BackendServer server) {
		final Store store = server.store;

		// the device's state: the step of the session's user (1 = log in when there is none)
		server.route("index/sync", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> m = BackendServer.ok();
				Store.User u = req.user;
				m.put("step", u == null ? Store.STEP_LOGIN : u.step);
				m.put("is_push", u == null ? 1 : u.num("is_push"));
				if (u != null) {
					if (req.get("longitude") != null) {
						u.info.put("longitude", req.get("longitude"));
						u.info.put("latitude", req.get("latitude"));
						u.info.put("address", req.get("address", ""));
					}
					m.put("userinfo", loginInfo(server, req, u));
				}
				return m;
			}
		});

		// a new registration: a new uid, with its session, for this device
		server.route("register/start", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = store.newUser(req.get("udid"));
				startSession(store, req, u);
				Map<String, Object> m = BackendServer.ok();
				m.put("uid", u.uid);
				return m;
			}
		});

		server.route("index/login", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = store.byAccount(req.get("account", req.get("phone")));
				if (u == null || u.password == null) {
					return BackendServer.fail(301, "账号不存在");
				}
				if (!u.password.equals(req.get("password", req.get("pwd")))) {
					return BackendServer.fail(302, "密码错误");
				}
				if (req.get("udid") != null) {
					u.udid = req.get("udid");
				}
				startSession(store, req, u);
				Map<String, Object> m = BackendServer.ok();
				m.put("step", u.step);
				m.put("is_push", u.num("is_push"));
				m.put("userinfo", loginInfo(server, req, u));
				return m;
			}
		});

		server.route("profile/quit", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				String sid = req.cookie("sid");
				if (sid != null) {
					store.sessions.remove(sid);
				}
				return BackendServer.ok();
			}
		});

		/* ---------------- registration ---------------- */

		// first step: the account (phone or name) and password of the user being registered
		server.route("register/sign", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = registering(store, req);
				if (u == null || u.step != Store.STEP_REGISTERING) {
					return BackendServer.fail(305, "注册信息已失效，请重新注册");
				}
				String account = req.get("account", "").trim();
				String pwd = req.get("pwd", req.get("password"));
				if (account.length() == 0) {
					return BackendServer.fail(303, "请输入帐号");
				}
				if (pwd == null || pwd.length() == 0) {
					return BackendServer.fail(303, "请输入密码");
				}
				Store.User other = store.byAccount(account);
				if (other != null && other != u) {
					return BackendServer.fail(304, "该帐号已被注册");
				}
				u.account = account;
				u.password = pwd;
				Map<String, Object> m = BackendServer.ok();
				m.put("uid", u.uid);
				return m;
			}
		});

		// the face photo the registering user chose
		server.route("register/upface", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user != null ? req.user : registering(store, req);
				return upFace(store, u, req);
			}
		});

		// the face photo taken by the face test (the device names the user while registering; before
		// registering there is none): the registering user's face, and the faces it was matched with
		server.route("reg/upface", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user != null ? req.user : store.byDevice(req.get("udid"));
				return Find.faceTest(store, u, req);
			}
		});

		// last step: the basic info; with a face it completes the registration (step 3)
		server.route("register/basic", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user != null ? req.user : registering(store, req);
				if (u == null) {
					return BackendServer.needLogin();
				}
				if (u.step != Store.STEP_REGISTERING) {
					return BackendServer.fail(305, "您已完成注册");
				}
				String nickname = req.get("nickname", "").trim();
				if (nickname.length() == 0) {
					return BackendServer.fail(306, "请输入昵称");
				}
				int age = req.getInt("age", 0);
				if (age < 18 || age > 99) {
					return BackendServer.fail(306, "年龄需在18到99岁之间");
				}
				int sex = req.getInt("sex", 0);
				if (sex != 1 && sex != 2) {
					return BackendServer.fail(306, "请选择性别");
				}
				if (u.str("face").length() == 0) {
					return BackendServer.fail(307, "请先上传头像");
				}
				u.info.put("nickname", nickname);
				u.info.put("age", age);
				u.info.put("sex", sex);
				if (req.get("height") != null) {
					u.info.put("height", req.get("height"));
				}
				u.step = Store.STEP_DONE;
				Map<String, Object> m = BackendServer.ok();
				m.put("step", u.step);
				m.put("is_push", u.num("is_push"));
				m.put("userinfo", loginInfo(server, req, u));
				return m;
			}
		});

		/* ---------------- passwords ---------------- */

		server.route("profile/checkpwd", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				if (u.password == null || !u.password.equals(req.get("pwd"))) {
					return BackendServer.fail(302, "密码错误");
				}
				return BackendServer.ok();
			}
		});

		server.route("profile/pwdmodify", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				if (u.password == null || !u.password.equals(req.get("oldpwd"))) {
					return BackendServer.fail(302, "原密码错误");
				}
				String pwd = req.get("newpwd");
				if (pwd == null || pwd.length() == 0) {
					return BackendServer.fail(303, "请输入新密码");
				}
				u.password = pwd;
				return BackendServer.ok();
			}
		});

		/* ---------------- invite code ---------------- */

		// the code is the inviter's uid (or an "invite_code" kept in the inviter's info)
		server.route("invite/validate", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user != null ? req.user : store.byDevice(req.get("udid"));
				if (u == null) {
					return BackendServer.needLogin();
				}
				String code = req.get("code", "").trim();
				Store.User inviter = null;
				for (Store.User o : store.users.values()) {
					if (code.equals(String.valueOf(o.uid)) || code.equals(o.str("invite_code"))) {
						inviter = o;
						break;
					}
				}
				if (code.length() == 0 || inviter == null) {
					return BackendServer.fail(310, "邀请码无效");
				}
				if (inviter == u) {
					return BackendServer.fail(311, "不能使用自己的邀请码");
				}
				if (u.str("inviter").length() > 0) {
					return BackendServer.fail(312, "您已经被邀请过了");
				}
				u.info.put("inviter", inviter.uid);
				inviter.info.put("invite_nums", inviter.num("invite_nums") + 1);
				Map<String, Object> rec = new LinkedHashMap<String, Object>();
				rec.put("uid", u.uid);
				rec.put("inviter", inviter.uid);
				rec.put("time", System.currentTimeMillis() / 1000);
				synchronized (store) {
					store.table("invites").add(rec);
				}
				return BackendServer.ok();
			}
		});

		/* ---------------- own profile ---------------- */

		server.route("profile", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> info = u.card();
				info.put("account", u.account == null ? "" : u.account);
				Map<String, Object> m = BackendServer.ok();
				m.put("userinfo", info);
				return m;
			}
		});

		// one or more fields of the own profile, each posted under its own key
		server.route("profile/modify", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				int changed = 0;
				for (String key : PROFILE_KEYS) {
					String v = req.get(key);
					if (v == null) {
						continue;
					}
					v = v.trim();
					if (key.equals("nickname") && v.length() == 0) {
						return BackendServer.fail(306, "昵称不能为空");
					}
					u.info.put(key, v);
					changed++;
				}
				String account = req.get("account");
				if (account != null) {
					account = account.trim();
					Store.User other = store.byAccount(account);
					if (account.length() == 0 || (other != null && other != u)) {
						return BackendServer.fail(304, "该帐号已被使用");
					}
					u.account = account;
					changed++;
				}
				String email = req.get("email");
				if (email != null) {
					u.info.put("email", email.trim());
					u.info.put("email_auth", "0");
					changed++;
				}
				if (changed == 0) {
					return BackendServer.fail(308, "没有要修改的资料");
				}
				return BackendServer.ok();
			}
		});

		server.route("profile/upface", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return upFace(store, req.user, req);
			}
		});

		/* ---------------- own album ---------------- */

		server.route("photo", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> p : photosOf(store, u.uid)) {
					out.add(photoJson(p));
				}
				return BackendServer.list("photo", out);
			}
		});

		server.route("photo/upload", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				byte[] data = firstFile(req);
				if (data == null || data.length == 0) {
					return BackendServer.fail(309, "没有收到照片");
				}
				long now = System.currentTimeMillis();
				Map<String, Object> p = new LinkedHashMap<String, Object>();
				p.put("id", String.valueOf(store.nextId()));
				p.put("uid", u.uid);
				p.put("url", BackendServer.fileUrl(store.saveFile("jpg", data)));
				p.put("uploadTime", now / 1000);
				p.put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now)));
				p.put("address", u.str("address"));
				synchronized (store) {
					store.table("photos").add(p);
				}
				Map<String, Object> m = BackendServer.ok();
				m.putAll(photoJson(p));
				return m;
			}
		});

		server.route("photo/del", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				String id = req.get("id", "");
				synchronized (store) {
					for (Iterator<Map<String, Object>> it = store.table("photos").iterator(); it.hasNext();) {
						Map<String, Object> p = it.next();
						if (id.equals(p.get("id")) && Integer.valueOf(u.uid).equals(p.get("uid"))) {
							it.remove();
							return BackendServer.ok();
						}
					}
				}
				return BackendServer.fail(404, "照片不存在");
			}
		});

		server.route("photo/setface", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				String id = req.get("id", "");
				for (Map<String, Object> p : photosOf(store, u.uid)) {
					if (id.equals(p.get("id"))) {
						u.info.put("face", p.get("url"));
						Map<String, Object> m = BackendServer.ok();
						m.put("face", p.get("url"));
						return m;
					}
				}
				return BackendServer.fail(404, "照片不存在");
			}
		});

		// one photo of a user's album by its place (newest first); past the end: no id
		server.route("home/photo", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				int uid = req.getInt("user", req.user.uid);
				List<Map<String, Object>> photos = photosOf(store, uid);
				int order = req.getInt("order", 0);
				Map<String, Object> m = BackendServer.ok();
				if (order >= 0 && order < photos.size()) {
					Map<String, Object> p = photos.get(order);
					m.put("id", p.get("id"));
					m.put("url", p.get("url"));
					m.put("add_time", p.get("add_time"));
					m.put("address", p.get("address"));
					if (uid != req.user.uid) {
						m.put("comm", photoComments());
					}
				}
				return m;
			}
		});

		/* ---------------- feedback, help, email ---------------- */

		server.route("profile/idea", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				String content = req.get("content", "").trim();
				if (content.length() == 0) {
					return BackendServer.fail(313, "请输入反馈内容");
				}
				Map<String, Object> rec = new LinkedHashMap<String, Object>();
				rec.put("id", store.nextId());
				rec.put("uid", req.user == null ? 0 : req.user.uid);
				rec.put("content", content);
				rec.put("contact", req.get("contact", ""));
				rec.put("time", System.currentTimeMillis() / 1000);
				synchronized (store) {
					store.table("ideas").add(rec);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "感谢您的反馈");
				return m;
			}
		});

		// the help page: an HTML document
		server.route("other/intro", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return "<html><head><meta charset=\"utf-8\"/></head><body>"
						+ "<h3>功能介绍</h3>"
						+ "<p>广场：查看附近和最新登录的用户。</p>"
						+ "<p>消息：和好友聊天，发送语音、图片和礼物。</p>"
						+ "<p>发现：找夫妻脸、同城约会和活动。</p>"
						+ "<p>我的：编辑个人资料、管理相册、设置帐号安全。</p>"
						+ "</body></html>";
			}
		});

		// the email bound to the account and whether it is verified ("1")
		server.route("profile/email", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("email", u.str("email"));
				m.put("email_auth", u.str("email_auth").length() == 0 ? "0" : u.str("email_auth"));
				return m;
			}
		});

		// binds an email (unverified until the mailed link is followed)
		server.route("profile/sendmail", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				String to = req.get("to", "").trim();
				if (!to.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {
					return BackendServer.fail(314, "请输入正确的邮箱地址");
				}
				for (Store.User o : store.users.values()) {
					if (o != u && to.equalsIgnoreCase(o.str("email")) && "1".equals(o.str("email_auth"))) {
						return BackendServer.fail(315, "该邮箱已被其他帐号绑定");
					}
				}
				u.info.put("email", to);
				u.info.put("email_auth", "0");
				Map<String, Object> rec = new LinkedHashMap<String, Object>();
				rec.put("uid", u.uid);
				rec.put("to", to);
				rec.put("time", System.currentTimeMillis() / 1000);
				synchronized (store) {
					store.table("mails").add(rec);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "验证邮件已发送至" + to + "，请登录邮箱完成验证");
				return m;
			}
		});
	}

	/**
	 * the impressions a visitor can leave on another's photo (PhotosTimeAndAddressEntity.comm):
	 * the title is shown, the text (cont) is sent to the owner as a chat message
	 */
	static final String[][] PHOTO_COMMENTS = { { "好漂亮", "这张照片拍得真漂亮！" }, { "有气质", "看起来很有气质，想认识你" },
			{ "笑容好看", "你的笑容真好看" }, { "求认识", "可以认识一下吗？" } };

	static List<Map<String, Object>> photoComments() {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String[] c : PHOTO_COMMENTS) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("title", c[0]);
			m.put("cont", c[1]);
			out.add(m);
		}
		return out;
	}

	/** the profile fields the app edits (profile/modify), under the keys its entities read */
	static final String[] PROFILE_KEYS = { "nickname", "sign", "area", "degree", "marriage", "wage",
			"profession", "purpose", "hobbies", "advantage", "height" };

	/**
	 * the user being registered: the session's user, or else the posted uid of a registration
	 * still in progress that has no password yet or was started on the posting device (udid);
	 * its session then restarts
	 */
	static Store.User registering(Store store, Req req) {
		if (req.user != null) {
			return req.user;
		}
		Store.User u = store.users.get(req.getInt("uid", 0));
		if (u == null || u.step != Store.STEP_REGISTERING) {
			return null;
		}
		if (u.password != null && (u.udid == null || !u.udid.equals(req.get("udid")))) {
			return null;
		}
		startSession(store, req, u);
		return u;
	}

	/** stores the uploaded face photo as the user's face */
	static Map<String, Object> upFace(Store store, Store.User u, Req req) {
		if (u == null) {
			return BackendServer.needLogin();
		}
		byte[] data = firstFile(req);
		if (data == null || data.length == 0) {
			return BackendServer.fail(309, "没有收到照片");
		}
		String url = BackendServer.fileUrl(store.saveFile("jpg", data));
		u.info.put("face", url);
		Map<String, Object> m = BackendServer.ok();
		m.put("face", url);
		return m;
	}

	static byte[] firstFile(Req req) {
		byte[] data = req.files.get("uploadedfile");
		if (data == null && !req.files.isEmpty()) {
			data = req.files.values().iterator().next();
		}
		return data;
	}

	/** a user's photos, newest first */
	static List<Map<String, Object>> photosOf(Store store, int uid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (store) {
			for (Map<String, Object> p : store.table("photos")) {
				if (Integer.valueOf(uid).equals(p.get("uid"))) {
					out.add(p);
				}
			}
		}
		Collections.sort(out, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int t = Long.compare(((Number) b.get("uploadTime")).longValue(), ((Number) a.get("uploadTime")).longValue());
				return t != 0 ? t : Integer.parseInt((String) b.get("id")) - Integer.parseInt((String) a.get("id"));
			}
		});
		return out;
	}

	/** a photo as the app's PhotosDetailEntity reads it */
	static Map<String, Object> photoJson(Map<String, Object> p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", p.get("id"));
		m.put("url", p.get("url"));
		m.put("uploadTime", p.get("uploadTime"));
		m.put("add_time", p.get("add_time"));
		m.put("address", p.get("address"));
		return m;
	}

	/** opens a session for the user and hands its cookie to the app */
	static String startSession(Store store, Req req, Store.User u) {
		String sid = store.openSession(u);
		req.exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
		req.params.put("sid", sid);
		return sid;
	}

	/** the logged-in user as the app keeps it: the profile and where its chat socket is */
	static Map<String, Object> loginInfo(BackendServer server, Req req, Store.User u) {
		Map<String, Object> m = u.card();
		m.put("account", u.account == null ? "" : u.account);
		m.put("sip", BackendServer.HOST);
		m.put("sport", String.valueOf(server.chatPort()));
		return m;
	}
}
