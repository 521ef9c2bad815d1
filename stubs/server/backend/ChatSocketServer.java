/*
 * Stand-in for the app's chat server (see BackendServer): a ServerSocket on 127.0.0.1 whose
 * address the backend hands out at log in (sip / sport). One JSON message a line, each with a
 * "type". A client logs in with the validate string the backend gave it; a heartbeat is answered;
 * other messages are relayed to the user they name.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatSocketServer extends Thread {

	private final Store store;
	private final ServerSocket server;
	/** uid -> its open connection */
	private final Map<Integer, Socket> online = new ConcurrentHashMap<Integer, Socket>();

	public ChatSocketServer(Store store) throws IOException {
		super("chat-socket");
		setDaemon(true);
		this.store = store;
		this.server = new ServerSocket(0, 50, InetAddress.getByName(BackendServer.HOST));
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

	/** the validate string the app logs in with: the uid and its session */
	public static String validate(Store.User u, String sid) {
		return u.uid + "|" + sid;
	}

	private void serve(Socket s) {
		Integer uid = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				String type = field(line, "type");
				if ("login".equals(type)) {
					uid = login(field(line, "validate"));
					if (uid == null) {
						write(s, "{\"type\":\"error\",\"msg\":\"登录验证失败\"}");
					} else {
						Socket old = online.put(uid, s);
						if (old != null && old != s) {
							write(old, "{\"type\":\"kickout\",\"msg\":\"您的账号在别处登录\"}");
						}
						write(s, "{\"type\":\"login\",\"stat\":200}");
					}
				} else if ("heart".equals(type)) {
					write(s, "{\"type\":\"heart\"}");
				} else if (uid != null) {
					relay(uid, line);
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

	private Integer login(String validate) {
		if (validate == null) {
			return null;
		}
		String[] parts = validate.split("\\|");
		Integer uid = parts.length == 2 ? store.sessions.get(parts[1]) : null;
		return uid != null && String.valueOf(uid).equals(parts[0]) ? uid : null;
	}

	/** hands a message to the user it names in "recv" (or "fid"), if that user is online */
	private void relay(int from, String line) throws IOException {
		String to = field(line, "recv");
		if (to == null) {
			to = field(line, "fid");
		}
		if (to != null) {
			send(Integer.parseInt(to), line);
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

	private static synchronized void write(Socket s, String json) throws IOException {
		OutputStream out = s.getOutputStream();
		out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** a top-level string or number field of a flat JSON message */
	static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+))").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(3);
	}
}
