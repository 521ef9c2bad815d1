package com.welvivel.citylove.chatroom;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ui.VoiceHomeHallFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.ChatSocketServer;
import backend.Store;

/**
 * What the voice hall and chat room tests share: signing in and waiting for the backend's answers
 * (a loaded machine answers slowly), the hall tab, dialogs, and another user's phone on the chat
 * socket (Device).
 */
final class RoomJobs {

	static final long WAIT = 20000;

	private RoomJobs() {
	}

	/** logs in through the login screen and returns the home screen, with the chat socket logged in */
	static Activity signIn(AppHost host, String account, String pwd) throws Exception {
		freshRoomState();
		Activity home = host.signIn(account, pwd);
		final Store.User u = host.backend.store.byAccount(account);
		host.settleUntil(() -> Utils.isSocketLogin && ChatSocketServer.current().isOnline(u.uid), WAIT);
		return home;
	}

	/**
	 * a new process has no room (AppHost.newProcess starts the rest afresh): the room manager
	 * kept in a static field from the tests before leaves its room and starts anew
	 */
	static void freshRoomState() throws Exception {
		ChatRoomManager m = ChatRoomManager.getInstance();
		if (m.getCurrRoomGid() != 0) {
			m.setChangeRoom(true);
			m.onCloseChatRoom();
		}
		java.lang.reflect.Field f = ChatRoomManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** the voice hall tab of the home screen, shown and loaded */
	static VoiceHomeHallFragment hall(AppHost host, Activity home) throws Exception {
		host.click(home, R.id.maintab_layout_2);
		java.lang.reflect.Field f = home.getClass().getDeclaredField("voiceHallFragment");
		f.setAccessible(true);
		final VoiceHomeHallFragment hall = (VoiceHomeHallFragment) f.get(home);
		host.settleUntil(() -> hall.getView() != null
				&& hall.getView().findViewById(R.id.loadingLayout).getVisibility() != View.VISIBLE, WAIT);
		return hall;
	}

	/** taps a view as a user does: not within the app's double-tap interval of the last tap */
	static void tap(AppHost host, View v) {
		host.pause();
		v.performClick();
		host.settle();
	}

	/** waits until the latest toast reads the text */
	static boolean toast(AppHost host, final String text) {
		return host.toastShown(text);
	}

	/** waits until the screen shows the text */
	static boolean shows(AppHost host, final Activity a, final String text) {
		boolean ok = host.settleUntil(() -> AppHost.texts(a).contains(text), WAIT);
		if (!ok) {
			System.out.println("not shown: " + text + " in " + AppHost.texts(a));
		}
		return ok;
	}

	/** waits until some text of the screen contains the part */
	static boolean showsPart(AppHost host, final Activity a, final String part) {
		return host.settleUntil(() -> {
			for (String t : AppHost.texts(a)) {
				if (t.contains(part)) {
					return true;
				}
			}
			return false;
		}, WAIT);
	}

	/**
	 * the texts of every row of a list as its adapter draws them (rows scrolled out of the small
	 * screen included)
	 */
	static List<String> rows(android.widget.AbsListView list) {
		List<String> out = new ArrayList<String>();
		android.widget.ListAdapter a = (android.widget.ListAdapter) list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			collect(row, out);
		}
		return out;
	}

	/** waits until a row of the list reads the text */
	static boolean listed(AppHost host, final android.widget.AbsListView list, final String text) {
		boolean ok = host.settleUntil(() -> rows(list).contains(text), WAIT);
		if (!ok) {
			System.out.println("not listed: " + text + " in " + rows(list));
		}
		return ok;
	}

	static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof android.widget.TextView) {
			CharSequence t = ((android.widget.TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** the dialog shown last (null when none is showing) */
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** taps the entry of the list dialog shown last that reads the text */
	static void pick(AppHost host, String text) {
		ListView list = (ListView) dialog().findViewById(R.id.dialog_list_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(list.getAdapter().getItem(i))) {
				AdapterView.OnItemClickListener l = list.getOnItemClickListener();
				l.onItemClick(list, null, i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** taps the first button (yes) of the prompt dialog shown last */
	static void confirm(AppHost host) {
		dialog().findViewById(R.id.button_yes).performClick();
		host.settle();
	}

	/** a registered user with a unique account made from the name */
	static Store.User user(AppHost host, String name, String nickname) {
		return host.user(name + "_" + System.nanoTime(), "123456", nickname, 1);
	}

	/** a room owned by the user, as chat/create keeps it */
	static Map<String, Object> room(AppHost host, Store.User owner, String name) {
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("uid", owner.uid);
		r.put("pic", "");
		r.put("manager", "");
		r.put("status", 1);
		r.put("add_time", now);
		r.put("start_time", now);
		r.put("share_total", 0);
		r.put("online", new ArrayList<Integer>());
		r.put("name", name);
		synchronized (host.backend.store) {
			host.backend.store.table("rooms").add(r);
		}
		return r;
	}

	/** the messages the backend keeps for a room */
	static List<Map<String, Object>> roomMessages(AppHost host, int gid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (host.backend.store) {
			for (Map<String, Object> m : host.backend.store.table("chatroom_msg")) {
				if (String.valueOf(gid).equals(String.valueOf(m.get("gid")))) {
					out.add(m);
				}
			}
		}
		return out;
	}

	/**
	 * another user's phone: logged in on the chat socket (as the app does after its HTTP log in),
	 * sending room messages and keeping what the chat server hands it
	 */
	static final class Device {
		final Store.User user;
		final List<JSONObject> got = Collections.synchronizedList(new ArrayList<JSONObject>());
		private final Socket socket;
		private final OutputStream out;

		Device(AppHost host, Store.User user) throws Exception {
			this.user = user;
			host.backend.store.openSession(user);
			socket = new Socket("127.0.0.1", host.backend.chatPort());
			out = socket.getOutputStream();
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread t = new Thread(() -> {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						got.add(new JSONObject(line));
					}
				} catch (Exception e) {
					// closed
				}
			});
			t.setDaemon(true);
			t.start();
			send(new JSONObject().put("type", "login").put("validate", new JSONObject().put("uid", user.uid).toString()));
			waitFor(host, "login");
		}

		void send(JSONObject msg) throws Exception {
			synchronized (out) {
				out.write((msg.toString() + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}

		/** a room message from this user */
		JSONObject group(int gid, String msgType) throws Exception {
			return new JSONObject().put("type", "group").put("gid", gid).put("msg_type", msgType).put("uid", user.uid)
					.put("nickname", user.str("nickname")).put("face", "").put("vip", "0").put("charm", "0").put("grade", "0");
		}

		/** waits until the chat server has handed this phone a message of the type (or msg_type) */
		JSONObject waitFor(AppHost host, final String type) {
			host.settleUntil(() -> find(type) != null, WAIT);
			return find(type);
		}

		JSONObject find(String type) {
			synchronized (got) {
				for (JSONObject m : got) {
					if (type.equals(m.optString("type")) || type.equals(m.optString("msg_type"))) {
						return m;
					}
				}
			}
			return null;
		}

		void close() throws Exception {
			socket.close();
		}
	}
}
