package com.welvivel.citylove.video;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.CreditActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.web.AdWebViewActivity;
import com.welvivel.citylove.web.CacheWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.ChatSocketServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web pages: the page a screen names opens with the user's id, its links, back and share
 * actions. The WebView shows nothing here: what is checked is what the app asks it to load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private AppHost host;
	private VideoSteps steps;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		steps = new VideoSteps(host);
	}

	private static ShadowWebView web(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.mActivityAdWebView));
	}

	/** the page's link is followed as the WebView hands it to the app */
	private void link(Activity page, String url) {
		WebView view = (WebView) page.findViewById(R.id.mActivityAdWebView);
		WebViewClient client = web(page).getWebViewClient();
		client.shouldOverrideUrlLoading(view, url);
		host.settle();
	}

	/** the WebView has shown the page the app asked for last: it is in its history */
	private static void loaded(Activity page) {
		web(page).pushEntryToHistory(web(page).getLastLoadedUrl());
	}

	/** 诚信度 → 帮 助: the help page with my id; a link in it; back goes back a page, then leaves */
	@Test
	public void creditHelpPage() {
		Store.User me = steps.user("求助", 2);
		Activity credit = steps.myInfo(steps.signIn(me), R.id.creditLayout);
		assertTrue(credit instanceof CreditActivity);
		steps.tap(credit, R.id.topRightBtn);
		Activity page = steps.next();
		assertTrue(page instanceof CacheWebViewActivity);
		assertEquals("帮助", AppHost.text(page, R.id.title));
		assertEquals("http://phone.app.example/other/credit?uid=" + me.uid, web(page).getLastLoadedUrl());
		assertFalse(VideoSteps.shown(page, R.id.msgInfoTv));
		loaded(page);

		link(page, "http://phone.app.example/other/credit_rule");
		assertEquals("http://phone.app.example/other/credit_rule", web(page).getLastLoadedUrl());
		loaded(page);
		steps.tap(page, R.id.back);
		assertFalse(page.isFinishing());
		assertEquals(1, web(page).getGoBackInvocations());
		steps.tap(page, R.id.back);
		assertTrue(page.isFinishing());
	}

	/** a page's share link opens the share choices with its texts; its user link opens that space */
	@Test
	public void pageShareAndUserLinks() {
		Store.User me = steps.user("看网页", 1);
		Store.User other = steps.user("网页里的人", 2);
		Activity credit = steps.myInfo(steps.signIn(me), R.id.creditLayout);
		steps.tap(credit, R.id.topRightBtn);
		Activity page = steps.next();

		link(page, "http://app.example/gameshare?url=http%3A%2F%2Fapp.example%2Fgame&title=%E6%B8%B8%E6%88%8F&cont=%E4%B8%80%E8%B5%B7%E7%8E%A9&img=");
		Dialog share = AppHost.dialog();
		assertTrue(share.isShowing());
		assertTrue(AppHost.texts(share.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("分享到", "微信好友", "QQ空间")));
		assertEquals("http://phone.app.example/other/credit?uid=" + me.uid, web(page).getLastLoadedUrl());
		steps.tap(share.findViewById(R.id.share_qq_zone));
		assertEquals("分享失败", steps.toast("分享失败"));
		assertFalse(share.isShowing());

		link(page, "http://app.example/userinfo?uid=" + other.uid + "&nickname=%E7%BD%91%E9%A1%B5");
		Activity space = steps.next();
		assertTrue(space instanceof UserSpaceActivity);
	}

	/** a web card in a chat (image, title, link, text) opens in the ad page with my id */
	@Test
	public void webCardInAChat() {
		Store.User me = steps.user("收卡", 2);
		Store.User sender = steps.user("发卡", 1);
		Activity home = steps.signIn(me);
		assertTrue(steps.await(() -> Utils.isSocketLogin && ChatSocketServer.current().isOnline(me.uid)));
		Map<String, Object> card = new LinkedHashMap<String, Object>();
		card.put("img", "");
		card.put("title", "周末活动");
		card.put("url", "http://app.example/act?id=7");
		card.put("memo", "一起去爬山");
		ChatSocketServer.current().sendPriv(sender.uid, me.uid, 6, card, null);

		steps.tap(home, R.id.maintab_layout_3);
		ListView convs = (ListView) home.findViewById(R.id.mConversationMsgLst);
		assertTrue(steps.await(() -> convs.getAdapter() != null && convs.getAdapter().getCount() > convs.getHeaderViewsCount() + convs.getFooterViewsCount()));
		steps.pick(convs, 0);
		Activity chat = steps.next();
		host.show(chat);
		assertTrue(AppHost.texts(chat).containsAll(java.util.Arrays.asList("周末活动", "一起去爬山")));
		steps.tap(chat.findViewById(R.id.webLayout));
		Activity page = steps.next();
		assertTrue(page instanceof AdWebViewActivity);
		assertEquals("周末活动", AppHost.text(page, R.id.title));
		assertEquals("http://app.example/act?id=7&uid=" + me.uid, web(page).getLastLoadedUrl());
		steps.tap(page, R.id.back);
		assertTrue(page.isFinishing());
	}
}
