/*
 * These tests cover the find tab, with each test starting from a fresh host and a sign-in. The
 * FindSteps helpers create users, and asUser acts for other users directly against the backend to
 * set up likes and visits or to read the expected answers. Each test then opens a tab entry and
 * checks the screens, dialogs and toasts against backend tables read by rows. FrontCamera is
 * registered as a shadow for the camera tests, and leave runs after each test.
 */
package com.welvivel.citylove.find;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.find.face.galleryhead.CoupleFaceDialog;
import com.welvivel.citylove.find.face.galleryhead.CoupleFaceHeartDialog;
import com.welvivel.citylove.find.face.galleryhead.Gallery3DActivity;
import com.welvivel.citylove.find.visiter.VisiterActivity;
import com.welvivel.citylove.login.OldLoginActivity;
import com.welvivel.citylove.pull.widget.PullToRefreshListView;
import com.welvivel.citylove.rectphoto.CoupleFaceActivity;
import com.welvivel.citylove.rectphoto.MatchFaceLoadingActivity;
import com.welvivel.citylove.rectphoto.RectPhoto;
import com.welvivel.citylove.register.RegisterNextActivity;
import com.welvivel.citylove.web.CacheWebViewActivity;
import com.welvivel.citylove.wxapi.ShareHelper;
import com.welvivel.citylove.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Store;

import static com.welvivel.citylove.find.FindSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The find tab's jobs, each from the log in: the tab's entries with their counts, liking or passing
 * on the women shown and the like list, the couple-face match with a picked face and its share,
 * the "star" match, taking a face photo to be matched with, the face test of a new device, and the
 * visitors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontCamera.class)
public class FindJobsTest {

	/**
	 * Delegates to the shared cleanup in FindSteps, so every test ends the same way.
	 */
	@After
	public void leaveTheFindTab() {
		leave();
	}

