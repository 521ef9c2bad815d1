package com.welvivel.citylove.userinfo.setting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.friends.UserSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen and the screens it leads to, and the feedback from the my-info tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private AppHost host;
	private UserSteps steps;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new UserSteps(host);
	}

	/** my tab → 设置 */
	private Activity settings(String account) {
		host.user(account, "secret1", "Set" + account.length(), 2);
		Activity home = steps.myTab(account, "secret1");
		return steps.open(home, R.id.setting);
	}

	/** 清除缓存 deletes the app's files folder */
	@Test
	public void clearCacheDeletesTheAppFolder() throws Exception {
		Activity setting = settings("set_cache");
		File cached = new File(FileUtil.ROOTPATH + File.separator + "image", "cached.jpg");
		cached.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[100]);
		out.close();

		steps.tap(setting, R.id.clear_cache_layout);
		assertTrue(host.toastShown("清理完成"));
		assertFalse(new File(FileUtil.ROOTPATH).exists());
	}

	/** the 新 mark shows only while an update is known; 检查更新 then asks again: none */
	@Test
	public void updateCheckFromTheNewMark() {
		host.user("set_update", "secret1", "Setup", 2);
		Activity home = steps.myTab("set_update", "secret1");
		Activity setting = steps.open(home, R.id.setting);
		assertFalse(AppHost.texts(setting).contains("新"));
		host.back(setting, home);

		// as a check that found an update leaves it
		SharedPreferenceTool.getInstance().saveBoolean("is_has_new_app", true);
		Activity again = steps.open(home, R.id.setting);
		assertTrue(AppHost.texts(again).contains("新"));
		steps.tap(again, R.id.updateAppLayout);
		assertTrue(host.toastShown("已是最新版本"));
		assertFalse(SharedPreferenceTool.getInstance().getBoolean("is_has_new_app", true));
	}

	/** 关于 shows the version; 功能介绍 loads the help page, 帮助 opens the feedback */
	@Test
	public void aboutIntroduceAndHelp() {
		Activity setting = settings("set_about");
		Activity about = steps.open(setting, R.id.about_layout);
		assertTrue(AppHost.texts(about).contains("同城交友1.0"));
		Activity intro = steps.open(about, R.id.introduce_layout);
		assertTrue(intro instanceof IntroduceActivity);
		steps.until(() -> intro.findViewById(R.id.introduceWv).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.introduceWv).getVisibility());
		host.back(intro, about);
		assertTrue(steps.open(about, R.id.help_layout) instanceof FeedBackActivity);
	}

	/** 新消息通知: turning the receive switch off tells the server and hides sound and vibration */
	@Test
	public void messageNoticeSwitch() {
		Activity setting = settings("set_notice");
		Store.User me = host.backend.store.byAccount("set_notice");
		Activity notice = steps.open(setting, R.id.notice_layout);
		assertEquals(View.VISIBLE, notice.findViewById(R.id.voice_layout).getVisibility());

		steps.tap(switcher(notice, R.id.revice_switcher));
		steps.until(() -> notice.findViewById(R.id.voice_layout).getVisibility() == View.GONE);
		assertEquals(View.GONE, notice.findViewById(R.id.virate_layout).getVisibility());
		assertEquals(0, me.num("is_push"));
		assertFalse(SharedPreferenceTool.getInstance().getBoolean("RECIVER_MSG_NOTICE_KEY", true));
	}

	/** 隐私: the switches start as the server keeps them (the settings screen reads them), a tap changes them there */
	@Test
	public void privacySwitches() {
		Store.User me = host.user("set_privacy", "secret1", "Setpriv", 2);
		// turned off before, on another device
		me.info.put("allow_match", "0");
		Activity home = steps.myTab("set_privacy", "secret1");
		Activity setting = steps.open(home, R.id.setting);
		steps.until(() -> !SharedPreferenceTool.getInstance().getBoolean("IS_ALLOW_MATCH_FACE_KEY", true));
		Activity privacy = steps.open(setting, R.id.privacy_layout);

		steps.tap(switcher(privacy, R.id.coupleface_switcher));
		assertTrue(steps.until(() -> "1".equals(me.str("allow_match"))));
		steps.tap(switcher(privacy, R.id.search_switcher));
		assertTrue(steps.until(() -> "0".equals(me.str("allow_search"))));
		assertTrue(SharedPreferenceTool.getInstance().getBoolean("IS_ALLOW_MATCH_FACE_KEY", false));
		assertFalse(SharedPreferenceTool.getInstance().getBoolean("IS_ALLOW_SEARCH_YOU_KEY", true));
	}

	/** my tab → 意见反馈: the feedback reaches the server */
	@Test
	public void feedback() {
		Store.User me = host.user("set_feedback", "secret1", "Setfb", 2);
		Activity home = steps.myTab("set_feedback", "secret1");
		Activity feedback = steps.open(home, R.id.adviseLayout);
		AppHost.type(feedback, R.id.feedbackContentEt, "列表刷新太慢");
		AppHost.type(feedback, R.id.feedbackContactEt, "qq 12345");
		steps.tap(feedback, R.id.feedbackSubmitBtn);
		assertTrue(host.toastShown("感谢您的反馈"));
		assertTrue(feedback.isFinishing());
		boolean kept = false;
		for (Map<String, Object> idea : host.backend.store.table("ideas")) {
			kept |= idea.get("uid").equals(me.uid) && "列表刷新太慢".equals(idea.get("content")) && "qq 12345".equals(idea.get("contact"));
		}
		assertTrue(kept);
	}

	/** the switch view a settings row adds to its layout */
	static View switcher(Activity a, int layout) {
		ViewGroup g = (ViewGroup) a.findViewById(layout);
		return g.getChildAt(g.getChildCount() - 1);
	}
}
