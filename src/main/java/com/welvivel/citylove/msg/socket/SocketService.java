/*
 * Runs one line-based TCP chat connection across three threads: a daemon reader thread started by
 * each connect(), a single-thread executor that performs every write, and a main-looper Handler
 * that runs the heartbeat and delayed broadcasts. config must come before connect, which otherwise
 * returns at once. Socket, output stream, connecting flag and generation are shared and changed
 * under the instance lock; every background task remembers the generation it started with and
 * leaves shared state alone once that number has moved on.
 */
package com.welvivel.citylove.msg.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 聊天socket的工作者（由SocketManager驱动）：一个TCP连接，每行一条JSON消息（以"\n"结尾），
 * 每条消息带"type"。
 * <p>
 * 连上后先发广播SocketConnectReceiver.SUCC_CONNECT，再发登录消息
 * {"type":"login","validate":账号信息}；服务器以{"type":"login"}应答，DealSocketMsg据此置登录标志。
 * 收到的每一行交给SocketMsgFilter（在主线程回调监听者）；服务器的心跳应答由过滤器以消息100通知这里。
 * 连接断开（或连不上）时发广播SocketConnectReceiver.INTERRUP_CONNECT，由ChatService重新连接；
 * 连不上时广播延后RECONNECT_DELAY，免得反复重连。shutdown()主动关闭时不发广播。
 */
public class SocketService {

	/** SocketMsgFilter收到服务器心跳时发给handler的消息 */
	private static final int MSG_SERVER_HEART = 100;
	/** 心跳间隔 */
	private static final int HEART_INTERVAL = 30 * 1000;
	/** 超过这么久没有收到服务器的任何消息，视为连接已断 */
	private static final int HEART_TIMEOUT = 3 * HEART_INTERVAL;
	/** 连不上服务器时，过这么久再通知重连 */
	private static final int RECONNECT_DELAY = 5 * 1000;
	/**
	 * Limits only the connect call; no read timeout is set, so a silent server is caught by
	 * HEART_TIMEOUT instead.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;

	private Context context;
	private OnMsgReceiveListener listener;
	private SocketMsgFilter msgFilter;
	private String host;
	private int port;
	private String validate;

	private Socket socket;
	private OutputStream out;
	/** 每次connect()加一；旧连接的线程据此知道自己已被取代 */
	private int generation;
	private boolean isConnecting;
	private long lastReceiveTime;

