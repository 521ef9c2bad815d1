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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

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

	public AppHost() throws Exception {
		backend = BackendServer.start();
	}

	/** starts an activity as the launcher would, and lets it settle */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
		}
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c.get());
		settle();
		return c.get();
	}

	/** runs the main looper and waits for the app's background work, until all is quiet */
	public void settle() {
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
		Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent last = null;
		while (next != null) {
			last = next;
			next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
