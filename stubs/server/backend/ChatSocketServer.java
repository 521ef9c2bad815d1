/*
 * Stand-in for the app's chat server (see BackendServer): a ServerSocket on 127.0.0.1 whose
 * address the backend hands out at log in (sip / sport). One JSON message a line, each with a
 * "type" (the app's msg.socket.SocketService / MsgTypeContainer):
 *   login    {"type":"login","validate":"<the logged-in user's JSON>"}: the user (its "uid") must
 *            have an open session; answered {"type":"login","uid":..} or {"type":"error","msg":..};
 *            an older connection of the same user gets {"type":"kickout","msg":..}
 *   heart    answered {"type":"heart"}
 *   priv     {"type":"priv","uid","recv","lid","msg_type","data":{..}}: given an "id", "time" and the
 *            sender's "nickname", kept in the "msg" table (read by msg/sync), echoed to the sender
 *            with its "lid" and handed to "recv" without it (unless "recv" blacklisted the sender:
 *            then the sender gets an "error")
 *   read / upread  {"type":..,"uid":reader,"recv":sender}: the sender's stored messages to the
 *            reader are marked read and the sender gets {"type":"read","uid":reader,"recv":sender}
 *   visit    handed to "recv"
 *   synctime {"type":"synctime","uid","time"}: kept as the user's last synced time
 *   group    {"type":"group","gid","msg_type",..}: room messages; "enter" joins the room, "out"
 *            leaves it, "kickout" puts "recv" out; each is handed to everyone in the room (the
 *            sender too) and all but enter / out are kept in the "chatroom_msg" table (chat/room)
 *   others   handed to the user named in "recv" (or "fid")
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatSocketServer extends Thread {

	/** the chat server last started (the one BackendServer runs), for endpoints that push messages */
	private static volatile ChatSocketServer current;

	private final Store store;
	private final ServerSocket server;
	/** uid -> its open connection */
	private final Map<Integer, Socket> online = new ConcurrentHashMap<Integer, Socket>();
	/** room gid -> uids in the room */
	private final Map<Integer, Set<Integer>> rooms = new ConcurrentHashMap<Integer, Set<Integer>>();

	public ChatSocketServer(Store store) throws IOException {
		super("chat-socket");
		setDaemon(true);
		this.store = store;
		this.server = new ServerSocket(0, 50, InetAddress.getByName(BackendServer.HOST));
		current = this;
	}

	public static ChatSocketServer current() {
		return current;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(s);
					}
				}, "chat-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		Integer uid = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				Map<String, Object> msg = object(parseJson(line));
				if (msg == null) {
					write(s, "{\"type\":\"error\",\"msg\":\"消息格式错误\"}");
					continue;
				}
				String type = str(msg.get("type"));
				if ("login".equals(type)) {
					Integer who = login(str(msg.get("validate")));
					if (who == null) {
						write(s, "{\"type\":\"error\",\"msg\":\"登录验证失败\"}");
					} else {
						uid = who;
						Socket old = online.put(uid, s);
						if (old != null && old != s) {
							write(old, "{\"type\":\"kickout\",\"msg\":\"您的账号在别处登录\"}");
						}
						Map<String, Object> ok = new LinkedHashMap<String, Object>();
						ok.put("type", "login");
						ok.put("uid", uid);
						write(s, Json.write(ok));
					}
				} else if ("heart".equals(type)) {
					write(s, "{\"type\":\"heart\"}");
				} else if (uid == null) {
					write(s, "{\"type\":\"error\",\"msg\":\"请先登录\"}");
				} else if ("priv".equals(type)) {
					priv(uid, msg);
				} else if ("read".equals(type) || "upread".equals(type)) {
					read(uid, num(msg.get("recv")));
				} else if ("synctime".equals(type)) {
					Store.User u = store.users.get(uid);
					if (u != null && msg.get("time") != null) {
						u.info.put("synctime", str(msg.get("time")));
					}
				} else if ("group".equals(type)) {
					group(uid, msg);
				} else {
					relay(msg, line);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (uid != null) {
				online.remove(uid, s);
			}
		}
	}

	/** the uid of the validate string (the logged-in user's JSON) when that user has an open session */
	private Integer login(String validate) {
		Map<String, Object> user = object(parseJson(validate));
		if (user == null) {
			return null;
		}
		int uid = num(user.get("uid"));
		return uid != 0 && store.users.containsKey(uid) && store.sessions.containsValue(uid) ? uid : null;
	}

	/** a private message from the socket; not delivered to a receiver who blacklisted the sender */
	private void priv(int from, Map<String, Object> in) {
		int recv = num(in.get("recv"));
		if (Friends.find(store.table("blacklist"), recv, from) != null) {
			send(from, "{\"type\":\"error\",\"msg\":\"对方已将你拉黑，消息发送失败\"}");
			return;
		}
		Map<String, Object> data = object(in.get("data"));
		sendPriv(from, recv, num(in.get("msg_type")), data, str(in.get("lid")));
	}

	/**
	 * a private message (also for endpoints that send one, e.g. msg/send): numbered, timed, kept in
	 * the "msg" table, echoed to the sender with its lid (when given) and handed to the receiver
	 * @return the message as kept, or null when there is no receiver
	 */
	public Map<String, Object> sendPriv(int from, int recv, int msgType, Map<String, Object> data, String lid) {
		if (recv == 0) {
			return null;
		}
		Store.User sender = store.users.get(from);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("type", "priv");
		m.put("uid", from);
		m.put("recv", recv);
		m.put("id", String.valueOf(store.nextId()));
		m.put("msg_type", msgType);
		m.put("nickname", sender == null ? "" : sender.str("nickname"));
		m.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		m.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
		Map<String, Object> kept = new LinkedHashMap<String, Object>(m);
		kept.put("is_read", 0);
		synchronized (store) {
			store.table("msg").add(kept);
		}
		if (lid != null && lid.length() > 0) {
			Map<String, Object> echo = new LinkedHashMap<String, Object>(m);
			echo.put("lid", lid);
			send(from, Json.write(echo));
		}
		if (recv != from) {
			send(recv, Json.write(m));
		}
		return kept;
	}

	/** reader has read what sender sent: marks it read and tells the sender */
	private void read(int reader, int sender) {
		if (sender == 0) {
			return;
		}
		synchronized (store) {
			for (Map<String, Object> m : store.table("msg")) {
				if (num(m.get("uid")) == sender && num(m.get("recv")) == reader) {
					m.put("is_read", 1);
				}
			}
		}
		Map<String, Object> ack = new LinkedHashMap<String, Object>();
		ack.put("type", "read");
		ack.put("uid", reader);
		ack.put("recv", sender);
		send(sender, Json.write(ack));
	}

	/** a room message: enter / out keep the room's members; everyone in the room gets it */
	private void group(int from, Map<String, Object> in) {
		int gid = num(in.get("gid"));
		String msgType = str(in.get("msg_type"));
		if (gid == 0 || msgType == null) {
			return;
		}
		Set<Integer> members;
		synchronized (rooms) {
			members = rooms.get(gid);
			if (members == null) {
				members = ConcurrentHashMap.newKeySet();
				rooms.put(gid, members);
			}
			if ("enter".equals(msgType)) {
				// one room at a time
				for (Map.Entry<Integer, Set<Integer>> e : rooms.entrySet()) {
					if (e.getKey() != gid) {
						e.getValue().remove(from);
					}
				}
				members.add(from);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>(in);
		m.put("time", System.currentTimeMillis() / 1000);
		if (!"enter".equals(msgType) && !"out".equals(msgType)) {
			m.put("id", String.valueOf(store.nextId()));
			synchronized (store) {
				store.table("chatroom_msg").add(new LinkedHashMap<String, Object>(m));
			}
		}
		String json = Json.write(m);
		for (Integer uid : new ArrayList<Integer>(members)) {
			send(uid, json);
		}
		if ("out".equals(msgType)) {
			members.remove(from);
		} else if ("kickout".equals(msgType)) {
			// the one put out (chat/kickout let the owner do it) has been told, and is out
			members.remove(num(in.get("recv")));
		}
	}

	/** the uids in a room */
	public List<Integer> roomMembers(int gid) {
		Set<Integer> members = rooms.get(gid);
		return members == null ? new ArrayList<Integer>() : new ArrayList<Integer>(members);
	}

	/** hands a message to the user it names in "recv" (or "fid"), if that user is online */
	private void relay(Map<String, Object> msg, String line) {
		int to = num(msg.get("recv"));
		if (to == 0) {
			to = num(msg.get("fid"));
		}
		if (to != 0) {
			send(to, line);
		}
	}

	/** sends a message to a user over the socket; false when the user is not online */
	public boolean send(int uid, String json) {
		Socket s = online.get(uid);
		if (s == null) {
			return false;
		}
		try {
			write(s, json);
			return true;
		} catch (IOException e) {
			online.remove(uid);
			return false;
		}
	}

	public boolean isOnline(int uid) {
		return online.containsKey(uid);
	}

	private static void write(Socket s, String json) throws IOException {
		synchronized (s) {
			OutputStream out = s.getOutputStream();
			out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/************************** JSON in **************************/

	@SuppressWarnings("unchecked")
	static Map<String, Object> object(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	static String str(Object o) {
		return o == null ? null : (o instanceof Double && ((Double) o) == Math.rint((Double) o)
				? String.valueOf(((Double) o).longValue()) : o.toString());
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

	/** parses JSON text into Map / List / String / Integer, Long or Double / Boolean / null; null when it is not JSON */
	static Object parseJson(String text) {
		if (text == null) {
			return null;
		}
		try {
			Parser p = new Parser(text);
			Object v = p.value();
			p.space();
			return p.pos == text.length() ? v : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static final class Parser {
		private final String s;
		private int pos;

		Parser(String s) {
			this.s = s;
		}

		void space() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		Object value() {
			space();
			char c = s.charAt(pos);
			if (c == '{') {
				pos++;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				space();
				if (s.charAt(pos) == '}') {
					pos++;
					return m;
				}
				while (true) {
					space();
					String key = string();
					space();
					expect(':');
					m.put(key, value());
					space();
					if (s.charAt(pos) == ',') {
						pos++;
					} else {
						expect('}');
						return m;
					}
				}
			} else if (c == '[') {
				pos++;
				List<Object> l = new ArrayList<Object>();
				space();
				if (s.charAt(pos) == ']') {
					pos++;
					return l;
				}
				while (true) {
					l.add(value());
					space();
					if (s.charAt(pos) == ',') {
						pos++;
					} else {
						expect(']');
						return l;
					}
				}
			} else if (c == '"') {
				return string();
			} else if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String n = s.substring(start, pos);
			if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
				long l = Long.parseLong(n);
				return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			return Double.valueOf(n);
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
				}
			}
		}

		void expect(char c) {
			if (s.charAt(pos) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + pos);
			}
			pos++;
		}
	}
}
