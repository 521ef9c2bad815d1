package com.welvivel.citylove.userinfo.friends;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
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

	public UserSteps(AppHost host) throws Exception {
		this.host = host;
		// each test is a fresh start of the app: the tap guard has seen no tap yet (its time of
		// the last tap would otherwise come from the clock of an earlier test)
		Field last = BtnClickUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0L);
		// nor a phone changed in an earlier test, nor the chat connection of the user logged in
		// before (a process that ends closes it)
		com.welvivel.citylove.userinfo.setting.bindphone.BindPhoneNextActivity.CHANGE_PHONE = null;
		SocketManager.getInstance(RuntimeEnvironment.getApplication()).shutdown();
	}

	/** logs in through the app's login screen and returns the home screen */
	public Activity home(String account, String password) {
		Activity login = host.launch(LoginActivity.class, null);
		AppHost.type(login, R.id.accountEt, account);
		AppHost.type(login, R.id.passwordEt, password);
		tap(login, R.id.loginBtn);
		Activity home = next();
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

	/** starts the screen the app asks for (waiting for the answer that makes it ask) */
	public Activity next() {
		until(AppHost::startAsked);
		return host.follow();
	}

	/** taps and starts the screen the app asked for */
	public Activity open(Activity a, int id) {
		tap(a, id);
		return next();
	}

	/** waits for a toast with this text */
	public boolean toastShown(String text) {
		return until(() -> text.equals(toast()));
	}

	public static String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	/** types into the input of the dialog shown last (EditTextDialog) */
	public static void typeInDialog(String text) {
		((TextView) dialog().findViewById(R.id.dialog_edittext_enter)).setText(text);
	}

	/** taps a button of the dialog shown last */
	public void tapInDialog(int id) {
		tap(dialog().findViewById(id));
	}

	/** picks an entry of the list dialog shown last (SimpleListDialog) */
	public void pickInDialog(int index) {
		ListView items = (ListView) dialog().findViewById(R.id.dialog_simplelist_list);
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
			out.add(texts(row).isEmpty() ? "" : texts(row).get(0));
		}
		return out;
	}

	/** the visible texts of a view */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			out.add(((TextView) v).getText().toString().trim());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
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
