/*
 * Stand-in for the app's backend, which can't be had: a small working replacement on 127.0.0.1,
 * JDK only, with its data in memory (Store). The app reaches it through Java's standard proxy
 * properties (http.proxyHost / http.proxyPort), which start() sets: every placeholder host the app
 * names is this one backend, routed by path (https goes through TlsTunnel, whose certificate the
 * JVM is set to trust). Answers are JSON in the shapes the app's entities read
 * ("stat" 200 on success, else a "msg"). Endpoints are registered by area (Accounts, ...).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

	/** one endpoint: answers a request with a JSON-shaped object (Map / List) or a String */
	public interface Endpoint {
		Object handle(Req req) throws Exception;
	}

	public static final String HOST = "127.0.0.1";

	private static BackendServer running;
	/** https: the CONNECT tunnel with TLS in front of this server */
	private static TlsTunnel tls;

	public final Store store = new Store();
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
	private HttpServer http;
	private ChatSocketServer chat;

	/** starts the backend (and its TLS tunnel) once per JVM and points the JVM's HTTP(S) proxy at it */
	public static synchronized BackendServer start() throws IOException {
		if (running == null) {
			BackendServer s = new BackendServer();
			s.listen(0);
			tls = new TlsTunnel(s.port());
			tls.start();
			running = s;
		}
		String port = String.valueOf(running.port());
		System.setProperty("http.proxyHost", HOST);
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", HOST);
		System.setProperty("https.proxyPort", String.valueOf(tls.port()));
		System.setProperty("http.nonProxyHosts", "");
		return running;
	}

	public static BackendServer get() {
		return running;
	}

	public BackendServer() {
		Accounts.register(this);
		Shop.register(this);
		Friends.register(this);
		Settings.register(this);
		Square.register(this);
		Find.register(this);
		Videos.register(this);
		ChatRooms.register(this);
		Dates.register(this);
		Hall.register(this);
		Social.register(this);
	}

	/**
	 * a path ending in "/*" (e.g. "home/*") serves each path one level below it that has no route
	 * of its own (home/10001); the handler reads the last segment from req.path
	 */
	public void route(String path, Endpoint e) {
		endpoints.put(path, e);
	}

	private Endpoint wildcard(String path) {
		int i = path.lastIndexOf('/');
		return i > 0 ? endpoints.get(path.substring(0, i) + "/*") : null;
	}

	public void listen(int port) throws IOException {
		chat = new ChatSocketServer(store);
		chat.start();
		http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int chatPort() {
		return chat.port();
	}

	public void stop() {
		http.stop(0);
		chat.close();
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] out;
		int code = 200;
		String type = "application/json; charset=utf-8";
		try {
			Req req = new Req(ex);
			String sid = req.cookie("sid");
			if (sid != null && store.sessions.containsKey(sid)) {
				req.user = store.users.get(store.sessions.get(sid));
			}
			if (req.path.startsWith("/files/")) {
				out = store.files.get(req.path.substring(7));
				type = "application/octet-stream";
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
			} else {
				Endpoint e = endpoints.get(trim(req.path));
				if (e == null) {
					e = wildcard(trim(req.path));
				}
				Object answer = e == null ? fail(404, "no such service: " + req.path) : e.handle(req);
				out = (answer instanceof String ? (String) answer : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			out = Json.write(fail(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String trim(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	/** the address of a stored upload, as the app loads it back */
	public static String fileUrl(String name) {
		return "http://files.example/files/" + name;
	}

	public static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("stat", 200);
		m.put("msg", "成功");
		return m;
	}

	public static Map<String, Object> fail(int stat, String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("stat", stat);
		m.put("msg", msg);
		return m;
	}

	/** the answer when the session has no logged-in user */
	public static Map<String, Object> needLogin() {
		return fail(401, "请先登录");
	}

	public static Map<String, Object> list(String key, List<?> items) {
		Map<String, Object> m = ok();
		m.put(key, items);
		return m;
	}

	public static void main(String[] args) throws Exception {
		BackendServer s = new BackendServer();
		s.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend on " + HOST + ":" + s.port() + ", chat socket on " + s.chatPort());
	}
}