	/** the tab's counts come from the server; a visit while the tab is open marks 来访者 "new" */
	@Test
	public void theFindTabShowsWhoLikedAndVisitedMe() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "find_tab", "发现者", 1, true);
		Store.User fan = user(host, "find_tab_fan", "粉丝", 2, true);
		Store.User guest = user(host, "find_tab_guest", "来客", 2, false);
		// The like and the visit happen before sign-in, so both counts are 1 when the tab first
		// loads.
		asUser(host, fan, "find/like?user=" + me.uid);
		asUser(host, guest, "home/" + me.uid);
		Activity home = host.signIn("find_tab", "secret1");

		findTab(host, home);
		assertEquals("1人喜欢了你", entry(home, R.id.findHeadListView, "wife").getMemo());
		assertEquals("1位新访客", entry(home, R.id.findMiddleListView, "visit").getMemo());
		// The visit entry carries colour 1 together with the new-visitor memo.
		assertEquals(1, entry(home, R.id.findMiddleListView, "visit").getColor());
		assertTrue(AppHost.texts(home).contains("1位新访客"));

		// another user opens my space now: the chat socket tells the app, the entry shows "new"
		asUser(host, user(host, "find_tab_guest2", "又一位", 2, false), "home/" + me.uid);
		// The change arrives asynchronously after another user's visit, hence the wait of up to 20
		// s.
		assertTrue(host.settleUntil(() -> "new".equals(entry(home, R.id.findMiddleListView, "visit").getMemo()), 20000));

		// the web entries: 精品推荐 has its page, 同城活动 in the extend list opens its page
		assertNotNull(entry(home, R.id.findHeadListView, CityLoveFindFragment.PRODUCT_TYPE).getUrl());
		Activity page = open(host, home, R.id.findextendListView, "activity");
		assertTrue(page instanceof CacheWebViewActivity);
		String url = shadowOf((WebView) page.findViewById(R.id.mActivityAdWebView)).getLastLoadedUrl();
		// The page's URL is fetched with java.net.URL, so it must be reachable from the test JVM.
		assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h3>同城活动</h3>"));
	}

	/** 夫妻相: liking the woman on top shows our score, passing drops the next; 匹配结果 lists the liked */
	@Test
	public void likeOrPassOnTheWomenShown() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "find_wife", "相亲者", 1, true);
		// The woman shown on top is the last created, women[2], which is why the like is expected
		// to land on her.
		Store.User[] women = latest(host, "find_wife_w", 3, 2);
		Activity home = host.signIn("find_wife", "secret1");
		findTab(host, home);
		Activity wife = open(host, home, R.id.findHeadListView, "wife");
		assertTrue(wife instanceof WifeFaceActivity);
		// The wait's result is not asserted; the like below fails anyway if the card never
		// appeared.
		host.settleUntil(() -> AppHost.texts(wife).contains("find_wife_w2"), 20000);

		tap(host, wife.findViewById(R.id.loveUserBtn));
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof CoupleFaceHeartDialog, 20000));
		Dialog heart = ShadowDialog.getLatestDialog();
		List<Map<String, Object>> likes = rows(host, "likes", me.uid);
		assertEquals(1, likes.size());
		assertEquals(women[2].uid, likes.get(0).get("user"));
		// The score in the heart dialog must equal the score the backend stored with the like.
		assertEquals(String.valueOf(likes.get(0).get("score")), text(heart.getWindow().getDecorView(), R.id.faceScoreTv));
		heart.dismiss();
		// After the dialog closes, the liked card leaves, and women[1] becomes the next one shown.
		passTime(host);
		assertTrue(!AppHost.texts(wife).contains("find_wife_w2"));

		tap(host, wife.findViewById(R.id.noFeelUserBtn));
		passTime(host);
		// A pass goes to the "nolikes" table against the woman then on top.
		assertEquals(women[1].uid, rows(host, "nolikes", me.uid).get(0).get("user"));
		assertTrue(!AppHost.texts(wife).contains("find_wife_w1"));

		tap(host, wife.findViewById(R.id.topRightBtn));
		Activity liked = host.followAsked();
		assertTrue(liked instanceof LikeListActivity);
		assertTrue(host.settleUntil(() -> AppHost.texts(liked).contains("find_wife_w2"), 20000));
		// Liked users are listed with their score in the form "夫妻相 N 分".
		assertTrue(AppHost.texts(liked).contains("夫妻相 " + likes.get(0).get("score") + " 分"));
	}

	/** 找夫妻脸: a face picked in the gallery, the match shows our score; the result shared to 朋友圈 is reported */
	@Test
	public void matchWithAPickedFaceAndShareIt() throws Exception {
		AppHost host = start();
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Registers a package with this name so the package manager reports it installed for the
		// share path.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
		Store.User me = user(host, "find_gallery", "找脸的人", 2, true);
		Store.User[] men = latest(host, "find_gallery_m", 2, 1);
		Activity home = host.signIn("find_gallery", "secret1");
		findTab(host, home);
		Activity wife = open(host, home, R.id.findHeadListView, "wife");
		tap(host, wife.findViewById(R.id.couple_face));
		Activity gallery = host.followAsked();
		assertTrue(gallery instanceof Gallery3DActivity);
		final AdapterView<?> faces = (AdapterView<?>) gallery.findViewById(R.id.Gallery01);
		assertTrue(host.settleUntil(() -> faces.getAdapter().getCount() >= 2, 20000));
		// The gallery's first face is the latest created man, men[1].
		assertEquals(String.valueOf(men[1].uid), ((FindFaceDetailEntity) faces.getAdapter().getItem(0)).getUid());

		pick(host, faces, 0);
		final Dialog match = ShadowDialog.getLatestDialog();
		assertTrue(match instanceof CoupleFaceDialog);
		assertEquals("no share before a match", View.GONE, match.findViewById(R.id.share).getVisibility());
		tap(host, match.findViewById(R.id.continute));
		assertTrue(host.settleUntil(() -> match.findViewById(R.id.share).getVisibility() == View.VISIBLE, 20000));
		// The same match is asked of the backend as this user, so the dialog's score can be
		// checked against it.
		String score = asUser(host, me, "find/wifematch?user=" + men[1].uid).getString("similarity");
		assertEquals(score, text(match.getWindow().getDecorView(), R.id.result));
		assertEquals("find_gallery_m1", text(match.getWindow().getDecorView(), R.id.name_text));

		tap(host, match.findViewById(R.id.share));
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareHelper, 20000));
		tap(host, ShadowDialog.getLatestDialog().findViewById(R.id.share_wx_circle));
		// WeChat shares it and answers through the app's callback screen
		assertTrue(host.follow() instanceof WXEntryActivity);
		// The share is reported to the backend's "shares" table, and the type wxcircle stands for
		// the 朋友圈 target.
		assertTrue(host.settleUntil(() -> !rows(host, "shares", me.uid).isEmpty(), 20000));
		assertEquals("wxcircle", rows(host, "shares", me.uid).get(0).get("type"));
	}

	/** 明星范: the users my face looks most like, run through; the best one is the result */
	@Test
	public void theStarMatchShowsTheBestLikeness() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "find_star", "星探", 1, true);
		latest(host, "find_star_u", 2, 2);
		Activity home = host.signIn("find_star", "secret1");
		findTab(host, home);
		Activity star = open(host, home, R.id.findHeadListView, "star");
		assertTrue(star instanceof MatchFaceLoadingActivity);
		// The expected list is fetched up front, and its first entry is the one the result screen
		// must show.
		JSONArray stars = asUser(host, me, "find/star").getJSONArray("list");

		tap(host, star.findViewById(R.id.starFaceBtn));
		Activity result = afterTheScan(host);
		assertTrue(result instanceof CoupleFaceActivity);
		// the server lists the best first
		assertEquals(stars.getJSONObject(0).getString("score"), AppHost.text(result, R.id.result));
		assertEquals(stars.getJSONObject(0).getString("memo"), AppHost.text(result, R.id.result_text));
	}

	/** liking with no face of my own: the app asks for one, the photo taken is uploaded and used */
	@Test
	public void aFacePhotoTakenIsUploadedAndMatched() throws Exception {
		AppHost host = start();
		// This user has no face photo, so liking asks for one instead of scoring.
		Store.User me = user(host, "find_photo", "没照片", 1, false);
		latest(host, "find_photo_w", 1, 2);
		Activity home = host.signIn("find_photo", "secret1");
		findTab(host, home);
		Activity wife = open(host, home, R.id.findHeadListView, "wife");
		host.settleUntil(() -> AppHost.texts(wife).contains("find_photo_w0"), 20000);

		tap(host, wife.findViewById(R.id.loveUserBtn));
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("没有检测到你的脸，请上传一张清晰的正面照片", text(ask.getWindow().getDecorView(), R.id.msgTv));
		tap(host, ask.findViewById(R.id.button_yes));
		Activity rect = host.followAsked();
		assertTrue(rect instanceof RectPhoto);

		// Taking the picture goes through the FrontCamera shadow. The upload must finish and close
		// the photo screen.
		takePicture(host, rect);
		assertTrue(host.toastShown("上传成功"));
		assertTrue(rect.isFinishing());
		assertTrue(me.str("couple_face").length() > 0);
		// The stored path ends in the file's key. For example, "/up/abc.jpg" is looked up as
		// "abc.jpg" in the store's files.
		assertNotNull(host.backend.store.files.get(me.str("couple_face").substring(me.str("couple_face").lastIndexOf('/') + 1)));

		// Back on the wife screen, the pending like completes and shows its heart dialog.
		host.back(rect, wife);
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof CoupleFaceHeartDialog, 20000));
		assertEquals(1, rows(host, "likes", me.uid).size());
	}

	/** a new device's face test (the older start screen): the photo is matched with the users' faces */
	@Test
	public void aNewDevicesFaceTestShowsTheMatch() throws Exception {
		AppHost host = start();
		latest(host, "find_test_u", 2, 2);
		// The device is made to report a camera, and first_time opens the guide whose start button
		// leads to the photo screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Intent first = new Intent();
		first.putExtra("first_time", true);
		Activity guide = host.launch(OldLoginActivity.class, first);
		tap(host, guide.findViewById(R.id.start));
		Activity rect = host.followAsked();
		assertTrue(rect instanceof RectPhoto);

		takePicture(host, rect);
		Activity matching = host.followAsked();
		assertTrue(matching instanceof MatchFaceLoadingActivity);
		@SuppressWarnings("unchecked")
		ArrayList<FindFaceDetailEntity> faces = (ArrayList<FindFaceDetailEntity>) matching.getIntent()
				.getSerializableExtra(MatchFaceLoadingActivity.FACE_LIST_KEY);
		// The best score is the largest among the matched faces, parsed from strings. For example,
		// scores "71" and "85" give 85, and starting at 0 handles an empty list.
		int best = 0;
		for (FindFaceDetailEntity f : faces) {
			best = Math.max(best, Integer.parseInt(f.getScore()));
		}
		assertTrue(faces.size() >= 2);

		Activity result = afterTheScan(host);
		assertTrue(result instanceof CoupleFaceActivity);
		assertEquals("你与此用户夫妻相相似度高达" + best + "%", AppHost.text(result, R.id.result_text));
		tap(host, result.findViewById(R.id.button_register));
		// Reading the next started activity consumes it, so this must come right after the
		// register tap.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RegisterNextActivity.class.getName(), register.getComponent().getClassName());
		// The photo handed to the match screen must travel on to registration.
		assertEquals(matching.getIntent().getStringExtra(MatchFaceLoadingActivity.BITMAP_KEY), register.getStringExtra("bitmap"));
	}

	/** 来访者: who opened my space; one deleted, then all cleared */
	@Test
	public void visitorsAreListedDeletedAndCleared() throws Exception {
		AppHost host = start();
		Store.User me = user(host, "find_visit", "被访者", 1, false);
		Store.User first = user(host, "find_visit_a", "先来的", 2, false);
		Store.User second = user(host, "find_visit_b", "后到的", 2, false);
		asUser(host, first, "home/" + me.uid);
		asUser(host, second, "home/" + me.uid);
		Activity home = host.signIn("find_visit", "secret1");
		findTab(host, home);
		Activity visits = open(host, home, R.id.findMiddleListView, "visit");
		assertTrue(visits instanceof VisiterActivity);
		final ListView list = ((PullToRefreshListView) visits.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20000));
		// Visitors are listed newest first.
		assertEquals(List.of("后到的", "先来的"), names(visits));

		// The long press is sent straight to the listener with a null view. The dialog's first
		// option deletes the row at position 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		pick(host, (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_simplelist_list), 0);
		assertTrue(host.settleUntil(() -> list.getAdapter().getCount() == 1, 20000));
		assertEquals(List.of("先来的"), names(visits));

		// The top-right button opens the same kind of list dialog, and its first option clears all
		// visitors.
		tap(host, visits.findViewById(R.id.topRightBtn));
		pick(host, (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_simplelist_list), 0);
		assertTrue(host.settleUntil(() -> AppHost.texts(visits).contains("暂时还没有任何来访记录"), 20000));
		// The clear must reach the server, not only the screen.
		assertEquals(0, asUser(host, me, "find/visit?page=1").getJSONArray("list").length());
	}

	/* ---------------- helpers ---------------- */

	/** the screen the face scan goes on to: it shows each face for about 2.5 s of real time */
	private static Activity afterTheScan(AppHost host) {
		// The scan shows each face for about 2.5 s of real time, so up to 60 s is allowed before
		// following the started screen.
		host.settleUntil(AppHost::startAsked, 60000);
		return host.follow();
	}

	/** a copy of the backend's rows of a table with uid */
	static List<Map<String, Object>> rows(AppHost host, String table, int uid) {
		// The list is new, but it holds the store's own row maps.
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> t = host.backend.store.table(table);
		// Holds the table list's monitor while scanning it.
		synchronized (t) {
			for (Map<String, Object> r : t) {
				// Matches only rows whose uid is stored as an Integer equal to uid, so a row
				// holding the uid as a string is skipped.
				if (Integer.valueOf(uid).equals(r.get("uid"))) {
					out.add(r);
				}
			}
		}
		return out;
	}

	/**
	 * Returns the visitors' nicknames in list order, which visitorsAreListedDeletedAndCleared
	 * compares against the expected order.
	 */
	private static List<String> names(Activity visits) {
		ListView list = ((PullToRefreshListView) visits.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((com.welvivel.citylove.square.entity.UserDetailEntity) list.getAdapter().getItem(i)).getNickname());
		}
		return out;
	}
}
