package com.welvivel.citylove;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Store;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.msg.socket.service.ChatService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host for the app under Robolectric: starts the backend stand-in, starts the
 * activities the app asks for, lets the main looper and the background work run, and shows each
 * screen reached (its class and visible texts, and a PNG under target/screens/).
 */
public class AppHost {

	public final BackendServer backend;
	public final List<Activity> screens = new ArrayList<Activity>();
	private int shot;
	private boolean chatServiceCreated;

	private final ServiceController<ChatService> chatService;

	public AppHost() throws Exception {
		backend = BackendServer.start();
		// the app binds its chat service from the home screen: the host hands it the service's binder
		// and creates the service when the app binds it
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), ChatService.class);
		chatService = Robolectric.buildService(ChatService.class, bind);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				bind.getComponent(), chatService.get().onBind(bind));
	}

	/** starts an activity as the launcher would, and lets it settle */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
		}
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c.get());
		settle();
		return c.get();
	}

	/** runs the main looper and waits for the app's background work, until all is quiet */
	public void settle() {
		if (!chatServiceCreated && !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
			chatServiceCreated = true;
			chatService.create();
		}
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		for (int i = 0; i < 200 && quiet < 6; i++) {
			main.idleFor(Duration.ofMillis(50));
			if (main.isIdle()) {
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** starts the activity the app asked for last, if any; null when it asked for none */
	public Activity follow() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent last = null;
		while (next != null) {
			last = next;
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (last == null || last.getComponent() == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(last.getComponent().getClassName());
			return launch(cls, last);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** a registered user in the backend, as registration through the app leaves one */
	public Store.User user(String account, String password, String nickname, int sex) {
		Store.User u = backend.store.newUser("test-device");
		u.account = account;
		u.password = Utils.encryption(password);
		u.step = Store.STEP_DONE;
		u.info.put("nickname", nickname);
		u.info.put("sex", sex);
		u.info.put("age", 25);
		return u;
	}

	/** logs in through the app's login screen and returns the screen the app goes on to */
	public Activity signIn(String account, String password) {
		Activity login = launch(LoginActivity.class, null);
		type(login, R.id.accountEt, account);
		type(login, R.id.passwordEt, password);
		click(login, R.id.loginBtn);
		return follow();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	/** the visible texts of a screen, in layout order */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** prints the screen (class and visible texts) and saves its picture */
	public void show(Activity a) {
		System.out.println("SCREEN " + a.getClass().getName() + " " + texts(a));
		View root = a.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName())));
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			System.out.println("could not save the screen: " + e);
		}
	}
}
