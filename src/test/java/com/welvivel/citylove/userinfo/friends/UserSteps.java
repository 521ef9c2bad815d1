package com.welvivel.citylove.userinfo.friends;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps a user takes in the friends, footprints, blacklist, settings and account-safety screens,
 * shared by the tests of this area (userinfo.friends and userinfo.setting).
 */
public class UserSteps {

	/** how long (real time) to wait for an answer of the backend on a loaded machine */
	static final long WAIT_MS = 20000;

	public final AppHost host;

	public UserSteps(AppHost host) {
		this.host = host;
		// each test is a fresh start of the app (the host's new process, whose tap guard has seen no
		// tap yet): no phone changed in an earlier test, nor the chat connection of the user logged
		// in before (a process that ends closes it)
		com.welvivel.citylove.userinfo.setting.bindphone.BindPhoneNextActivity.CHANGE_PHONE = null;
		SocketManager.getInstance(RuntimeEnvironment.getApplication()).shutdown();
	}

	/** logs in through the app's login screen and returns the home screen */
	public Activity home(String account, String password) {
		Activity login = host.launch(LoginActivity.class, null);
		AppHost.type(login, R.id.accountEt, account);
		AppHost.type(login, R.id.passwordEt, password);
		tap(login, R.id.loginBtn);
		Activity home = host.followAsked();
		assertNotNull("the app reached no screen after log in", home);
		return home;
	}

	/** logs in and opens the home screen's "我的" tab */
	public Activity myTab(String account, String password) {
		Activity home = home(account, password);
		tap(home, R.id.maintab_layout_5);
		return home;
	}

	/** a tap as a user makes it: after a pause (the app drops taps that follow too fast) */
	public void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	public void tap(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		v.performClick();
		host.settle();
	}

	/** settles until the condition holds */
	public boolean until(BooleanSupplier done) {
		return host.settleUntil(done, WAIT_MS);
	}

	/** taps and starts the screen the app asked for */
	public Activity open(Activity a, int id) {
		tap(a, id);
		return host.followAsked();
	}

	/** types into the input of the dialog shown last (EditTextDialog) */
	public static void typeInDialog(String text) {
		((TextView) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText(text);
	}

	/** taps a button of the dialog shown last */
	public void tapInDialog(int id) {
		tap(AppHost.dialog().findViewById(id));
	}

	/** picks an entry of the list dialog shown last (SimpleListDialog) */
	public void pickInDialog(int index) {
		ListView items = (ListView) AppHost.dialog().findViewById(R.id.dialog_simplelist_list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
		host.settle();
	}

	/** the list of a screen built on city_love_my_info_friends_layout */
	public static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
	}

	/** the user pulls the list of a screen up past its end (the gesture ends in a load of the next page) */
	public void pullUp(Activity a) {
		((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).setRefreshing(2);
		host.settle();
	}

	/** the row views of a list, as its adapter makes them */
	public static List<View> rows(ListView list) {
		List<View> out = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.add(adapter.getView(i, null, list));
		}
		return out;
	}

	/** the first text (nickname) of each row */
	public static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (View row : rows(list)) {
			out.add(AppHost.texts(row).isEmpty() ? "" : AppHost.texts(row).get(0));
		}
		return out;
	}

	/** taps the row of a list at this position */
	public void tapRow(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.settle();
	}

	/** presses the row of a list at this position long */
	public void pressRow(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		host.settle();
	}

	/** taps a view inside the row of a list at this position */
	public void tapInRow(ListView list, int position, int id) {
		tap(list.getAdapter().getView(position, null, list).findViewById(id));
	}
}
