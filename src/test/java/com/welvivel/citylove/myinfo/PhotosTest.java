/*
 * Drives the album screens and checks the backend store after each step: uploading a gallery
 * picture, paging through the photo browser, deleting through its menu and commenting on another
 * user's photo. It also covers refusals: an upload made without a session and then resent from its
 * failed cell, a delete of a photo the server no longer has, and a non-member paging past the
 * third of another user's photos. Native graphics mode applies to every test in the class.
 */
package com.welvivel.citylove.myinfo;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.photos.ImageBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My album: upload, browse, comment on another's photo, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	@Test
	public void uploadFromTheGallery() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("ph_up", "secret1", "Cora", 2);
		Activity album = s.open(s.myTab("ph_up", "secret1"), R.id.album);
		GridView grid = (GridView) album.findViewById(R.id.photosGrid);
		// With no photos stored the grid still has one cell, and one upload makes it two, so cell
		// 0 is the cell that starts an upload, not a photo.
		assertEquals(1, grid.getAdapter().getCount());
		s.tapItem(grid, 0);
		// Cell 0's dialog offers the button with id delete, and that button starts picking from
		// the gallery.
		s.tapInDialog(R.id.delete);
		s.pickAndCrop(album, Steps.picture("album", 0));
		assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> photos = Steps.photosOf(host.backend.store, u);
		assertEquals(1, photos.size());
		assertEquals(2, grid.getAdapter().getCount());
		String url = (String) photos.get(0).get("url");
		// The last path segment of the stored url is the key of the uploaded bytes in store.files.
		assertTrue(host.backend.store.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));
	}

	@Test
	public void browseMyPhotos() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("ph_browse", "secret1", "Dana", 2);
		Steps.photo(host.backend.store, u, 1000, "2015-03-01 10:00", "杭州西湖");
		Steps.photo(host.backend.store, u, 2000, "2015-04-01 18:30", "上海外滩");
		Activity album = s.open(s.myTab("ph_browse", "secret1"), R.id.album);
		GridView grid = (GridView) album.findViewById(R.id.photosGrid);
		// Two stored photos plus the upload cell make three cells.
		assertEquals(3, grid.getAdapter().getCount());
		// Cell 1 is the photo added second, so the grid lists the most recently added photo first
		// and page 1 of the browser holds the one added first.
		s.tapItem(grid, 1);
		Activity browser = s.follow();
		host.show(browser);
		assertTrue(AppHost.texts(browser).contains("上海外滩"));
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) browser.findViewById(R.id.imagebrowser_svp_pager);
		pager.setCurrentItem(1, false);
		s.settle();
		host.show(browser);
		assertTrue(AppHost.texts(browser).contains("2015-03-01 10:00"));
		// past the last photo the browser stops: two pages
		assertEquals(2, pager.getAdapter().getCount());
	}

	@Test
	public void deleteThroughTheBrowserMenu() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("ph_del", "secret1", "Emma", 2);
		Steps.photo(host.backend.store, u, 1000, "2015-03-01 10:00", "杭州西湖");
		Activity album = s.open(s.myTab("ph_del", "secret1"), R.id.album);
		GridView grid = (GridView) album.findViewById(R.id.photosGrid);
		// With one photo, cell 1 is that photo and cell 0 is the upload cell.
		s.tapItem(grid, 1);
		Activity browser = s.follow();
		Activity menu = s.open(browser, R.id.topRightImg);
		host.show(menu);
		s.tap(menu, R.id.deleteUserLayout);
		// Returning to the browser shows the confirm dialog, and its base_dialog_button2 carries
		// out the delete.
		host.back(menu, browser);
		s.tapInDialog(R.id.base_dialog_button2);
		assertEquals("照片删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Steps.photosOf(host.backend.store, u).size());
		host.back(browser, album);
		// Back in the album only the upload cell is left.
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void commentOnAnothersPhoto() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User owner = host.user("ph_owner", "secret1", "Fay", 2);
		host.user("ph_fan", "secret1", "Gus", 1);
		Steps.photo(host.backend.store, owner, 1000, "2015-03-01 10:00", "杭州西湖");
		Activity home = s.home("ph_fan", "secret1");
		// The comment goes out as a chat message, so the socket login is awaited before the space
		// is opened.
		assertTrue(host.settleUntil(() -> Utils.isSocketLogin, 20000));
		Activity space = s.openSpace(home, owner);
		s.tapItem((GridView) space.findViewById(R.id.photoGrd), 0);
		Activity browser = s.follow();
		host.show(browser);
		// Tapping the ready-made comment labelled 好漂亮 fills the input with its full sentence,
		// which send passes on unchanged.
		s.tapItem((GridView) browser.findViewById(R.id.commentGrd), "好漂亮");
		assertEquals("这张照片拍得真漂亮！", ((EditText) browser.findViewById(R.id.editContent)).getText().toString());
		s.tap(browser, R.id.send);
		assertEquals("消息已发送给对方！", ShadowToast.getTextOfLatestToast());
		assertTrue(host.settleUntil(() -> lastMessageTo(host, owner) != null, 20000));
		assertEquals("这张照片拍得真漂亮！", ((Map<?, ?>) lastMessageTo(host, owner).get("data")).get("msg"));
	}

	/**
	 * Scans the whole msg table under the store's lock and keeps overwriting the match, so it
	 * returns the last message appended for that receiver, or null if there is none. Both uids go
	 * through String.valueOf, so a recv stored as a number or as a string still matches.
	 */
	private static Map<String, Object> lastMessageTo(AppHost host, Store.User u) {
		Map<String, Object> last = null;
		synchronized (host.backend.store) {
			for (Map<String, Object> m : host.backend.store.table("msg")) {
				if (String.valueOf(u.uid).equals(String.valueOf(m.get("recv")))) {
					last = m;
				}
			}
		}
		return last;
	}

	@Test
	public void aRefusedUploadIsSentAgainFromItsCell() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("ph_retry", "secret1", "Mia", 2);
		Activity album = s.open(s.myTab("ph_retry", "secret1"), R.id.album);
		GridView grid = (GridView) album.findViewById(R.id.photosGrid);
		s.tapItem(grid, 0);
		s.tapInDialog(R.id.delete);
		// The user's sessions are taken out of the store and kept, so the upload is refused and
		// the same sessions can be put back later.
		Map<String, Integer> sessions = Steps.expire(host.backend.store, u);
		s.pickAndCrop(album, Steps.picture("retry", 0));
		assertEquals("请先登录，点击重新上传", ShadowToast.getTextOfLatestToast());
		// The failed upload keeps its cell, tagged -1 followed by _fail_signal, and shows the
		// failure mark on it.
		assertEquals(android.view.View.VISIBLE, grid.findViewWithTag("-1" + "_fail_signal").getVisibility());
		assertEquals(0, Steps.photosOf(host.backend.store, u).size());

		host.backend.store.sessions.putAll(sessions);
		// With the sessions restored, tapping that cell again resends the same picture, with no
		// new pick.
		s.tapItem(grid, 0);
		assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Steps.photosOf(host.backend.store, u).size());
		assertEquals(android.view.View.GONE, grid.findViewWithTag("-1" + "_fail_signal").getVisibility());
	}

	@Test
	public void aRefusedDeleteKeepsThePhoto() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("ph_keep", "secret1", "Nina", 2);
		Map<String, Object> photo = Steps.photo(host.backend.store, u, 1000, "2015-03-01 10:00", "杭州");
		Activity album = s.open(s.myTab("ph_keep", "secret1"), R.id.album);
		GridView grid = (GridView) album.findViewById(R.id.photosGrid);
		// A long press on cell 1, the only photo, opens the menu with the delete choice.
		s.pressItem(grid, 1);
		s.tapInDialog(R.id.delete);
		// meanwhile the photo went from the server (deleted on another device)
		synchronized (host.backend.store) {
			// The row is removed under the store's lock before the delete is confirmed, so the
			// server answers that the photo does not exist.
			host.backend.store.table("photos").remove(photo);
		}
		s.tapInDialog(R.id.button_yes);
		assertEquals("照片不存在", ShadowToast.getTextOfLatestToast());
		// The refused delete leaves the grid at the photo plus the upload cell.
		assertEquals(2, grid.getAdapter().getCount());
	}

	/** the photos of another user past the third are for members: a non-member is asked to pay */
	@Test
	public void anotherAlbumPastThreePhotosAsksForMembership() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User owner = host.user("ph_many", "secret1", "Olga", 2);
		host.user("ph_nonvip", "secret1", "Paul", 1);
		// Five photos, so i = 4 gives the fourth photo, the first a non-member may not see.
		for (int i = 1; i <= 5; i++) {
			Steps.photo(host.backend.store, owner, 1000 * i, "2015-03-0" + i + " 10:00", "第" + i + "张");
		}
		Activity space = s.openSpace(s.home("ph_nonvip", "secret1"), owner);
		s.tapItem((GridView) space.findViewById(R.id.photoGrd), 0);
		Activity browser = s.follow();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) browser.findViewById(R.id.imagebrowser_svp_pager);
		// Pages are numbered from 0, so moving to page 3 reaches the fourth photo and raises the
		// membership question.
		for (int page = 1; page <= 3; page++) {
			pager.setCurrentItem(page, false);
			s.settle();
		}
		assertTrue(Steps.dialogTexts().contains("查看4张以上的图片仅限会员使用，是否开通会员?"));
		s.tapInDialog(R.id.button_no);
		// Declining returns the pager to page 2, the third photo, the last one a non-member may
		// see.
		assertEquals(2, pager.getCurrentItem());
	}
}
