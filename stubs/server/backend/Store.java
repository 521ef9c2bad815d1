/*
 * Stand-in for the app's backend (see BackendServer): its in-memory data.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store {

	/** registration steps, as the app routes on them: 1 log in, 2 finish registering, 3 done */
	public static final int STEP_LOGIN = 1;
	public static final int STEP_REGISTERING = 2;
	public static final int STEP_DONE = 3;

	public static class User {
		public final int uid;
		public String udid;
		public String account;
		public String password;
		public int step = STEP_REGISTERING;
		/** profile fields under the JSON keys the app reads (nickname, sex, age, face, city ...) */
		public final Map<String, Object> info = new ConcurrentHashMap<String, Object>();

		User(int uid) {
			this.uid = uid;
			info.put("uid", uid);
			info.put("nickname", "");
			info.put("sex", 1);
			info.put("age", 0);
			info.put("face", "");
			info.put("coins", 0);
			info.put("diamond", 0);
			info.put("vip", 0);
			info.put("is_push", 1);
		}

		public Object get(String key) {
			return info.get(key);
		}

		public String str(String key) {
			Object v = info.get(key);
			return v == null ? "" : v.toString();
		}

		public int num(String key) {
			Object v = info.get(key);
			try {
				return v == null ? 0 : Integer.parseInt(v.toString());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** 1 while VIP: "vip" counts only until "vip_end" (seconds) where one is set */
		public int vip() {
			int end = num("vip_end");
			return end > 0 && end <= System.currentTimeMillis() / 1000 ? 0 : num("vip");
		}

		/** the public view of this user: the profile fields */
		public Map<String, Object> card() {
			Map<String, Object> m = new LinkedHashMap<String, Object>(info);
			m.put("vip", vip());
			return m;
		}
	}

	/** uids have 8 digits, as the app's conversation list takes only 8-digit owners (DBChatLstManager) */
	private final AtomicInteger nextUid = new AtomicInteger(10000001);
	private final AtomicInteger nextId = new AtomicInteger(1);
	public final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	/** cookie value -> uid */
	public final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	/** stored uploads, served back under /files/<name> */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** other records by kind (messages, photos, gifts, dates ...), each a list of JSON-shaped maps */
	public final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<String, List<Map<String, Object>>>();

	public synchronized User newUser(String udid) {
		User u = new User(nextUid.getAndIncrement());
		u.udid = udid;
		users.put(u.uid, u);
		return u;
	}

	public int nextId() {
		return nextId.getAndIncrement();
	}

	public User byAccount(String account) {
		if (account == null) {
			return null;
		}
		for (User u : users.values()) {
			if (account.equals(u.account) || account.equals(String.valueOf(u.uid))) {
				return u;
			}
		}
		return null;
	}

	/** the user last registered or logged in on this device, or null */
	public User byDevice(String udid) {
		User found = null;
		for (User u : users.values()) {
			if (udid != null && udid.equals(u.udid) && (found == null || u.uid > found.uid)) {
				found = u;
			}
		}
		return found;
	}

	public String openSession(User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.uid);
		return sid;
	}

	public synchronized List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, Object>>();
			tables.put(name, t);
		}
		return t;
	}

	public String saveFile(String ext, byte[] data) {
		String name = nextId() + "." + ext;
		files.put(name, data);
		return name;
	}
}
