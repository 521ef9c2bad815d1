/*
 * Exercises the video features through the real screens of the app, hosted by Robolectric against
 * an in-process store. Before each test a new AppHost and VideoSteps are built. A test creates
 * users through steps, signs in, navigates with taps and host.back, and then checks both the
 * visible text and the store's tables and files. Screens reached by a tap are picked up with
 * steps.next, and asynchronous work such as uploads, downloads and refreshes is polled with
 * steps.await.
 */
package com.welvivel.citylove.video;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.record.ChooseVideoThumbActivity;
import com.welvivel.citylove.camera.ui.record.MediaRecorderActivity;
import com.welvivel.citylove.camera.ui.record.PublishVideoActivity;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The video jobs, each from the log in: my videos (我的 → 我的视频), recording and publishing one with
 * its cover, a video's page (play, comment, delete a comment, delete the video), the drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

	/**
	 * Built anew before each test, so no screens or store rows leak from one test into the next.
	 */
	private AppHost host;
	private VideoSteps steps;

	@Before
	public void start() throws Exception {
		// Runs before each test; steps is tied to this host, and its store is the store these
		// assertions read.
		host = new AppHost();
		steps = new VideoSteps(host);
	}

	/** 我的视频 is empty; 拍视频 records 3 s, the cover is chosen, 发布 uploads it with its text */
	@Test
	public void recordAndPublishAVideo() {
		Store.User me = steps.user("拍客", 2);
		Activity mine = steps.myInfo(steps.signIn(me), R.id.myVideoLayout);
		host.show(mine);
		// The message passed is every text on the screen, so a failure shows what was displayed
		// instead of the empty-list line.
		assertTrue(AppHost.texts(mine).toString(), AppHost.texts(mine).contains("小伙伴~你还没发布个人视频哦"));

		steps.tap(mine, R.id.btn_start_video_record);
		Activity rec = steps.next();
		assertTrue(rec instanceof MediaRecorderActivity);
		steps.tap(rec, R.id.record_btn);
		// Three seconds of recording are let pass; the time label then reads 3 out of a 10-second
		// limit.
		steps.wait(3);
		assertEquals("00:03 / 00:10", AppHost.text(rec, R.id.record_time_tv));
		steps.tap(rec, R.id.record_btn);
		Activity pub = steps.next();
		assertTrue(pub instanceof PublishVideoActivity);
		// The publish screen is used only after its cover tip appears.
		assertTrue(steps.await(() -> "点击封面更换".equals(AppHost.text(pub, R.id.cover_tip_tv))));

		steps.tap(pub, R.id.cover_img);
		Activity choose = steps.next();
		assertTrue(choose instanceof ChooseVideoThumbActivity);
		host.show(choose);
		steps.tap(choose, R.id.topRightBtn);
		// The chosen cover is confirmed, then control returns to the publish screen before the
		// text is typed.
		host.back(choose, pub);
		((EditText) pub.findViewById(R.id.memo_edit)).setText("第一个视频");
		// The progress view is kept before publishing so it can be read after the screen has
		// finished.
		TextView progress = (TextView) pub.findViewById(R.id.upload_progress_tv);
		steps.tap(pub, R.id.topRightBtn);
		assertTrue(steps.await(pub::isFinishing));
		assertEquals("100%", progress.getText().toString());
		assertEquals("发布成功", steps.toast("发布成功"));

		List<Map<String, Object>> videos = VideoSteps.rows(steps.store.table("videos"), "uid", me.uid);
		assertEquals(1, videos.size());
		assertEquals("第一个视频", videos.get(0).get("memo"));
		// img_file names a key in the store's saved files; the uploaded cover must have a
		// non-empty entry there.
		assertTrue(steps.store.files.get(videos.get(0).get("img_file")).length > 0);

		// back on my videos, a pull down shows it
		host.back(pub, mine);
		((PullToRefreshGridView) mine.findViewById(R.id.mVideoSquareGrd)).setRefreshing(1);
		AdapterView<?> grid = ((PullToRefreshGridView) mine.findViewById(R.id.mVideoSquareGrd)).getRefreshableView();
		assertTrue(steps.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
		host.show(mine);
	}

	/** my video's page: it downloads and plays, shows the comments; I comment, delete my comment, then the video */
	@Test
	public void myVideoPageCommentAndDelete() {
		Store.User me = steps.user("主人", 2);
		Store.User fan = steps.user("粉丝", 1);
		// The video and the fan's comment are put into the store before sign-in, so the first
		// loads already include them.
		Map<String, Object> video = steps.video(me, "海边");
		steps.comment(video, fan, "好看");
		Activity mine = steps.myInfo(steps.signIn(me), R.id.myVideoLayout);
		AdapterView<?> grid = ((PullToRefreshGridView) mine.findViewById(R.id.mVideoSquareGrd)).getRefreshableView();
		assertTrue(steps.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
		steps.pick(grid, 0);
		Activity page = steps.next();
		assertTrue(page instanceof VideoDetailActivity);
		// the video is fetched, then plays in place of its picture
		assertTrue(steps.await(() -> !VideoSteps.shown(page, R.id.thumbImg)));
		String name = String.valueOf(video.get("video_file"));
		// The download lands under VIDEO_PATH with the stored video_file name as its file name.
		assertTrue(new java.io.File(com.talvalia.utils.FileUtil.VIDEO_PATH + name).length() > 0);
		assertEquals("海边", AppHost.text(page, R.id.memo_tv));
		assertEquals("评论 (1)", AppHost.text(page, R.id.comment_total_tv));
		AdapterView<?> comments = (AdapterView<?>) page.findViewById(R.id.pullRefreshView);
		assertTrue(steps.await(() -> comments.getAdapter() != null && AppHost.texts(VideoSteps.row(comments, 0)).contains("好看")));

		AppHost.type(page, R.id.edit_emoj_content, "谢谢喜欢");
		steps.tap(page, R.id.btn_send_emoj_content);
		assertTrue(steps.await(() -> "评论 (2)".equals(AppHost.text(page, R.id.comment_total_tv))));
		assertEquals(1, VideoSteps.rows(steps.store.table("video_comments"), "msg", "谢谢喜欢").size());
		// The new comment is at row 0, ahead of the fan's older one, and the input box is cleared
		// afterwards.
		assertTrue(AppHost.texts(VideoSteps.row(comments, 0)).contains("谢谢喜欢"));
		assertEquals("", AppHost.text(page, R.id.edit_emoj_content));

		steps.pick(comments, 0);
		// Picking my own comment opens a menu whose 删除 item removes it from the store and drops
		// the count back to 1.
		steps.menu("删除");
		assertTrue(steps.await(() -> "评论 (1)".equals(AppHost.text(page, R.id.comment_total_tv))));
		assertTrue(VideoSteps.rows(steps.store.table("video_comments"), "msg", "谢谢喜欢").isEmpty());
		assertTrue(AppHost.texts(VideoSteps.row(comments, 0)).contains("好看"));

		// the menu of my own video offers to delete it
		steps.tap(page, R.id.topRightImg);
		Activity menu = steps.next();
		// In my own video's menu, this layout deletes the video; the page then finishes and the
		// store row is gone.
		steps.tap(menu, R.id.deleteUserLayout);
		host.back(menu, page);
		assertTrue(steps.await(page::isFinishing));
		assertTrue(VideoSteps.rows(steps.store.table("videos"), "uid", me.uid).isEmpty());
		host.back(page, mine);
		assertEquals(0, grid.getAdapter().getCount());
		// With no videos left, the grid is empty and the empty-list message shows again.
		assertEquals("小伙伴~你还没发布个人视频哦", AppHost.text(mine, R.id.errorInfo));
	}

	/** a recording left unpublished goes to the drafts; from 草稿箱 it plays and is published */
	@Test
	public void draftPlayedAndPublished() {
		Store.User me = steps.user("草稿", 1);
		Activity home = steps.signIn(me);
		Activity mine = steps.myInfo(home, R.id.myVideoLayout);
		steps.tap(mine, R.id.btn_start_video_record);
		Activity rec = steps.next();
		steps.tap(rec, R.id.record_btn);
		steps.wait(2);
		steps.tap(rec, R.id.record_btn);
		Activity pub = steps.next();
		assertTrue(steps.await(() -> "点击封面更换".equals(AppHost.text(pub, R.id.cover_tip_tv))));
		steps.tap(pub, R.id.back);
		android.app.AlertDialog ask = (android.app.AlertDialog) AppHost.dialog();
		// The positive button of the leave dialog keeps the recording as a draft and closes the
		// publish screen.
		steps.tap(ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertTrue(pub.isFinishing());
		assertEquals("已保存到草稿箱", steps.toast("已保存到草稿箱"));

		// my videos again: the badge counts one draft
		host.back(pub, mine);
		steps.tap(mine, R.id.back);
		host.back(mine, home);
		Activity again = steps.myInfo(home, R.id.myVideoLayout);
		// The badge on my videos shows the number of drafts, here the single one just saved.
		assertEquals("1", AppHost.text(again, R.id.datesJoinNumTv));
		steps.tap(again, R.id.topRightBtn);
		Activity drafts = steps.next();
		assertTrue(drafts instanceof CacheVideoActivity);
		host.show(drafts);
		AdapterView<?> list = (AdapterView<?>) drafts.findViewById(R.id.mCacheVideoLst);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(!VideoSteps.shown(drafts, R.id.msgInfoTv));

		// The draft row's play button opens the browser player, which must stay open.
		steps.tap(VideoSteps.row(list, 0).findViewById(R.id.playRecrodBtn));
		Activity play = steps.next();
		assertTrue(play instanceof VideoPlayerBrowserActivity);
		assertTrue(!play.isFinishing());
		host.back(play, drafts);

		steps.tap(VideoSteps.row(list, 0).findViewById(R.id.publish_video_btn));
		Activity pub2 = steps.next();
		assertTrue(pub2 instanceof PublishVideoActivity);
		assertTrue(steps.await(() -> "点击封面更换".equals(AppHost.text(pub2, R.id.cover_tip_tv))));
		steps.tap(pub2, R.id.topRightBtn);
		assertTrue(steps.await(pub2::isFinishing));
		assertEquals(1, VideoSteps.rows(steps.store.table("videos"), "uid", me.uid).size());
		// Publishing from the drafts leaves no draft in PublishVideoManager's cache.
		assertEquals(0, com.welvivel.citylove.camera.ui.record.helper.PublishVideoManager.getInstance().getCacheVideoCount());
		host.back(pub2, drafts);
		// Either outcome passes: the drafts list hidden, or shown with no rows.
		assertTrue(!VideoSteps.shown(drafts, R.id.mCacheVideoLst) || list.getAdapter().getCount() == 0);
	}

	/** a video sent in a chat: a tap fetches it, then the player plays it */
	@Test
	public void videoInAChatPlays() {
		Store.User me = steps.user("看视频", 2);
		Store.User sender = steps.user("发视频", 1);
		Activity home = steps.signIn(me);
		// The chat socket must be logged in and the server must see me online before the message
		// is pushed.
		assertTrue(steps.await(() -> com.talvalia.utils.Utils.isSocketLogin && backend.ChatSocketServer.current().isOnline(me.uid)));
		String file = steps.store.saveFile("mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3 });
		Map<String, Object> data = new java.util.LinkedHashMap<String, Object>();
		data.put("url", backend.BackendServer.fileUrl(file));
		data.put("thumb", "");
		// The sender's private message carries the file's URL and an empty thumbnail, pushed
		// straight through the socket server.
		backend.ChatSocketServer.current().sendPriv(sender.uid, me.uid, 4, data, null);

		steps.tap(home, R.id.maintab_layout_3);
		android.widget.ListView convs = (android.widget.ListView) home.findViewById(R.id.mConversationMsgLst);
		// The list must hold more rows than its headers and footers combined, so there is at least
		// one conversation to open.
		assertTrue(steps.await(() -> convs.getAdapter() != null && convs.getAdapter().getCount() > convs.getHeaderViewsCount() + convs.getFooterViewsCount()));
		steps.pick(convs, 0);
		Activity chat = steps.next();
		// The chat's window is laid out before its video thumbnail is tapped.
		VideoSteps.layOut(chat.getWindow().getDecorView());
		steps.tap(chat.findViewById(R.id.videoThumbImg));
		Activity player = steps.next();
		assertTrue(player instanceof com.welvivel.citylove.camera.ui.record.VideoPlayerActivity);
		assertTrue(!player.isFinishing());
		assertEquals("视频播放", AppHost.text(player, R.id.title));
		// The file the player fetched has the same 11 bytes that were saved in the store.
		assertEquals(11, new java.io.File(com.talvalia.utils.FileUtil.VIDEO_PATH + file).length());
	}
}
