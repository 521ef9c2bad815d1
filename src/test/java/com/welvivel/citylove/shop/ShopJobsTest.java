/*
 * Drives the gift, wallet, VIP, shop, exchange, task, credit and invitation screens end to end
 * under Robolectric through a Steps helper built on a fresh AppHost for each test. Each test seeds
 * users and rows into the backend Store and signs in. It walks through my info or the find tab to
 * the screen, then checks both the screen's texts and the store's balances and rows. Payment and
 * sharing paths end in refusal toasts, and the tests check that balances, orders and logs stay as
 * they were.
 */
package com.welvivel.citylove.shop;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;

import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.MainActivity;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.userinfo.BuyVipActivity;
import com.welvivel.citylove.userinfo.ChoosePayActivity;
import com.welvivel.citylove.userinfo.CreditActivity;
import com.welvivel.citylove.userinfo.EnterInviteActivity;
import com.welvivel.citylove.userinfo.GiftActivity;
import com.welvivel.citylove.userinfo.InviteActivity;
import com.welvivel.citylove.userinfo.InviteUserActivity;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.ReceiverGiftActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.exchange.ExchangeActivity;
import com.welvivel.citylove.userinfo.exchange.ExchangeLogActivity;
import com.welvivel.citylove.userinfo.shoping.MyShopingActivity;
import com.welvivel.citylove.userinfo.task.TaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import backend.Store;

