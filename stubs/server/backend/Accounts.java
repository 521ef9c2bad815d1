/*
 * Stand-in for the app's backend (see BackendServer): the device sync, registration, log in and
 * log out.
 */
package backend;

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
