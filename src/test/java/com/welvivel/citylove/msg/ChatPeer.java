package com.welvivel.citylove.msg;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import backend.BackendServer;
import backend.Store;

/**
 * The other side of a chat, as that user's own phone would be: a plain connection to the chat
 * socket of the backend stand-in, logged in with an open session of that user, one JSON message a
 * line. It keeps every message the server hands it, for the test to wait for.
 */
final class ChatPeer {

	final Store.User user;
	private final BackendServer backend;
	private final String sid;
	private final Socket socket;
	private final OutputStream out;
	private final List<JSONObject> got = new ArrayList<JSONObject>();

	ChatPeer(BackendServer backend, Store.User user) throws Exception {
		this.user = user;
		this.backend = backend;
		sid = backend.store.openSession(user);
		socket = new Socket(BackendServer.HOST, backend.chatPort());
		out = socket.getOutputStream();
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						synchronized (got) {
							got.add(new JSONObject(line));
							got.notifyAll();
						}
					}
				} catch (Exception e) {
					// closed
				}
			}
		}, "chat-peer-" + user.uid);
		reader.setDaemon(true);
		reader.start();
		send(new JSONObject().put("type", "login").put("validate", new JSONObject().put("uid", String.valueOf(user.uid)).toString()));
		await("login");
	}

	void send(JSONObject msg) throws Exception {
		synchronized (out) {
			out.write((msg.toString() + "\n").getBytes("UTF-8"));
			out.flush();
		}
	}

	/** a private message to recv, as the app sends one (the server numbers, times and relays it) */
	void priv(int recv, int msgType, JSONObject data) throws Exception {
		send(new JSONObject().put("type", "priv").put("uid", user.uid).put("recv", recv).put("msg_type", msgType)
				.put("nickname", user.str("nickname")).put("data", data));
	}

	void text(int recv, String text) throws Exception {
		priv(recv, 0, new JSONObject().put("msg", text));
	}

	/** this user has read what sender sent */
	void read(int sender) throws Exception {
		send(new JSONObject().put("type", "read").put("uid", user.uid).put("recv", sender));
	}

	/** this user opens the space of another (an HTTP request of its phone); the answer's stat */
	int visit(int uid) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/home/" + uid)
				.openConnection(Proxy.NO_PROXY);
		c.setRequestProperty("Cookie", "sid=" + sid);
		try {
			return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("stat");
		} finally {
			c.disconnect();
		}
	}

	/** the first message of that type not taken yet, taken; null if none came yet */
	JSONObject take(String type) {
		synchronized (got) {
			for (Iterator<JSONObject> it = got.iterator(); it.hasNext();) {
				JSONObject m = it.next();
				if (type.equals(m.optString("type"))) {
					it.remove();
					return m;
				}
			}
			return null;
		}
	}

	/** waits up to 30 s for the first message of that type not taken yet (the login answer) */
	private JSONObject await(String type) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		synchronized (got) {
			JSONObject m;
			while ((m = take(type)) == null && System.currentTimeMillis() < end) {
				got.wait(200);
			}
			return m;
		}
	}

	/** the messages of that type that came so far, without waiting */
	List<JSONObject> taken(String type) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		synchronized (got) {
			for (JSONObject m : got) {
				if (type.equals(m.optString("type"))) {
					out.add(m);
				}
			}
		}
		return out;
	}

	void close() {
		try {
			socket.close();
		} catch (Exception e) {
			// closing anyway
		}
	}
}