import static com.welvivel.citylove.shop.Steps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of gifts, wallet and VIP, shop and exchange, tasks, credit and invitations: each from
 * the log in (or the start screen), through the home screen's tabs and rows, to the result on the
 * screen and in the backend stand-in. Purchases stay unpaid: the billing stand-ins refuse them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/**
	 * Set anew by setUp before each test, so no state passes between tests. store is the host's
	 * own backend store.
	 */
	private AppHost host;
	private Steps steps;
	private Store store;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// Steps wraps the host, so it is built after the host.
		steps = new Steps(host);
		store = host.backend.store;
	}

	/** my info, my follows, her space, "送礼": the chocolate costs 10 diamonds and gives back 10 coins */
	@Test
	public void sendAGiftToAUserIFollow() {
		Store.User me = steps.user("sj_gift_a", "送礼人", 1);
		Store.User her = steps.user("sj_gift_b", "收礼人", 2);
		me.info.put("diamond", 100);
		// A friends row from me to her makes her the only entry of my follows list, which is why
		// position 0 opens her space.
		Steps.add(store.table("friends"), row("uid", me.uid, "user", her.uid, "level", 0, "time", 1L));

		Activity follows = steps.myInfo(steps.signIn("sj_gift_a"), R.id.my_attention);
		steps.pick(Steps.list(follows, R.id.pull_to_refresh_listview), 0);
		Activity space = steps.next();
		assertTrue(space instanceof UserSpaceActivity);
		steps.tap(space, R.id.sendGiftTv);
		Activity gifts = steps.next();
		assertTrue(gifts instanceof GiftActivity);
		assertEquals("我的钻石: 100", AppHost.text(gifts, R.id.myDiamondTv));
		AdapterView<?> grid = Steps.list(gifts, R.id.gift_grd);
		// indexOf finds the grid position by its text, so the test does not depend on the gift
		// order.
		steps.pick(grid, Steps.indexOf(grid, "巧克力"));
		assertEquals("+10金币", AppHost.text(gifts, R.id.returnMoneyTv));
		steps.tap(gifts, R.id.sendGiftBtn);

		assertEquals("赠送成功", steps.toast("赠送成功"));
		assertEquals("我的钻石: 90", AppHost.text(gifts, R.id.myDiamondTv));
		// The balances follow from the chocolate: 100 - 10 = 90 diamonds, 0 + 10 = 10 coins back,
		// and 10 charm for her.
		assertEquals(90, me.num("diamond"));
		assertEquals(10, me.num("coins"));
		assertEquals(10, her.num("charm_value"));
		List<Map<String, Object>> given = store.table("user_gifts");
		// The table is its own lock here. Its last row is the gift just sent, because rows are
		// appended.
		synchronized (given) {
			Map<String, Object> last = given.get(given.size() - 1);
			assertEquals(me.uid, last.get("uid"));
			assertEquals(her.uid, last.get("recv"));
		}
	}

	/** the chocolate with my last 10 diamonds: the balance shown drops to 0 */
	@Test
	public void sendAGiftWithTheLastDiamonds() {
		Store.User me = steps.user("sj_gift0_a", "送礼人", 1);
		Store.User her = steps.user("sj_gift0_b", "收礼人", 2);
		// The balance equals the price, so the send must succeed and leave exactly 10 - 10 = 0.
		me.info.put("diamond", 10);
		Steps.add(store.table("friends"), row("uid", me.uid, "user", her.uid, "level", 0, "time", 1L));

		Activity follows = steps.myInfo(steps.signIn("sj_gift0_a"), R.id.my_attention);
		steps.pick(Steps.list(follows, R.id.pull_to_refresh_listview), 0);
		steps.tap(steps.next(), R.id.sendGiftTv);
		Activity gifts = steps.next();
		AdapterView<?> grid = Steps.list(gifts, R.id.gift_grd);
		steps.pick(grid, Steps.indexOf(grid, "巧克力"));
		steps.tap(gifts, R.id.sendGiftBtn);

		assertEquals("赠送成功", steps.toast("赠送成功"));
		assertEquals("我的钻石: 0", AppHost.text(gifts, R.id.myDiamondTv));
		assertEquals(0, me.num("diamond"));
	}

	/** her space, "收到的礼物": the gifts she got, newest first */
	@Test
	public void seeTheGiftsAUserReceived() {
		Store.User me = steps.user("sj_recv_a", "看礼物", 1);
		Store.User her = steps.user("sj_recv_b", "收礼人", 2);
		Store.User giver = steps.user("sj_recv_c", "送花人", 1);
		Steps.add(store.table("friends"), row("uid", me.uid, "user", her.uid, "level", 0, "time", 1L));
		// Two gifts with times 1000 and 2000. The one with time 2000 (gift 4, 50 diamonds) must be
		// listed first.
		Steps.add(store.table("user_gifts"), row("id", store.nextId(), "uid", giver.uid, "recv", her.uid, "gift_id", 1,
				"diamond", 1, "charm", 1, "time", 1000L));
		Steps.add(store.table("user_gifts"), row("id", store.nextId(), "uid", giver.uid, "recv", her.uid, "gift_id", 4,
				"diamond", 50, "charm", 50, "time", 2000L));

		Activity follows = steps.myInfo(steps.signIn("sj_recv_a"), R.id.my_attention);
		steps.pick(Steps.list(follows, R.id.pull_to_refresh_listview), 0);
		Activity space = steps.next();
		steps.tap(space, R.id.giftLl);
		Activity received = steps.next();
		assertTrue(received instanceof ReceiverGiftActivity);
		List<String> rows = Steps.rows(Steps.list(received, R.id.gift_grd_refresh));
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("50 钻石", "魅力 +50", "1 钻石", "魅力 +1")));
		assertTrue(rows.toString(), rows.indexOf("香水") >= 0 && rows.indexOf("香水") < rows.indexOf("玫瑰"));
		// a gift shows its giver, whose space opens from there
		AdapterView<?> grid = Steps.list(received, R.id.gift_grd_refresh);
		// Child 0 is the newest gift. Its picture opens a popup that names the giver.
		steps.tap(grid.getChildAt(0).findViewById(R.id.gift_img));
		android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertTrue(AppHost.texts(pop.getContentView()).contains("送花人 送的礼物"));
		steps.tap(pop.getContentView().findViewById(R.id.gift_send_layout));
		// The giver's space is asked for with the uid as a string extra; the activity is not
		// started here.
		android.content.Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserSpaceActivity.class.getName(), asked.getComponent().getClassName());
		assertEquals(String.valueOf(giver.uid), asked.getStringExtra(UserSpaceActivity.INTENT_USER_ID_KEY));
	}

	/** my wallet, a diamond package, Alipay: the billing stand-in answers unpaid */
	@Test
	public void buyDiamondsStaysUnpaid() {
		Store.User me = steps.user("sj_wallet", "钱包", 1);
		// The balance of 7 must be unchanged after the refused payment.
		me.info.put("diamond", 7);

		Activity wallet = steps.myInfo(steps.signIn("sj_wallet"), R.id.myWalletLayout);
		assertTrue(wallet instanceof MyMoneyActivity);
		assertEquals("7", AppHost.text(wallet, R.id.my_wallet_money_tv));
		AdapterView<?> packages = Steps.list(wallet, R.id.wallet_lst);
		steps.pick(packages, Steps.indexOf(packages, "320 钻石"));
		Activity pay = steps.next();
		assertTrue(pay instanceof ChoosePayActivity);
		assertEquals("购买: 320钻石, 金额: 30 元", AppHost.text(pay, R.id.buyContentTv));
		steps.tap(pay, R.id.payAliPayLayout);

		assertEquals("支付未完成", steps.toast("支付未完成"));
		assertTrue(!pay.isFinishing());
		assertEquals(7, me.num("diamond"));
	}

	/** VIP center, buy VIP, 3 months, WeChat pay: no WeChat here, so no order and no VIP */
	@Test
	public void buyVipStaysUnpaid() {
		Store.User me = steps.user("sj_vip", "会员", 1);

		Activity center = steps.myInfo(steps.signIn("sj_vip"), R.id.vipCenterLayout);
		assertTrue(center instanceof VipCenterActivity);
		steps.tap(center, R.id.buyVipBtn);
		Activity buy = steps.next();
		assertTrue(buy instanceof BuyVipActivity);
		// The three-month row is the one showing 立省10元, and it is priced at 80 on the pay screen.
		assertTrue(AppHost.texts(buy.findViewById(R.id.vipSecondLayout)).contains("立省10元"));
		steps.tap(buy, R.id.vipSecondLayout);
		Activity pay = steps.next();
		assertEquals("购买: 3个月VIP, 金额: 80 元", AppHost.text(pay, R.id.buyContentTv));
		steps.tap(pay, R.id.payWeiXinLayout);

		assertEquals("您还没有安装微信，支付未完成", steps.toast("您还没有安装微信，支付未完成"));
		assertEquals(0, me.num("vip"));
		// A refused payment must leave no order rows for the user.
		assertTrue(Steps.rowsOf(store.table("orders"), "uid", me.uid).isEmpty());
	}

	/** my shop, exchange diamonds: 1000 coins for 10 diamonds */
	@Test
	public void exchangeCoinsForDiamonds() {
		Store.User me = steps.user("sj_exch", "兑换", 2);
		// Exchanging 1000 coins for 10 diamonds takes 1500 to 500 coins and 3 to 13 diamonds.
		me.info.put("coins", 1500);
		me.info.put("diamond", 3);

		Activity shop = steps.myInfo(steps.signIn("sj_exch"), R.id.myShopLayout);
		assertTrue(shop instanceof MyShopingActivity);
		assertEquals("我的金币: 1500", AppHost.text(shop, R.id.myCoinsTv));
		steps.tap(shop, R.id.exchangeDiamondLayout);
		Activity exchange = steps.next();
		assertTrue(exchange instanceof ExchangeActivity);
		AdapterView<?> offers = Steps.list(exchange, R.id.exchangeLst);
		// The exchange is started by the row's own button, found through the row's view, not by
		// picking the row.
		steps.tap(Steps.rowView(offers, Steps.indexOf(offers, "1000 金币")).findViewById(R.id.exchangeBtn));

		assertEquals("兑换成功", steps.toast("兑换成功"));
		assertEquals("我的金币: 500", AppHost.text(exchange, R.id.myCoinsTv));
		assertEquals("我的钻石: 13", AppHost.text(exchange, R.id.myDiamondTv));
		assertEquals(500, me.num("coins"));
		assertEquals(13, me.num("diamond"));
	}

	/** my shop, exchange log: handled and pending exchanges, latest first */
	@Test
	public void seeTheExchangeLog() {
		Store.User me = steps.user("sj_log", "记录", 1);
		// Status 1 shows as 已处理 and status 0 as 暂未处理. The later add_time must be listed first.
		Steps.add(store.table("exchange_logs"), row("uid", me.uid, "type", 0, "add_time", "2024-01-01 10:00", "memo", "1000金币兑换10钻石", "status", 1));
		Steps.add(store.table("exchange_logs"), row("uid", me.uid, "type", 2, "add_time", "2024-01-02 10:00", "memo", "12000金币兑换10Q币", "status", 0));

		Activity shop = steps.myInfo(steps.signIn("sj_log"), R.id.myShopLayout);
		steps.tap(shop, R.id.exchangeLogLayout);
		Activity log = steps.next();
		assertTrue(log instanceof ExchangeLogActivity);
		List<String> texts = AppHost.texts(log.findViewById(R.id.exchangeLogListview));
		assertTrue(texts.toString(), texts.indexOf("兑换时间：2024-01-02 10:00") < texts.indexOf("兑换时间：2024-01-01 10:00"));
		assertTrue(texts.toString(), texts.contains("12000金币兑换10Q币"));
		assertTrue(texts.contains("暂未处理"));
		assertTrue(texts.contains("已处理"));
	}

	/** find tab, "任务", sign in: the reward of 2 diamonds is taken and the row says done */
	@Test
	public void signInForTheDailyReward() {
		Store.User me = steps.user("sj_sign", "签到", 1);
		// The sign-in reward takes 5 to 5 + 2 = 7 diamonds.
		me.info.put("diamond", 5);

		Activity task = openTasks(steps.signIn("sj_sign"));
		AdapterView<?> tasks = Steps.list(task, R.id.taskLst);
		// The task rows' buttons are tagged with the task's kind, which is how the sign-in and
		// share buttons are found.
		android.widget.TextView sign = (android.widget.TextView) tasks.findViewWithTag("sign");
		assertEquals("签 到", sign.getText().toString());
		steps.tap(sign);
		// The reward comes back from the backend after the tap, so the test waits for it before
		// checking.
		steps.await(() -> me.num("diamond") == 7);

		assertEquals(7, me.num("diamond"));
		assertEquals("完 成", sign.getText().toString());
		// The header balance updates after the row does, so it has its own wait.
		steps.await(() -> "我的钻石: 7".equals(AppHost.text(task, R.id.myDiamondTv)));
		assertEquals("我的钻石: 7", AppHost.text(task, R.id.myDiamondTv));
	}

	/** the share task: the WeChat stand-in has no client, so nothing is shared and no reward waits */
	@Test
	public void shareTaskWithoutWeChat() {
		Store.User me = steps.user("sj_share", "分享", 2);

		Activity task = openTasks(steps.signIn("sj_share"));
		AdapterView<?> tasks = Steps.list(task, R.id.taskLst);
		android.view.View share = tasks.findViewWithTag("wxcircle");
		assertEquals("分 享", ((android.widget.TextView) share).getText().toString());
		steps.tap(share);

		assertEquals("您还没有安装微信", steps.toast("您还没有安装微信"));
		// A share that never happened must leave no task log row.
		assertTrue(Steps.rowsOf(store.table("task_logs"), "uid", me.uid).isEmpty());
	}

	/** my info, "诚信度": the tasks with what each gives, the done ones marked (an ended VIP not); a task opens its screen */
	@Test
	public void creditTasks() {
		Store.User me = steps.user("sj_credit", "诚信", 1);
		me.info.put("email", "c@example.com");
		me.info.put("email_auth", "1");
		// 7 days of VIP from an invitation, ended: it counts no more
		me.info.put("vip", 1);
		// vip_end is in Unix seconds, one second before now, so the VIP flag of 1 no longer
		// counts.
		me.info.put("vip_end", System.currentTimeMillis() / 1000 - 1);

		Activity credit = steps.myInfo(steps.signIn("sj_credit"), R.id.creditLayout);
		assertTrue(credit instanceof CreditActivity);
		AdapterView<?> tasks = Steps.list(credit, R.id.creditLsv);
		List<String> rows = Steps.rows(tasks);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("绑定手机", "+20", "绑定邮箱", "开通VIP", "+30")));
		assertEquals(20, me.num("credit"));
		// The VIP row's complete button only asks for the VIP center screen, whose class name is
		// checked.
		steps.tap(Steps.rowView(tasks, Steps.indexOf(tasks, "开通VIP")).findViewById(R.id.completeBtn));
		assertEquals(VipCenterActivity.class.getName(), steps.asked());
	}

	/** VIP center, "免费领取": my code and count; inviting through QQ fails with no QQ here; "兑换" turns an invite into VIP */
	@Test
	public void inviteFriendsAndExchangeForVip() {
		Store.User me = steps.user("sj_inv_a", "邀请人", 1);
		Store.User friend = steps.user("sj_inv_b", "新朋友", 2);
		Steps.add(store.table("invites"), row("uid", friend.uid, "inviter", me.uid, "time", 1000L));
		// Sets one invite in hand, which the exchange below spends for VIP.
		me.info.put("invite_nums", 1);

		Activity center = steps.myInfo(steps.signIn("sj_inv_a"), R.id.vipCenterLayout);
		steps.tap(center, R.id.topRightBtn);
		Activity invite = steps.next();
		assertTrue(invite instanceof InviteActivity);
		// The invite code shown is the user's own uid.
		assertEquals("我的邀请码: " + me.uid, AppHost.text(invite, R.id.inviteCodeTv));
		assertEquals("已成功邀请 1 人", AppHost.text(invite, R.id.inviteTotalTv));
		steps.tap(invite, R.id.inviteBtn);
		Dialog share = Steps.dialog();
		steps.tap(share.findViewById(R.id.share_qq));
		assertEquals("分享失败", steps.toast("分享失败"));

		steps.tap(invite, R.id.topRightBtn);
		// Waits for a dialog other than the share dialog, that is, the exchange's answer.
		steps.await(() -> Steps.dialog() != null && Steps.dialog() != share);
		assertTrue(AppHost.texts(Steps.dialog().getWindow().getDecorView()).contains("兑换成功，获得7天VIP"));
		assertEquals(1, me.num("vip"));
		// The exchange takes invite_nums from 1 to 0, sets vip to 1, and updates the count on
		// screen.
		assertEquals(0, me.num("invite_nums"));
		assertEquals("0", AppHost.text(invite, R.id.inviteNumTv));
	}

	/** the invite screen's count opens the invited friends */
	@Test
	public void seeTheInvitedFriends() {
		Store.User me = steps.user("sj_invu_a", "邀请人", 1);
		Store.User friend = steps.user("sj_invu_b", "被邀请的", 2);
		// The invites row makes the friend appear in the list the invite count opens.
		Steps.add(store.table("invites"), row("uid", friend.uid, "inviter", me.uid, "time", 1000L));

		Activity center = steps.myInfo(steps.signIn("sj_invu_a"), R.id.vipCenterLayout);
		steps.tap(center, R.id.topRightBtn);
		Activity invite = steps.next();
		steps.tap(invite, R.id.inviteNumTv);
		Activity invited = steps.next();
		assertTrue(invited instanceof InviteUserActivity);
		assertTrue(Steps.rows(Steps.list(invited, R.id.pull_to_refresh_listview)).contains("被邀请的"));
	}

	/** started from an invite link: after the log in, the code is checked and the inviter gets the invite */
	@Test
	public void enterTheInviteCodeFromTheStart() {
		Store.User inviter = steps.user("sj_code_a", "邀请人", 1);
		Store.User me = steps.user("sj_code_b", "新人", 2);
		android.content.Intent start = new android.content.Intent();
		start.putExtra(MainActivity.INTENT_INVITE_CODE_KEY, String.valueOf(inviter.uid));
		// Cookies are cleared so that the start leads to the log in.
		CityLoveApplication.removeAllCookie();
		Activity main = host.launch(MainActivity.class, start);
		// The code from the start intent is kept in the preferences before the log in.
		assertEquals(String.valueOf(inviter.uid), SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", ""));
		// a first start shows the guide, whose "登录" leads on; a later one goes to the log in at once
		steps.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| main.findViewById(R.id.loginBtn).hasOnClickListeners());
		// With no screen asked for yet, the guide is showing, and its log-in button leads on.
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
			steps.tap(main, R.id.loginBtn);
		}
		Activity login = steps.next();
		assertTrue(login instanceof LoginActivity);
		AppHost.type(login, R.id.accountEt, "sj_code_b");
		AppHost.type(login, R.id.passwordEt, "pw123456");
		steps.tap(login, R.id.loginBtn);
		// The first screen after the log in is home. The invite screen follows it, with the kept
		// code filled in.
		steps.next();
		Activity enter = steps.next();
		assertTrue(enter instanceof EnterInviteActivity);
		assertEquals(String.valueOf(inviter.uid), AppHost.text(enter, R.id.enterEt));
		steps.tap(enter, R.id.invalidateBtn);

		assertEquals("你被邀请成功！", steps.toast("你被邀请成功！"));
		assertTrue(enter.isFinishing());
		// A confirmed code counts one invite for the inviter and stores the inviter's uid on the
		// new user.
		assertEquals(1, inviter.num("invite_nums"));
		assertEquals(String.valueOf(inviter.uid), me.str("inviter"));
	}

	/** the find tab's "任务" row */
	private Activity openTasks(Activity home) {
		// The find tab's rows are searched by text. The task screen is returned only once its list
		// has an adapter, because the list is filled after it loads.
		steps.tap(home, R.id.maintab_layout_4);
		AdapterView<?> heads = Steps.list(home, R.id.findHeadListView);
		steps.pick(heads, Steps.indexOf(heads, "任务"));
		Activity task = steps.next();
		assertTrue(task instanceof TaskActivity);
		steps.await(() -> Steps.list(task, R.id.taskLst).getAdapter() != null);
		return task;
	}
}
