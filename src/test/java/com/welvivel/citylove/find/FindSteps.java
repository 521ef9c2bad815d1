package com.welvivel.citylove.find;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.entity.FindItemEntity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Store;

import static org.robolectric.Shadows.shadowOf;

/** What the find tests do as the user (tap, pick a row, take a photo) and as the world around the app. */
final class FindSteps {

	private FindSteps() {
	}

	/**
	 * a new process of the app (the host's, with its media player able to play the app's sounds and
	 * the visitor list and find tab flags down: a visitor list left open by an earlier test would
	 * keep its visit notices away), and the other screen flags the find screens keep in static fields
	 */
	static AppHost start() throws Exception {
		Utils.isShowNewVistor = false;
		WifeFaceActivity.IS_AGAIN_UPFACE = false;
		return new AppHost();
	}

	/**
	 * the screen flags the app keeps in static fields, as they are with the find tab and the
	 * visitor list closed (a later test in this JVM starts from them)
	 */
	static void leave() {
		Utils.isVistorUI = false;
		Utils.isFindUI = false;
		WifeFaceActivity.IS_AGAIN_UPFACE = false;
	}

	/** a registered user; with a face photo when face is true */
	static Store.User user(AppHost host, String account, String nickname, int sex, boolean face) throws Exception {
		Store.User u = host.user(account, "secret1", nickname, sex);
		if (face) {
			u.info.put("face", BackendServer.fileUrl(host.backend.store.saveFile("jpg", jpeg(u.uid))));
		}
		return u;
	}

	/**
	 * users of this sex with a face who logged in after everyone else in the store, the last made
	 * the latest (they head the lists ordered by login)
	 */
	static Store.User[] latest(AppHost host, String prefix, int n, int sex) throws Exception {
		long latest = System.currentTimeMillis() / 1000;
		for (Store.User u : host.backend.store.users.values()) {
			Object t = u.get("login_time");
			if (t != null) {
				latest = Math.max(latest, Long.parseLong(t.toString()));
			}
		}
		Store.User[] users = new Store.User[n];
		for (int i = 0; i < n; i++) {
			users[i] = user(host, prefix + i, prefix + i, sex, true);
			users[i].info.put("login_time", latest + 100 + i);
		}
		return users;
	}

	/** a record of the world around the app (another user's, or one from before) */
	static void add(AppHost host, String table, java.util.Map<String, Object> row) {
		java.util.List<java.util.Map<String, Object>> t = host.backend.store.table(table);
		synchronized (t) {
			t.add(row);
		}
	}

	/** lets the app's animations run to their end */
	static void passTime(AppHost host) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		host.settle();
	}

	/** a small JPEG picture, different for each seed */
	static byte[] jpeg(int seed) throws Exception {
		BufferedImage img = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
		img.setRGB(seed % 48, 0, 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** the home screen's find tab, once the server's entries (not the built-in ones) are shown */
	static void findTab(AppHost host, Activity home) {
		tap(host, home.findViewById(R.id.maintab_layout_4));
		final AdapterView<?> extend = (AdapterView<?>) home.findViewById(R.id.findextendListView);
		host.settleUntil(() -> extend.getAdapter() != null && extend.getAdapter().getCount() > 0, 20000);
	}

	/** the row of a find list with this type, or -1 */
	static int row(AdapterView<?> list, String type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (type.equals(((FindItemEntity) list.getAdapter().getItem(i)).getType())) {
				return i;
			}
		}
		return -1;
	}

	/** the find tab's entry of this type */
	static FindItemEntity entry(Activity home, int listId, String type) {
		AdapterView<?> list = (AdapterView<?>) home.findViewById(listId);
		int i = row(list, type);
		return i < 0 ? null : (FindItemEntity) list.getAdapter().getItem(i);
	}

	/** taps the find tab's entry of this type and returns the screen it opens */
	static Activity open(AppHost host, Activity home, int listId, String type) {
		AdapterView<?> list = (AdapterView<?>) home.findViewById(listId);
		pick(host, list, row(list, type));
		return host.followAsked();
	}

	/** a tap a moment after the last one (the app drops taps closer than half a second) */
	static void tap(AppHost host, View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.performClick();
		host.settle();
	}

	/** taps a row of a list */
	static void pick(AppHost host, AdapterView<?> list, int pos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListAdapter ad = (ListAdapter) list.getAdapter();
		list.performItemClick(ad.getView(pos, null, list), pos, ad.getItemId(pos));
		host.settle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * the photo screen's front camera takes a picture: the host creates the preview surface (the app
	 * opens the camera then) and the user taps 拍照
	 */
	static void takePicture(AppHost host, Activity rect) throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		FrontCamera.picture = jpeg(7);
		SurfaceView preview = (SurfaceView) rect.findViewById(R.id.rectPhotoPreview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		tap(host, rect.findViewById(R.id.rectPhotoTakeBtn));
	}

	/** what another user's app gets from the backend (a GET of path?query with that user's session) */
	static JSONObject asUser(AppHost host, Store.User u, String pathAndQuery) throws Exception {
		String sid = host.backend.store.openSession(u);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.app.example/" + pathAndQuery).openConnection();
			c.setRequestProperty("Cookie", "sid=" + sid);
			InputStream in = c.getInputStream();
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return new JSONObject(answer);
		} finally {
			host.backend.store.sessions.remove(sid);
		}
	}
}
