/*
 * Stand-in for the TLS side of the app's backend (its https:// hosts: api.datingapp.example,
 * phone.datingapp.example), JDK only. The JVM's https proxy points here (BackendServer.start()):
 * each connection's "CONNECT host:443" is answered "200 Connection established", the socket is
 * then a server-mode TLS socket with this stand-in's own self-signed certificate, and the
 * decrypted bytes are pumped to and from the plain BackendServer, which routes them by path.
 * The certificate (RSA 2048, SAN = the hosts above and 127.0.0.1) is made once with the JDK's
 * keytool into a temp PKCS12 file; the JVM's default HttpsURLConnection socket factory is set to
 * trust it. TLS comes from the JVM's default providers: under Robolectric that is Conscrypt, first
 * in the list, beside which the JDK's own TLS classes fail to initialize.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TlsTunnel {

	/** the https hosts the app names */
	private static final String[] HOSTS = { "api.datingapp.example", "phone.datingapp.example" };
	private static final String ALIAS = "backend";
	private static final char[] PASS = "stand-in".toCharArray();

	private final int target;
	private final ServerSocket server;
	private final SSLContext tls;

	/** listens on 127.0.0.1 (any free port), tunnelling to the plain backend at targetPort */
	public TlsTunnel(int targetPort) throws IOException {
		target = targetPort;
		try {
			KeyStore keys = makeKeyStore();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASS);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			trust(keys.getCertificate(ALIAS));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		server = new ServerSocket(0, 50, InetAddress.getByName(BackendServer.HOST));
	}

	public int port() {
		return server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						daemon(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						}, "tls-tunnel-conn");
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "tls-tunnel");
		t.setDaemon(true);
		t.start();
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket raw) {
		Socket plain = null;
		try {
			InputStream in = raw.getInputStream();
			String head = readHead(in);
			if (!head.startsWith("CONNECT ")) {
				raw.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
				raw.close();
				return;
			}
			raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			raw.getOutputStream().flush();
			final SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw,
					raw.getInetAddress().getHostAddress(), raw.getPort(), true);
			ssl.setUseClientMode(false);
			ssl.startHandshake();
			final Socket backend = new Socket(BackendServer.HOST, target);
			plain = backend;
			daemon(new Runnable() {
				@Override
				public void run() {
					pump(backend, ssl);
				}
			}, "tls-tunnel-down");
			pump(ssl, backend);
		} catch (IOException e) {
			close(raw);
			close(plain);
		}
	}

	/** the CONNECT request line and headers, up to the blank line */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			b.write(c);
			byte[] a = b.toByteArray();
			int n = a.length;
			if (n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n') {
				break;
			}
		}
		return b.toString("ISO-8859-1");
	}

	/** copies from one side to the other until either closes, then closes both */
	private static void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// either side went away
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** a self-signed key pair for the app's https hosts, made by the JDK's keytool */
	private static KeyStore makeKeyStore() throws Exception {
		File dir = Files.createTempDirectory("backend-tls").toFile();
		File file = new File(dir, "backend.p12");
		StringBuilder san = new StringBuilder("SAN=");
		for (String h : HOSTS) {
			san.append("dns:").append(h).append(',');
		}
		san.append("ip:127.0.0.1");
		String pass = new String(PASS);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=backend-stand-in", "-ext", san.toString(),
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
				.redirectErrorStream(true).start();
		String said = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + said);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(file);
		try {
			ks.load(in, PASS);
		} finally {
			in.close();
		}
		file.delete();
		dir.delete();
		return ks;
	}

	/** the JVM's HttpsURLConnection trusts this certificate (and only it) from now on */
	private static void trust(Certificate cert) throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry(ALIAS, cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
	}
}
