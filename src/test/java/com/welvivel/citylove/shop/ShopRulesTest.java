package com.welvivel.citylove.shop;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;

import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.setting.BindPromptActivity;
import com.welvivel.citylove.userinfo.task.TaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Store;

import static com.welvivel.citylove.shop.Steps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths the shop jobs rest on: too few diamonds or coins, an unverified phone,
 * the gift catalogue cache, paging of received gifts, answers with a stat other than 200, a task
 * reward taken once, an invitation exchange with nothing to exchange, an empty invite code.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {

	private AppHost host;
	private Steps steps;
	private Store store;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new Steps(host);
		store = host.backend.store;
	}

	/** the space of the first user I follow */
	private Activity followedSpace(Activity home) {
		Activity follows = steps.myInfo(home, R.id.my_attention);
		steps.pick(Steps.list(follows, R.id.pull_to_refresh_listview), 0);
		Activity space = steps.next();
		assertTrue(space instanceof UserSpaceActivity);
		return space;
	}

	/**
	 * The catalogue is kept with its version: the second visit asks with that version, the server
	 * sends nothing new and the cached gifts are shown. A gift dearer than my diamonds is refused
	 * (504) and the app offers to buy diamonds instead.
	 */
	@Test
	public void giftCatalogueFromCacheAndTooFewDiamonds() {
		Store.User me = steps.user("sr_gift_a", "穷人", 1);
		Store.User her = steps.user("sr_gift_b", "她", 2);
		me.info.put("diamond", 3);
		Steps.add(store.table("friends"), row("uid", me.uid, "user", her.uid, "level", 0, "time", 1L));
		SharedPreferenceTool.getInstance().saveString("GIFT_CONTENT_STR", "");

		Activity space = followedSpace(steps.signIn("sr_gift_a"));
		steps.tap(space, R.id.sendGiftTv);
		Activity first = steps.next();
		assertEquals(1, SharedPreferenceTool.getInstance().getInt("GIFT_VERSION", 0));
		first.finish();
		steps.tap(space, R.id.sendGiftTv);
		Activity gifts = steps.next();
		AdapterView<?> grid = Steps.list(gifts, R.id.gift_grd);
		assertTrue(Steps.rows(grid).contains("巧克力"));

		steps.pick(grid, Steps.indexOf(grid, "巧克力"));
		steps.tap(gifts, R.id.sendGiftBtn);
		steps.await(() -> Steps.dialog() != null);
		Dialog d = Steps.dialog();
		assertNotNull(d);
		assertTrue(AppHost.texts(d.getWindow().getDecorView()).contains("抱歉,您的钻石余额不足,是否前往购买钻石?"));
		steps.tap(d.findViewById(R.id.button_yes));
		assertEquals(MyMoneyActivity.class.getName(), steps.asked());
		assertEquals(3, me.num("diamond"));
		assertTrue(Steps.rowsOf(store.table("user_gifts"), "uid", me.uid).isEmpty());
	}

	/** received gifts come 20 a page: pulling up adds the next page; past the end the server says so */
	@Test
	public void receivedGiftsPageByPage() {
		Store.User me = steps.user("sr_page_a", "翻页", 1);
		Store.User her = steps.user("sr_page_b", "她", 2);
		Store.User giver = steps.user("sr_page_c", "他", 1);
		Steps.add(store.table("friends"), row("uid", me.uid, "user", her.uid, "level", 0, "time", 1L));
		for (int i = 0; i < 25; i++) {
			Steps.add(store.table("user_gifts"), row("id", store.nextId(), "uid", giver.uid, "recv", her.uid, "gift_id", 1,
					"diamond", 1, "charm", 1, "time", 1000L + i));
		}

		Activity space = followedSpace(steps.signIn("sr_page_a"));
		steps.tap(space, R.id.giftLl);
		Activity received = steps.next();
		AdapterView<?> grid = Steps.list(received, R.id.gift_grd_refresh);
		assertEquals(20, grid.getAdapter().getCount());
		PullToRefreshGridView pull = (PullToRefreshGridView) received.findViewById(R.id.gift_grd_refresh);
		pull.setRefreshing(2);
		steps.await(() -> grid.getAdapter().getCount() == 25);
		assertEquals(25, grid.getAdapter().getCount());
		pull.setRefreshing(2);
		assertEquals("没有更多了", steps.toast("没有更多了"));
		assertEquals(25, grid.getAdapter().getCount());
	}

	/** an answer with a stat other than 200 (the session has ended): the wallet shows what it kept */
	@Test
	public void walletFallsBackToItsCacheWhenRefused() {
		Store.User me = steps.user("sr_wallet", "钱包", 1);
		me.info.put("diamond", 42);

		Activity home = steps.signIn("sr_wallet");
		Activity wallet = steps.myInfo(home, R.id.myWalletLayout);
		assertEquals("42", AppHost.text(wallet, R.id.my_wallet_money_tv));
		wallet.finish();
		me.info.put("diamond", 50);
		store.sessions.values().removeIf(uid -> uid == me.uid);

		steps.tap(home, R.id.myWalletLayout);
		Activity again = steps.next();
		AdapterView<?> packages = Steps.list(again, R.id.wallet_lst);
		steps.await(() -> packages.getAdapter() != null);
		assertTrue(Steps.rows(packages).contains("320 钻石"));
		assertEquals("42", AppHost.text(again, R.id.my_wallet_money_tv));
	}

	/** too few coins: the server refuses and the app shows its message; nothing changes */
	@Test
	public void exchangeWithTooFewCoins() {
		Store.User me = steps.user("sr_coins", "没钱", 1);
		me.info.put("coins", 999);

		Activity shop = steps.myInfo(steps.signIn("sr_coins"), R.id.myShopLayout);
		steps.tap(shop, R.id.exchangeDiamondLayout);
		Activity exchange = steps.next();
		AdapterView<?> offers = Steps.list(exchange, R.id.exchangeLst);
		steps.tap(Steps.rowView(offers, Steps.indexOf(offers, "1000 金币")).findViewById(R.id.exchangeBtn));

		assertEquals("金币不足", steps.toast("金币不足"));
		assertEquals(999, me.num("coins"));
		assertEquals(0, me.num("diamond"));
		assertTrue(Steps.rowsOf(store.table("exchange_logs"), "uid", me.uid).isEmpty());
	}

	/** phone credit needs a verified phone: the app asks first and offers to verify it */
	@Test
	public void phoneCreditNeedsAVerifiedPhone() {
		Store.User me = steps.user("sr_phone", "话费", 2);
		me.info.put("coins", 20000);

		Activity shop = steps.myInfo(steps.signIn("sr_phone"), R.id.myShopLayout);
		steps.tap(shop, R.id.exchangePhoneLayout);
		Activity exchange = steps.next();
		AdapterView<?> offers = Steps.list(exchange, R.id.exchangeLst);
		steps.tap(Steps.rowView(offers, 0).findViewById(R.id.exchangeBtn));
		steps.await(() -> Steps.dialog() != null);
		Dialog d = Steps.dialog();
		assertTrue(AppHost.texts(d.getWindow().getDecorView()).contains("暂未验证您手机号,请先验证"));
		steps.tap(d.findViewById(R.id.button_yes));

		android.content.Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BindPromptActivity.class.getName(), asked.getComponent().getClassName());
		assertEquals(0, asked.getIntExtra(BindPromptActivity.INTENT_BIND_KEY, -1));
		assertEquals(20000, me.num("coins"));
	}

	/** Q coins with a verified email: the exchange is asked for and waits to be handled */
	@Test
	public void qqCoinsWithAVerifiedEmail() {
		Store.User me = steps.user("sr_qq", "Q币", 1);
		me.info.put("coins", 20000);
		me.info.put("email", "12345@qq.example");
		me.info.put("email_auth", "1");

		Activity shop = steps.myInfo(steps.signIn("sr_qq"), R.id.myShopLayout);
		steps.tap(shop, R.id.exchangeQQCoinsLayout);
		Activity exchange = steps.next();
		AdapterView<?> offers = Steps.list(exchange, R.id.exchangeLst);
		steps.tap(Steps.rowView(offers, 0).findViewById(R.id.exchangeBtn));

		assertEquals("兑换申请已提交，我们会尽快处理", steps.toast("兑换申请已提交，我们会尽快处理"));
		assertEquals(8000, me.num("coins"));
		assertEquals("我的金币: 8000", AppHost.text(exchange, R.id.myCoinsTv));
		List<java.util.Map<String, Object>> logs = Steps.rowsOf(store.table("exchange_logs"), "uid", me.uid);
		assertEquals(1, logs.size());
		assertEquals(0, logs.get(0).get("status"));
	}

	/** a reward is taken once a day: back on the task list the sign row is done and a tap gives nothing */
	@Test
	public void taskRewardOnlyOnce() {
		Store.User me = steps.user("sr_task", "任务", 1);
		Activity home = steps.signIn("sr_task");
		steps.tap(home, R.id.maintab_layout_4);
		AdapterView<?> heads = Steps.list(home, R.id.findHeadListView);
		steps.pick(heads, Steps.indexOf(heads, "任务"));
		Activity task = steps.next();
		steps.await(() -> Steps.list(task, R.id.taskLst).getAdapter() != null);
		steps.tap(Steps.list(task, R.id.taskLst).findViewWithTag("sign"));
		steps.await(() -> me.num("diamond") == 2);
		task.finish();

		steps.pick(heads, Steps.indexOf(heads, "任务"));
		Activity again = steps.next();
		assertTrue(again instanceof TaskActivity);
		AdapterView<?> tasks = Steps.list(again, R.id.taskLst);
		steps.await(() -> tasks.getAdapter() != null);
		android.widget.TextView sign = (android.widget.TextView) tasks.findViewWithTag("sign");
		assertEquals("完 成", sign.getText().toString());
		steps.tap(sign);
		host.settle();
		assertEquals(2, me.num("diamond"));
	}

	/** exchanging invitations when there are none: the server's refusal is shown and no VIP is given */
	@Test
	public void inviteExchangeWithNothingToExchange() {
		Store.User me = steps.user("sr_inv", "没邀请", 2);

		Activity center = steps.myInfo(steps.signIn("sr_inv"), R.id.vipCenterLayout);
		steps.tap(center, R.id.topRightBtn);
		Activity invite = steps.next();
		steps.tap(invite, R.id.topRightBtn);

		assertEquals("还没有可以兑换的邀请，快去邀请好友吧", steps.toast("还没有可以兑换的邀请，快去邀请好友吧"));
		assertEquals(0, me.num("vip"));
	}

	/** an emptied invite code field: the server refuses it, the screen closes and the code is dropped */
	@Test
	public void emptyInviteCode() {
		Store.User inviter = steps.user("sr_code_a", "邀请人", 1);
		Store.User me = steps.user("sr_code_b", "新人", 2);
		SharedPreferenceTool.getInstance().saveString("INVITE_CODE_KEY", String.valueOf(inviter.uid));

		steps.signIn("sr_code_b");
		Activity enter = steps.next();
		AppHost.type(enter, R.id.enterEt, "");
		steps.tap(enter, R.id.invalidateBtn);

		assertEquals("邀请码无效", steps.toast("邀请码无效"));
		assertTrue(enter.isFinishing());
		assertEquals("", SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", ""));
		assertEquals(0, inviter.num("invite_nums"));
		assertEquals("", me.str("inviter"));
	}
}
