/*
 * Stand-in for the app's backend (see BackendServer): one request, with its query, form and
 * multipart parameters, uploaded files and the session's user.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Req {

	public final String path;
	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final HttpExchange exchange;
	/** the logged-in user of this session's cookie, or null */
	public Store.User user;

	Req(HttpExchange ex) throws IOException {
		this.exchange = ex;
		String p = ex.getRequestURI().getPath();
		// a request line with a doubled slash (URL_HEAD + "/wifeface/...") keeps one
		path = p.replaceAll("/+", "/");
		parseForm(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	public String get(String key) {
		return params.get(key);
	}

	public String get(String key, String def) {
		String v = params.get(key);
		return v == null || v.length() == 0 ? def : v;
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(params.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public String cookie(String name) {
		for (String h : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
			for (String part : h.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private void parseForm(String s) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // CRLF
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int next = indexOf(body, delim, headerEnd + 4);
			if (next < 0) {
				break;
			}
			int dataEnd = next - 2; // CRLF before the delimiter
			byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
			String name = attr(headers, "name");
			if (name != null) {
				if (attr(headers, "filename") != null) {
					files.put(name, data);
				} else {
					params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int s = i + key.length() + 3;
		return headers.substring(s, headers.indexOf('"', s));
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
