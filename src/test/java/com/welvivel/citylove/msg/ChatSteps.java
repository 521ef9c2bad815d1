package com.welvivel.citylove.msg;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.msg.socket.SocketManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.ChatSocketServer;
import backend.Store;

/** What a user of the chat does on the screens: log in, open the message tab, a conversation, and wait. */
final class ChatSteps {

	static final String PASSWORD = "secret123";

	final AppHost host;

	ChatSteps(AppHost host) {
		this.host = host;
		// every test starts the app as a fresh process would, but this JVM keeps the app's static
		// state of the tests before (the host's new process sets back the click clock, which starts
		// anew in each test): the chat connection of the user logged in before (a process that ends
		// closes it) and the conversation on screen
		SocketManager.getInstance(RuntimeEnvironment.getApplication()).shutdown();
		try {
			Field f = SocketManager.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		CityLoveApplication.currChatMid = null;
	}

	/** a registered user with a name unique in this JVM */
	Store.User user(String nickname, int sex) {
		return host.user("m10_" + nickname + "_" + System.nanoTime(), PASSWORD, nickname, sex);
	}

	/** logs in through the login screen and waits for the home screen and its chat connection */
	Activity signIn(Store.User u) {
		Activity login = host.launch(LoginActivity.class, null);
		AppHost.type(login, R.id.accountEt, u.account);
		AppHost.type(login, R.id.passwordEt, PASSWORD);
		host.click(login, R.id.loginBtn);
		waitFor(AppHost::startAsked);
		Activity home = host.follow();
		waitFor(() -> online(u));
		return home;
	}

	/** the app's chat connection of this user is logged in at the chat server */
	static boolean online(Store.User u) {
		return Utils.isSocketLogin && ChatSocketServer.current().isOnline(u.uid);
	}

	/** settles until the condition holds (the backend answers on other threads), at most 30 s */
	boolean waitFor(BooleanSupplier done) {
		return host.settleUntil(done, 30000);
	}

	/** what the peer's phone gets next of that type, while the app runs on; null after 30 s */
	JSONObject next(ChatPeer peer, String type) {
		JSONObject[] m = new JSONObject[1];
		waitFor(() -> m[0] != null || (m[0] = peer.take(type)) != null);
		return m[0];
	}

	/** the message tab of the home screen: its conversation list */
	ListView msgTab(Activity home) {
		host.click(home, R.id.maintab_layout_3);
		return (ListView) home.findViewById(R.id.mConversationMsgLst);
	}

	/** taps a row of a list with a header (the pull-to-refresh lists), row 0 = the first item */
	void tapRow(ListView list, int row) {
		int pos = row + list.getHeaderViewsCount();
		View v = list.getChildAt(pos - list.getFirstVisiblePosition());
		list.performItemClick(v, pos, 0);
		host.settle();
	}

	/** the texts of one row of such a list */
	static String rowText(android.widget.AbsListView list, int row) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 2000);
		int header = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		View v = list.getChildAt(row + header - list.getFirstVisiblePosition());
		return v == null ? "" : String.join(" ", AppHost.texts(v));
	}

	/** the visible texts of a screen, as one string */
	static String screen(Activity a) {
		return String.join(" ", AppHost.texts(a));
	}
}
