package com.welvivel.citylove;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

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
	private final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<Activity, ActivityController<?>>();
	private int shot;
	private boolean chatServiceCreated;

	private ServiceController<ChatService> chatService;
	private final java.util.Set<Activity> destroyed = new java.util.HashSet<Activity>();

	/** a host for a fresh start of the app (see newProcess) */
	public AppHost() throws Exception {
		newProcess();
		backend = BackendServer.start();
		// the device's media player plays every sound the app gives it, half a second long
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
		// the device is in the centre of Beijing (a test may move it) and has a back camera that
		// records (Camcorder)
		deviceAt(39.9087, 116.3975);
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
		// the app binds its chat service from the home screen: the host hands it the service's binder
		// and creates the service when the app binds it
		chatService = chatServiceToBind();
	}

	private static ServiceController<ChatService> chatServiceToBind() {
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), ChatService.class);
		ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, bind);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				bind.getComponent(), service.get().onBind(bind));
		return service;
	}

	/** starts an activity as the launcher would, and lets it settle */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
		}
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c.get());
		controllers.put(c.get(), c);
		settle();
		return c.get();
	}

	/**
	 * the user leaves the screen on top (Back, or it finished itself) and is back on the screen
	 * under it: the top one is destroyed, the one under it goes through the stop and restart it had
	 * while covered (its onPause/onStop, then onRestart/onStart/onResume) and settles
	 */
	public void back(Activity top, Activity under) {
		if (!top.isFinishing()) {
			top.finish();
		}
		if (destroyed.add(top)) {
			controllers.get(top).pause().stop().destroy();
		}
		controllers.get(under).pause().stop().restart().start().resume().postResume();
		settle();
	}

	/**
	 * runs the main looper and waits for the app's background work, until all is quiet; as on a
	 * device, a finished screen is destroyed, and the chat service lives while the app binds it
	 */
	public void settle() {
		for (Activity a : new ArrayList<Activity>(screens)) {
			if (a.isFinishing() && destroyed.add(a)) {
				controllers.get(a).pause().stop().destroy();
			}
		}
		if (chatServiceCreated && shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
			chatServiceCreated = false;
			chatService.destroy();
			chatService = chatServiceToBind();
		}
		if (!chatServiceCreated && !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
			chatServiceCreated = true;
			chatService.create();
		}
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		for (int i = 0; i < 600 && quiet < 6; i++) {
			main.idleFor(Duration.ofMillis(50));
			if (main.isIdle() && !requesting()) {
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

	/** true while a request of the app is on its way (RequestInformation's pool is busy) */
	public static boolean requesting() {
		try {
			java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) field(
					com.talvalia.lib.net.RequestInformation.class, "EXECUTOR").get(null);
			return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * settles until the condition holds (an answer of the backend shown, a screen asked for ...),
	 * for at most ms of real time (a loaded machine answers slowly); true when it held
	 */
	public boolean settleUntil(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		settle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			settle();
		}
		return done.getAsBoolean();
	}

	/** true once the app has asked for an activity that follow() has not started yet */
	public static boolean startAsked() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	/** starts the activity the app asked for last, if any; null when it asked for none */
	public Activity follow() {
		// Robolectric hands back the newest request first: that one is on top
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the older requests lie under it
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
		return followAsked();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	/**
	 * the user takes a moment before the next tap: the app's clock moves on 0.6 s (the app drops a
	 * tap that comes less than 0.5 s after the last one)
	 */
	public void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * follow() once the app has asked for a screen, waiting up to 20 s of real time for it (the
	 * backend's answer may come late on a loaded machine); null when none was asked
	 */
	public Activity followAsked() {
		settleUntil(new java.util.function.BooleanSupplier() {
			public boolean getAsBoolean() {
				return startAsked();
			}
		}, 20000);
		return follow();
	}

	/** waits up to 20 s of real time until the latest toast is this text; true when it is */
	public boolean toastShown(final String text) {
		return settleUntil(new java.util.function.BooleanSupplier() {
			public boolean getAsBoolean() {
				return text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		}, 20000);
	}

	/**
	 * the screen the caller started for a result (a picker, the camera, or one of the app's own
	 * screens the test ran) returns: the caller gets resultCode and data, as on a device
	 */
	public void answer(Activity caller, int resultCode, Intent data) {
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		shadowOf(caller).receiveResult(asked.intent, resultCode, data);
		settle();
	}

	/** the device's location, as its GPS reports it (the user allows locating) */
	public static void deviceAt(double lat, double lon) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
	}

	/**
	 * the device's camera records (robolectric.properties names it): when the app's MediaRecorder
	 * stops, the file at its output path holds the recording, and the device's media reader knows its
	 * length and its key frames, one for each second
	 */
	@Implements(MediaRecorder.class)
	public static class Camcorder extends ShadowMediaRecorder {
		private long startedAt;

		@Implementation
		@Override
		protected void start() {
			super.start();
			startedAt = SystemClock.uptimeMillis();
		}

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			long ms = SystemClock.uptimeMillis() - startedAt;
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
				out.write(new byte[(int) ms]);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
					String.valueOf(ms));
			for (int s = 0; s * 1000L <= ms; s++) {
				Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
				frame.eraseColor(android.graphics.Color.HSVToColor(new float[] { s * 36 % 360, 0.5f, 0.9f }));
				ShadowMediaMetadataRetriever.addFrame(getOutputPath(), s * 1000000L, frame);
			}
		}
	}

	/** the device's media reader gives the key frame nearest the time asked (robolectric.properties names it) */
	@Implements(MediaMetadataRetriever.class)
	public static class KeyFrames extends ShadowMediaMetadataRetriever {
		@Implementation
		@Override
		protected Bitmap getFrameAtTime(long timeUs, int option) {
			Bitmap nearest = super.getFrameAtTime((timeUs + 500000) / 1000000 * 1000000, option);
			return nearest != null ? nearest : super.getFrameAtTime(timeUs / 1000000 * 1000000, option);
		}
	}

	/**
	 * a new process of a fresh install, as when the app is started on a device: the state the app
	 * keeps in static fields (which Robolectric keeps from test to test in one JVM) starts empty:
	 * the preferences and device id are this test's, no cookie, no logged-in user or open chat
	 * socket, no screens, no recent tap. Call it before the test starts anything.
	 */
	public static void newProcess() {
		try {
			Class<?> sockets = Class.forName("com.welvivel.citylove.msg.socket.SocketManager");
			Object running = field(sockets, "instance").get(null);
			if (running != null) {
				sockets.getMethod("shutdown").invoke(running);
			}
			String[][] reset = { { "com.welvivel.citylove.msg.socket.SocketManager", "instance" },
					{ "com.talvalia.utils.SharedPreferenceTool", "instance" },
					{ "com.talvalia.utils.MobileConfig", "instance" },
					{ "com.talvalia.utils.LoadAddress", "instance" },
					{ "com.talvalia.lib.net.RequestInformation", "cookies" },
					{ "com.welvivel.citylove.ActivityStackManager", "instance" },
					{ "com.welvivel.citylove.CityLoveApplication", "userInfo" },
					{ "com.talvalia.utils.BtnClickUtils", "lastClickTime" },
					{ "com.talvalia.utils.Utils", "isSocketConnected" }, { "com.talvalia.utils.Utils", "isSocketLogin" },
					{ "com.talvalia.utils.Utils", "isExitLogin" }, { "com.talvalia.utils.Utils", "isAgainLogin" },
					{ "com.talvalia.utils.Utils", "isVistorUI" }, { "com.talvalia.utils.Utils", "isFindUI" } };
			for (String[] r : reset) {
				java.lang.reflect.Field f = field(Class.forName(r[0]), r[1]);
				f.set(null, f.getType() == long.class ? (Object) 0L : f.getType() == boolean.class ? (Object) false : null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static java.lang.reflect.Field field(Class<?> c, String name) throws NoSuchFieldException {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** the visible texts of a screen, in layout order */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	/** the visible texts under a view, in layout order (none when there is no view) */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v != null) {
			collect(v, out);
		}
		return out;
	}

	/** the text of a text view of a screen */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the dialog shown last (the test fails when none was shown) */
	public static Dialog dialog() {
		Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		org.junit.Assert.assertNotNull("no dialog", d);
		return d;
	}

	/** the text of the latest toast, null when none was shown */
	public static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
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
