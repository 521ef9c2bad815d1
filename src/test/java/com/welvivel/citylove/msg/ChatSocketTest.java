package com.welvivel.citylove.msg;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.socket.SocketConnectReceiver;
import com.welvivel.citylove.msg.socket.service.ChatService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.ChatSocketServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat socket (msg/socket/*, ChatService, DealSocketMsg): the connection the home screen
 * opens to the host and port the login answer gives, its reconnection, its refused login, and the
 * messages it dispatches (visit, and the official account's private message).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSocketTest {

	private AppHost host;
	private ChatSteps steps;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		steps = new ChatSteps(host);
	}

	/** the network drops and comes back: the socket logs in again and fetches what was sent meanwhile */
	@Test
	public void reconnectsAfterNetworkLossAndSyncsMissedMessages() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity home = steps.signIn(alice);
		ListView list = steps.msgTab(home);

		network(false);
		assertTrue(steps.waitFor(() -> !ChatSocketServer.current().isOnline(alice.uid)));
		bobPhone.text(alice.uid, "你掉线了吗");
		host.settle();
		assertFalse(ChatSteps.rowText(list, 0).contains("你掉线了吗"));

		network(true);
		assertTrue(steps.waitFor(() -> ChatSteps.online(alice)));
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("你掉线了吗")));
		bobPhone.close();
	}

	/**
	 * the chat server refuses the login (the session ended on the server): the error is shown, and
	 * a message written then stays unsent, marked failed
	 */
	@Test
	public void refusedLoginLeavesTheMessageUnsent() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity home = steps.signIn(alice);
		bobPhone.text(alice.uid, "晚上好");
		ListView list = steps.msgTab(home);
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("晚上好")));
		steps.tapRow(list, 0);
		Activity chat = host.follow();

		host.backend.store.sessions.values().removeAll(Collections.singleton(alice.uid));
		network(false);
		network(true);
		assertTrue(steps.waitFor(() -> "登录验证失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(Utils.isSocketLogin);

		AppHost.type(chat, R.id.editContent, "收到吗");
		host.click(chat, R.id.send);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.sendFailImg).getVisibility());
		String mid = Utils.getChatMid(alice.uid + "", bob.uid + "");
		assertEquals(MsgDetailDBManager.SEND_FAIL, MsgDetailDBManager.getInstance().getChatList(mid, 1).get(1).getSendState());
		host.settle();
		assertNull(bobPhone.take("priv"));
		bobPhone.close();
	}

	/** the official account (uid 10000) notifies in its own layout; other users by name */
	@Test
	public void officialAccountNotifiesInItsOwnLayout() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		steps.signIn(alice);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Map<String, Object> notice = new LinkedHashMap<String, Object>();
		notice.put("msg", "欢迎来到同城交友");
		ChatSocketServer.current().sendPriv(10000, alice.uid, 0, notice, null);
		assertTrue(steps.waitFor(() -> shadowOf(nm).getNotification(100) != null));
		Notification official = shadowOf(nm).getNotification(100);
		assertNotNull(official.contentView);
		assertEquals(R.layout.city_love_nofication, official.contentView.getLayoutId());

		bobPhone.text(alice.uid, "在吗");
		assertTrue(steps.waitFor(() -> shadowOf(nm).getNotification(100) != official));
		assertEquals("Bob发来消息：在吗", shadowOf(nm).getNotification(100).tickerText.toString());
		bobPhone.close();
	}

	/** someone opens my space: the find tab gets its "new" mark */
	@Test
	public void visitMarksTheFindTab() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity home = steps.signIn(alice);
		host.click(home, R.id.maintab_layout_4); // seeing the find tab clears its mark
		steps.msgTab(home);
		View mark = home.findViewById(R.id.findNewTv);
		assertEquals(View.GONE, mark.getVisibility());

		assertEquals(200, bobPhone.visit(alice.uid));
		assertTrue(steps.waitFor(() -> mark.getVisibility() == View.VISIBLE));
		bobPhone.close();
	}

	/**
	 * the chat service is started (as Android does on startService) while the home screen binds it,
	 * and goes with the home screen: the socket's shutdown broadcast reaches it once, then not at all
	 */
	@Test
	public void chatServiceListensOnceAndNotWhenGone() throws Exception {
		Activity home = steps.signIn(steps.user("Alice", 2));
		Context app = RuntimeEnvironment.getApplication();
		ChatService[] service = new ChatService[1];
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ((ChatService.MyBinder) binder).getService1();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app.bindService(new Intent(app, ChatService.class), conn, Context.BIND_AUTO_CREATE);
		host.settle();
		app.unbindService(conn);
		service[0].onStartCommand(new Intent(app, ChatService.class), 0, 1);
		assertEquals(1, listeners(service[0]));

		home.finish();
		host.settle();
		assertEquals(0, listeners(service[0]));
	}

	/** the receivers of the socket's shutdown broadcast that restart the socket through this service */
	private static int listeners(ChatService service) {
		int n = 0;
		for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(SocketConnectReceiver.INTERRUP_CONNECT))) {
			if (r instanceof SocketConnectReceiver && ((SocketConnectReceiver) r).listener == service) {
				n++;
			}
		}
		return n;
	}

	/** the phone loses or regains its network, as Android tells the app */
	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
	}
}
