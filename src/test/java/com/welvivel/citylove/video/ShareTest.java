package com.welvivel.citylove.video;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing through ShareHelper: the WeChat client (when the phone has it) takes the share and
 * reports it done to the app's WeChat callback screen, which rewards a share task; QQ is not here.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private AppHost host;
	private VideoSteps steps;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		steps = new VideoSteps(host);
	}

	/** the phone has WeChat (the host installs it) */
	private static void installWeChat() {
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(VideoSteps.app().getPackageManager()).installPackage(wx);
	}

	/** WeChat reports the share done by starting the app's callback screen */
	private void weChatSharedIt() {
		assertTrue(host.follow() instanceof WXEntryActivity);
	}

	/** 任务 → 朋友圈 "分 享": WeChat shares it, the task waits to be taken ("领 取"), taking it gives its diamonds */
	@Test
	public void shareTaskThroughWeChatIsRewarded() {
		installWeChat();
		Store.User me = steps.user("分享者", 2);
		Activity task = steps.tasks(steps.signIn(me));
		assertEquals("分 享", VideoSteps.taskButton(task, "wxcircle").getText().toString());
		steps.tap(VideoSteps.taskButton(task, "wxcircle"));
		assertTrue(VideoSteps.rows(steps.store.table("task_logs"), "uid", me.uid).isEmpty());

		weChatSharedIt();
		assertEquals("分享成功", steps.toast("分享成功"));
		assertTrue(steps.await(() -> "领 取".equals(VideoSteps.taskButton(task, "wxcircle").getText().toString())));
		assertEquals(20, VideoSteps.rows(steps.store.table("task_logs"), "uid", me.uid).get(0).get("status"));

		int before = me.num("diamond");
		steps.tap(VideoSteps.taskButton(task, "wxcircle"));
		assertTrue(steps.await(() -> me.num("diamond") > before));
		assertEquals("完 成", VideoSteps.taskButton(task, "wxcircle").getText().toString());
	}

	/** the QQ zone task: QQ is not on the phone, the share fails and nothing is reported */
	@Test
	public void qqZoneTaskFailsWithoutQQ() {
		Store.User me = steps.user("QQ空间", 1);
		Activity task = steps.tasks(steps.signIn(me));
		steps.tap(VideoSteps.taskButton(task, "qqzone"));
		assertEquals("分享失败", steps.toast("分享失败"));
		assertTrue(VideoSteps.rows(steps.store.table("task_logs"), "uid", me.uid).isEmpty());
	}

	/** a share-done report the server refuses (the session ended meanwhile): its message is shown, the task stays */
	@Test
	public void refusedShareReportShowsTheServersMessage() {
		installWeChat();
		Store.User me = steps.user("掉线", 2);
		Activity task = steps.tasks(steps.signIn(me));
		steps.tap(VideoSteps.taskButton(task, "wxcircle"));
		steps.endSession(me);
		weChatSharedIt();
		assertEquals("请先登录", steps.toast("请先登录"));
		assertTrue(VideoSteps.rows(steps.store.table("task_logs"), "uid", me.uid).isEmpty());
		assertEquals("分 享", VideoSteps.taskButton(task, "wxcircle").getText().toString());
	}
}
