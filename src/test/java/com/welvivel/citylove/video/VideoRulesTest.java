package com.welvivel.citylove.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.record.PublishVideoActivity;
import com.welvivel.citylove.camera.ui.record.helper.PublishVideoManager;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the video jobs rest on: paging of the video square and of comments, another's video
 * (follow, report, a comment I may only answer), an empty or refused comment, a refused load or
 * upload (the draft is kept), deleting a draft, the chosen cover kept.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

	private AppHost host;
	private VideoSteps steps;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		steps = new VideoSteps(host);
	}

	private static AdapterView<?> grid(Activity a) {
		return ((PullToRefreshGridView) a.findViewById(R.id.mVideoSquareGrd)).getRefreshableView();
	}

	/**
	 * the video square (nothing in the app opens it yet: started here after the log in as its
	 * caller would): 10 a page, newest first; pulling up adds the next page, then says there is no more
	 */
	@Test
	public void squareIsPaged() {
		Store.User me = steps.user("逛广场", 1);
		Store.User star = steps.user("明星", 2);
		for (int i = 1; i <= 12; i++) {
			steps.video(star, "视频" + i);
		}
		steps.signIn(me);
		Intent open = new Intent();
		open.putExtra(UserVideoSquareActivity.INTENT_MY_VIDEO_KEY, false);
		Activity square = host.launch(UserVideoSquareActivity.class, open);
		assertEquals("视频广场", AppHost.text(square, R.id.title));
		assertFalse(VideoSteps.shown(square, R.id.topRightBtn));
		AdapterView<?> grid = grid(square);
		assertTrue(steps.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10));
		assertTrue(AppHost.texts(VideoSteps.row(grid, 0)).contains("明星"));
		assertEquals("视频12", memoOf(grid, 0));
		assertEquals("视频3", memoOf(grid, 9));

		// the other users' videos of this run lie under hers: page after page until all are shown
		int total = steps.store.table("videos").size();
		PullToRefreshGridView pull = (PullToRefreshGridView) square.findViewById(R.id.mVideoSquareGrd);
		for (int shown = 10; shown < total; shown += 10) {
			final int next = Math.min(shown + 10, total);
			pull.setRefreshing(2);
			assertTrue(steps.await(() -> grid.getAdapter().getCount() == next));
		}
		assertEquals("视频2", memoOf(grid, 10));
		pull.setRefreshing(2);
		assertEquals("没有更多视频了", steps.toast("没有更多视频了"));
		assertEquals(total, grid.getAdapter().getCount());
	}

	private static String memoOf(AdapterView<?> grid, int pos) {
		return ((com.welvivel.citylove.video.entity.VideoInfoEntity) grid.getAdapter().getItem(pos)).getMemo();
	}

	/** another's video: its comments come 20 a page; I may answer hers but not delete it; follow; report */
	@Test
	public void anothersVideo() {
		Store.User me = steps.user("路人", 1);
		Store.User her = steps.user("她", 2);
		Map<String, Object> video = steps.video(her, "跳舞");
		for (int i = 1; i <= 22; i++) {
			steps.comment(video, her, "评论" + i);
		}
		steps.signIn(me);
		Intent open = new Intent();
		open.putExtra(UserVideoSquareActivity.INTENT_MY_VIDEO_KEY, false);
		Activity square = host.launch(UserVideoSquareActivity.class, open);
		AdapterView<?> grid = grid(square);
		assertTrue(steps.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		steps.pick(grid, 0);
		Activity page = steps.next();
		assertTrue(steps.await(() -> VideoSteps.shown(page, R.id.attent_btn)));
		assertEquals("关注", AppHost.text(page, R.id.attent_btn));
		assertEquals("评论 (22)", AppHost.text(page, R.id.comment_total_tv));
		AdapterView<?> comments = (AdapterView<?>) page.findViewById(R.id.pullRefreshView);
		assertTrue(steps.await(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 20 + 2));
		((com.welvivel.citylove.pull.widget.PullToRefreshView) comments).initRefresh(1);
		assertTrue(steps.await(() -> comments.getAdapter().getCount() == 22 + 2));

		steps.pick(comments, 0);
		assertEquals(java.util.Arrays.asList("回复", "取消"), AppHost.texts(AppHost.dialog().getWindow().getDecorView()));
		steps.menu("回复");
		assertEquals("回复 @她:", AppHost.text(page, R.id.edit_emoj_content));

		steps.tap(page, R.id.attent_btn);
		assertTrue(steps.await(() -> "已关注".equals(AppHost.text(page, R.id.attent_btn))));
		assertEquals(1, VideoSteps.rows(VideoSteps.rows(steps.store.table("friends"), "uid", me.uid), "user", her.uid).size());

		steps.tap(page, R.id.topRightImg);
		Activity menu = steps.next();
		assertTrue(VideoSteps.shown(menu, R.id.reportLayout));
		assertFalse(VideoSteps.shown(menu, R.id.deleteUserLayout));
		steps.tap(menu, R.id.reportLayout);
		host.back(menu, page);
		assertEquals("举报成功，我们会尽快处理", steps.toast("举报成功，我们会尽快处理"));
		Map<String, Object> report = VideoSteps.rows(steps.store.table("video_reports"), "vid", video.get("id")).get(0);
		assertEquals(me.uid, report.get("reporter"));
		assertEquals(12, report.get("type"));
		assertFalse(page.isFinishing());
	}

	/** an empty comment is not sent; one the server refuses (the video was deleted) shows its message and is kept */
	@Test
	public void emptyAndRefusedComments() {
		Store.User me = steps.user("评论者", 2);
		Map<String, Object> video = steps.video(me, "早餐");
		Activity mine = steps.myInfo(steps.signIn(me), R.id.myVideoLayout);
		AdapterView<?> grid = grid(mine);
		assertTrue(steps.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
		steps.pick(grid, 0);
		Activity page = steps.next();
		assertTrue(steps.await(() -> !VideoSteps.shown(page, R.id.thumbImg)));
		assertEquals("暂无评论", AppHost.text(page, R.id.msgInfoTv));

		steps.tap(page, R.id.btn_send_emoj_content);
		host.settle();
		assertTrue(VideoSteps.rows(steps.store.table("video_comments"), "vid", video.get("id")).isEmpty());

		synchronized (steps.store.table("videos")) {
			steps.store.table("videos").remove(video);
		}
		AppHost.type(page, R.id.edit_emoj_content, "还在吗");
		steps.tap(page, R.id.btn_send_emoj_content);
		assertEquals("视频不存在", steps.toast("视频不存在"));
		assertEquals("还在吗", AppHost.text(page, R.id.edit_emoj_content));
		assertEquals("评论 (0)", AppHost.text(page, R.id.comment_total_tv));
		assertTrue(VideoSteps.shown(page, R.id.msgInfoTv));
	}

	/** my videos refused (the session ended): the failure is told, the empty-list text is not shown */
	@Test
	public void refusedLoad() {
		Store.User me = steps.user("过期", 1);
		Activity home = steps.signIn(me);
		steps.endSession(me);
		Activity mine = steps.myInfo(home, R.id.myVideoLayout);
		assertEquals("获取信息失败", steps.toast("获取信息失败"));
		assertFalse(VideoSteps.shown(mine, R.id.errorInfo));
		assertFalse(VideoSteps.shown(mine, R.id.loadingLayout));
	}

	/** an upload the server refuses keeps the video as a draft; the draft is then deleted from 草稿箱 */
	@Test
	public void refusedUploadKeepsADraftThatCanBeDeleted() {
		Store.User me = steps.user("断线", 2);
		Activity home = steps.signIn(me);
		Activity mine = steps.myInfo(home, R.id.myVideoLayout);
		Activity pub = steps.record(mine, 2);
		steps.endSession(me);
		steps.tap(pub, R.id.topRightBtn);
		assertEquals("发布失败，视频已保存到草稿箱", steps.toast("发布失败，视频已保存到草稿箱"));
		assertFalse(pub.isFinishing());
		assertFalse(VideoSteps.shown(pub, R.id.upload_layout));
		assertEquals(1, PublishVideoManager.getInstance().getCacheVideoCount());
		String file = PublishVideoManager.getInstance().getPublishEntityLst().get(0).getCacheVideoPath();
		assertTrue(new java.io.File(file).exists());
		// a draft already: leaving asks nothing
		steps.tap(pub, R.id.back);
		assertTrue(pub.isFinishing());
		host.back(pub, mine);

		steps.tap(mine, R.id.topRightBtn);
		Activity drafts = steps.next();
		AdapterView<?> list = (AdapterView<?>) drafts.findViewById(R.id.mCacheVideoLst);
		assertEquals(1, list.getAdapter().getCount());
		steps.press(list, 0);
		steps.menu("删除");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, PublishVideoManager.getInstance().getCacheVideoCount());
		assertFalse(new java.io.File(file).exists());
	}

	/** the cover chosen is kept: the cover screen opens on it again */
	@Test
	public void chosenCoverIsKept() {
		Store.User me = steps.user("封面", 1);
		Activity mine = steps.myInfo(steps.signIn(me), R.id.myVideoLayout);
		Activity pub = steps.record(mine, 3);
		assertEquals(8, PublishVideoActivity.bitmapLst.size());

		steps.tap(pub, R.id.cover_img);
		Activity choose = steps.next();
		choose.onWindowFocusChanged(true);
		// the user touches the third frame of the strip
		View strip = choose.findViewById(R.id.rl_l);
		int frame = choose.findViewById(R.id.preview_fl).getWidth();
		int slot = (choose.getResources().getDisplayMetrics().widthPixels - frame) / 8;
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slot * 2 + slot / 2 + frame / 2, 10, 0);
		strip.dispatchTouchEvent(down);
		steps.tap(choose, R.id.topRightBtn);
		host.back(choose, pub);
		ImageView cover = (ImageView) pub.findViewById(R.id.cover_img);
		assertSame(PublishVideoActivity.bitmapLst.get(2), ((BitmapDrawable) cover.getDrawable()).getBitmap());

		steps.tap(pub, R.id.cover_img);
		Activity again = steps.next();
		again.onWindowFocusChanged(true);
		steps.tap(again, R.id.topRightBtn);
		host.back(again, pub);
		assertSame(PublishVideoActivity.bitmapLst.get(2), ((BitmapDrawable) cover.getDrawable()).getBitmap());
	}
}