	/**
	 * One thread, so messages leave in the order send() was called and never interleave on the
	 * stream.
	 */
	private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SERVER_HEART:
				Trace.d("socket heart ok");
				lastReceiveTime = System.currentTimeMillis();
				break;
			default:
				break;
			}
		}
	};

	/** 定时发心跳；太久没有收到服务器消息时断开（断开后由读线程发广播） */
	private Runnable heartTask = new Runnable() {

		@Override
		public void run() {
			Socket s;
			synchronized (SocketService.this) {
				s = socket;
			}
			if (s == null) {
				return;
			}
			// Example: 3 × 30 s = 90 s without any line closes the socket; readLine then fails in
			// the reader thread, which sends the interrupt broadcast.
			if (System.currentTimeMillis() - lastReceiveTime > HEART_TIMEOUT) {
				Trace.d("socket heart timeout");
				closeQuietly(s);
				return;
			}
			send("{\"type\":\"heart\"}");
			handler.postDelayed(this, HEART_INTERVAL);
		}
	};

	public SocketService(Context context) {
		if (context == null) {
			context = CityLoveApplication.mContext;
		}
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * 设置监听者与服务器地址、登录验证串
	 */
	public synchronized void config(OnMsgReceiveListener listener, String host, int port, String validate) {
		this.listener = listener;
		this.host = host;
		this.port = port;
		this.validate = validate;
		// A connection already running keeps the filter it captured at connect time; the new one
		// applies from the next connect.
		this.msgFilter = new SocketMsgFilter(handler, listener);
	}

	/**
	 * 连接服务器（后台线程）。已连上或正在连接同一地址时不重复连接。
	 */
	public synchronized void connect() {
		if (host == null || listener == null) {
			Trace.d("socket not config");
			return;
		}
		if (isConnecting || (socket != null && socket.isConnected() && !socket.isClosed())) {
			Trace.d("socket already connect");
			return;
		}
		isConnecting = true;
		// Raising the generation here makes an older reader thread stale, so its exit neither
		// clears the new socket nor broadcasts.
		final int myGeneration = ++generation;
		// Copied now so a config call during the attempt does not change its target.
		final String connHost = host;
		final int connPort = port;
		final String connValidate = validate;
		final SocketMsgFilter filter = msgFilter;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				runConnection(myGeneration, connHost, connPort, connValidate, filter);
			}
		}, "chat-socket");
		thread.setDaemon(true);
		thread.start();
	}

	private void runConnection(int myGeneration, String connHost, int connPort, String connValidate,
			SocketMsgFilter filter) {
		Socket s = new Socket();
		BufferedReader in;
		try {
			Trace.d("socket connect " + connHost + ":" + connPort);
			s.connect(new InetSocketAddress(connHost, connPort), CONNECT_TIMEOUT);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			// Checked under the lock so a shutdown or newer connect cannot land between the check
			// and publishing the socket.
			synchronized (this) {
				isConnecting = false;
				if (myGeneration != generation) {
					// 连接期间被shutdown或重新connect
					closeQuietly(s);
					return;
				}
				socket = s;
				out = s.getOutputStream();
				lastReceiveTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			Trace.d("socket connect fail:" + e.getMessage());
			closeQuietly(s);
			boolean current;
			synchronized (this) {
				isConnecting = false;
				current = myGeneration == generation;
			}
			// A stale attempt stays silent; broadcastInterrupt checks the generation again when
			// the delay ends.
			if (current) {
				broadcastInterrupt(myGeneration, RECONNECT_DELAY);
			}
			return;
		}

		// 先通知连接成功（ChatService据此同步离线消息），再登录
		context.sendBroadcast(new Intent(SocketConnectReceiver.SUCC_CONNECT));
		send(loginMsg(connValidate));
		// Drops any heartbeat still pending from an earlier connection before scheduling a fresh
		// one.
		handler.removeCallbacks(heartTask);
		handler.postDelayed(heartTask, HEART_INTERVAL);

		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Every line, blank ones included, counts as a sign of life before the empty
				// check.
				lastReceiveTime = System.currentTimeMillis();
				if (line.trim().length() > 0 && filter != null) {
					filter.filterMsg(line);
				}
			}
		} catch (IOException e) {
			Trace.d("socket read end:" + e.getMessage());
		}
		closeQuietly(s);
		boolean current;
		// A stale thread leaves socket and out alone because they may already belong to a newer
		// connection.
		synchronized (this) {
			current = myGeneration == generation;
			if (current) {
				socket = null;
				out = null;
			}
		}
		if (current) {
			// 服务器断开：不是主动关闭，通知重连
			Utils.isSocketConnected = false;
			Utils.isSocketLogin = false;
			broadcastInterrupt(myGeneration, 0);
		}
	}

	private String loginMsg(String connValidate) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", EnumMsgType.login.name());
			json.put("validate", connValidate == null ? "" : connValidate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private void broadcastInterrupt(final int myGeneration, int delay) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				synchronized (SocketService.this) {
					// So a shutdown or new connect during the delay suppresses the broadcast.
					if (myGeneration != generation) {
						return;
					}
				}
				context.sendBroadcast(new Intent(SocketConnectReceiver.INTERRUP_CONNECT));
			}
		}, delay);
	}

	/**
	 * 发送一条消息（一行JSON），在发送线程上写出。没有连接时丢弃。
	 */
	public void send(final String msg) {
		if (msg == null) {
			return;
		}
		sendExecutor.execute(new Runnable() {

			@Override
			public void run() {
				OutputStream o;
				Socket s;
				// Snapshot under the lock; the write happens outside it so a slow network does not
				// hold up connect or shutdown.
				synchronized (SocketService.this) {
					o = out;
					s = socket;
				}
				if (o == null) {
					Trace.d("socket not connect, drop msg");
					return;
				}
				try {
					synchronized (o) {
						// Newlines inside the message become spaces because one line is one
						// message: "a", newline, "b" goes out as "a b" followed by a single
						// newline.
						o.write((msg.replace("\n", " ") + "\n").getBytes("UTF-8"));
						o.flush();
					}
				} catch (IOException e) {
					Trace.d("socket send fail:" + e.getMessage());
					// 读线程随之结束并通知重连
					closeQuietly(s);
				}
			}
		});
	}

	/**
	 * 主动关闭连接：不发中断广播，不自动重连
	 */
	public synchronized void shutdown() {
		Trace.d("socket shutdown");
		// Raising the generation turns the running reader thread and any pending broadcast stale,
		// which is why no interrupt broadcast follows.
		generation++;
		isConnecting = false;
		handler.removeCallbacks(heartTask);
		if (socket != null) {
			closeQuietly(socket);
		}
		socket = null;
		out = null;
		Utils.isSocketConnected = false;
		Utils.isSocketLogin = false;
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// 关闭中
			}
		}
	}
}
