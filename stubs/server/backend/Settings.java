/*
 * Stand-in for the app's backend (see BackendServer): the settings and the account safety. The
 * account's bindings and switches (profile/basic, profile/set), the privacy switches, the message
 * push switch, and the phone verification by SMS code.
 *
 * The switches are kept in the user's info: "allow_match", "allow_search" (shown to searches),
 * "is_trace" (visits leave no trace) as "0" / "1", and "is_push" (0 / 1). There is no SMS service:
 * profile/sendsms keeps the code in info "sms_code" (for the number in "sms_phone") and tells it in
 * its answer's msg, so the user can read it on screen. A verified number is info "phone"; the phone
 * counts as verified while it is still the account (changing the account asks for a new code).
 * There is no mail service either: mailVerified does what following the link of the verification
 * mail (Accounts' profile/sendmail) does, and tells the app over the chat socket ("emailauth").
 */
package backend;

import java.util.Map;
import java.util.Random;

public class Settings {

	/** how long an SMS code can be used, in seconds */
	static final int SMS_VALID = 30 * 60;

	static final String[] PRIVACY_KEYS = { "allow_match", "allow_search", "is_trace" };

	public static void register(final BackendServer server) {
		final Random random = new Random();

		BackendServer.Endpoint settings = new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> info = Shop.row("uid", String.valueOf(u.uid), "account", u.account == null ? "" : u.account,
						"email", u.str("email"), "allow_match", flag(u, "allow_match"), "allow_search", flag(u, "allow_search"),
						"is_push", String.valueOf(u.num("is_push")), "is_trace", flag(u, "is_trace"),
						"email_auth", "1".equals(u.str("email_auth")) ? "1" : "0", "phone_auth", phoneAuth(u));
				Map<String, Object> m = BackendServer.ok();
				m.put("userinfo", info);
				return m;
			}
		};
		// the account, its email and phone state and the switches
		server.route("profile/basic", settings);
		server.route("profile/set", settings);

		// one or more privacy switches, each posted under its key as 0 / 1
		server.route("profile/privacy", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				int changed = 0;
				for (String key : PRIVACY_KEYS) {
					String v = req.get(key);
					if (v != null) {
						if (!v.equals("0") && !v.equals("1")) {
							return BackendServer.fail(400, "设置的值不对");
						}
						u.info.put(key, v);
						changed++;
					}
				}
				if (changed == 0) {
					return BackendServer.fail(400, "没有要修改的设置");
				}
				return BackendServer.ok();
			}
		});

		// the new-message push: type 1 receive, 0 don't
		server.route("profile/pushset", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				int type = req.getInt("type", -1);
				if (type != 0 && type != 1) {
					return BackendServer.fail(400, "设置的值不对");
				}
				u.info.put("is_push", type);
				return BackendServer.ok();
			}
		});

		// whether the account's phone is verified
		server.route("profile/phone", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("phone_auth", phoneAuth(u));
				return m;
			}
		});

		// a code for the account's phone; with no SMS service the answer shows it
		server.route("profile/sendsms", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				if (u.account == null || u.account.length() == 0) {
					return BackendServer.fail(320, "请先设置手机号");
				}
				String code = String.format("%06d", random.nextInt(1000000));
				synchronized (u) {
					u.info.put("sms_code", code);
					u.info.put("sms_phone", u.account);
					u.info.put("sms_time", Square.now());
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "验证码已发送: " + code);
				return m;
			}
		});

		// the code sent to the phone verifies it
		server.route("profile/verify", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Store.User u = req.user;
				if (u == null) {
					return BackendServer.needLogin();
				}
				String code = req.get("code", "").trim();
				synchronized (u) {
					if (u.str("sms_code").length() == 0 || Square.now() - u.num("sms_time") > SMS_VALID) {
						return BackendServer.fail(321, "验证码已失效，请重新获取");
					}
					if (!code.equals(u.str("sms_code"))) {
						return BackendServer.fail(322, "验证码不正确，请重新输入");
					}
					if (!u.str("sms_phone").equals(u.account)) {
						return BackendServer.fail(321, "手机号已更改，请重新获取验证码");
					}
					u.info.put("phone", u.account);
					u.info.remove("sms_code");
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "手机验证成功");
				return m;
			}
		});
	}

	/**
	 * what following the link of the verification mail (profile/sendmail) does: the email bound
	 * last is verified and the user hears of it over the chat socket ("emailauth"); false when no
	 * mail was sent to that email
	 */
	public static boolean mailVerified(Store store, int uid) {
		Store.User u = store.users.get(uid);
		if (u == null || u.str("email").length() == 0) {
			return false;
		}
		boolean sent = false;
		synchronized (store) {
			for (Map<String, Object> mail : store.table("mails")) {
				sent |= ChatRooms.num(mail.get("uid")) == uid && u.str("email").equals(mail.get("to"));
			}
		}
		if (!sent) {
			return false;
		}
		u.info.put("email_auth", "1");
		ChatRooms.push(java.util.Collections.singletonList(uid), "{\"type\":\"emailauth\",\"uid\":0,\"recv\":" + uid + "}");
		return true;
	}

	/** "1" while the verified phone is the account, else "0" */
	static String phoneAuth(Store.User u) {
		String phone = u.str("phone");
		return phone.length() > 0 && phone.equals(u.account) ? "1" : "0";
	}

	/** a privacy switch as "0" / "1"; all are on but "is_trace" until set */
	static String flag(Store.User u, String key) {
		String v = u.str(key);
		return v.length() > 0 ? v : key.equals("is_trace") ? "0" : "1";
	}
}
