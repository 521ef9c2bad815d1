package com.welvivel.citylove.square;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.Steps;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Store;
import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The search screen (the square's 筛选) with its age and height wheels, and the results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** job: a name in Chinese, an age and a height range: only the users who match, and their space */
	@Test
	public void searchByNameAgeAndHeightListsTheMatchingUsers() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("search_me", "secret1", "找人", 2);
		String tag = "寻" + (System.nanoTime() % 100000);
		Store.User fits = person(host, tag + "甲", 22, 165);
		person(host, tag + "乙", 35, 170);
		person(host, tag + "丙", 24, 185);
		Activity home = Steps.signIn(host, "search_me", "secret1");
		Activity search = openSearch(host, home);

		AppHost.type(search, R.id.editContent, tag);
		Steps.tap(host, search.findViewById(R.id.ageConditionLayout));
		Dialog age = ShadowDialog.getLatestDialog();
		spin(age, R.id.provin, 7); // 20, which pushes the upper end up to 25
		assertEquals(12, ((WheelView) age.findViewById(R.id.city)).getCurrentItem());
		spin(age, R.id.city, 17); // 30
		Steps.tap(host, age.findViewById(R.id.base_dialog_button2));
		assertEquals("20~30岁", value(search, R.id.ageConditionLayout));

		Steps.tap(host, search.findViewById(R.id.heightConditionLayout));
		Dialog height = ShadowDialog.getLatestDialog();
		spin(height, R.id.provin, 21); // 160
		spin(height, R.id.city, 41); // 180
		Steps.tap(host, height.findViewById(R.id.base_dialog_button2));
		assertEquals("160~180cm", value(search, R.id.heightConditionLayout));

		Steps.tap(host, search, R.id.searchBtn);
		Activity result = Steps.next(host);
		PullToRefreshView list = results(host, result);
		assertEquals(1, list.getAdapter().getCount() - 2);
		assertTrue(AppHost.texts(result).contains(tag + "甲"));

		Steps.item(host, list, 1);
		Activity space = Steps.next(host);
		assertTrue(space instanceof UserSpaceActivity);
		assertEquals(String.valueOf(fits.uid), space.getIntent().getStringExtra(UserSpaceActivity.INTENT_USER_ID_KEY));
	}

	/** the search bar with nothing typed asks for text and opens nothing */
	@Test
	public void anEmptySearchBarAsksForText() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("search_empty", "secret1", "空白", 2);
		Activity search = openSearch(host, Steps.signIn(host, "search_empty", "secret1"));
		AppHost.type(search, R.id.editContent, "   ");
		Steps.tap(host, search, R.id.searchLayout);
		assertEquals("请输入搜索的内容", ShadowToast.getTextOfLatestToast());
		assertNull(host.follow());
	}

	/** the member-only conditions ask a non-member to buy VIP instead of opening their picker */
	@Test
	public void memberOnlyConditionsAskANonMemberToBuyVip() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("search_novip", "secret1", "非会员", 2);
		Activity search = openSearch(host, Steps.signIn(host, "search_novip", "secret1"));
		Steps.tap(host, search.findViewById(R.id.marriageConditionLayout));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("高级筛选仅限会员使用，是否开通会员?", ((TextView) ask.findViewById(R.id.msgTv)).getText().toString());
		Steps.tap(host, ask.findViewById(R.id.button_yes));
		assertTrue(Steps.next(host) instanceof VipCenterActivity);
		assertEquals("未填", value(search, R.id.marriageConditionLayout));
	}

	/** nobody matches: the result screen says so */
	@Test
	public void noMatchSaysSo() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("search_none", "secret1", "无果", 2);
		Activity search = openSearch(host, Steps.signIn(host, "search_none", "secret1"));
		AppHost.type(search, R.id.editContent, "没有这个人" + System.nanoTime());
		Steps.tap(host, search, R.id.searchLayout);
		Activity result = Steps.next(host);
		final TextView msg = (TextView) result.findViewById(R.id.msgInfoTv);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return msg.getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals("没有搜索符合条件的用户", msg.getText().toString());
		assertEquals(View.GONE, result.findViewById(R.id.searchResultLst).getVisibility());
	}

	/** the age wheels: the upper end follows a lower end moved past it, and back; 不限 at either end */
	@Test
	public void theAgeWheelsKeepTheRangeInOrder() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("search_wheel", "secret1", "滚轮", 2);
		Activity search = openSearch(host, Steps.signIn(host, "search_wheel", "secret1"));
		Steps.tap(host, search.findViewById(R.id.ageConditionLayout));
		AgeDialog age = (AgeDialog) ShadowDialog.getLatestDialog();
		assertEquals("不限", age.getAgeContent());
		assertEquals("", age.getAgeValue());

		spin(age, R.id.provin, 30); // 43 past the upper 18: the upper end goes to 48
		assertEquals("43~48岁", age.getAgeContent());
		spin(age, R.id.city, 20); // the upper end 33 below 43: the lower end goes to 28
		assertEquals("28~33岁", age.getAgeContent());
		assertEquals("28-33", age.getAgeValue());
		spin(age, R.id.city, 0); // no upper end
		assertEquals("28岁 以上", age.getAgeContent());
		assertEquals("28-70", age.getAgeValue());
		spin(age, R.id.provin, 0); // 不限 takes the other end along
		assertEquals("不限", age.getAgeContent());
		assertEquals(0, ((WheelView) age.findViewById(R.id.city)).getCurrentItem());
		assertFalse(age.getAgeValue().length() > 0);
	}

	/** a picker closed with the back key leaves the other pickers usable */
	@Test
	public void aPickerClosedWithBackLetsTheNextOneOpen() throws Exception {
		AppHost host = Steps.newProcess();
		host.user("search_back", "secret1", "返回", 2);
		Activity search = openSearch(host, Steps.signIn(host, "search_back", "secret1"));
		Steps.tap(host, search.findViewById(R.id.ageConditionLayout));
		Dialog age = ShadowDialog.getLatestDialog();
		age.onBackPressed();
		assertFalse(age.isShowing());
		Steps.tap(host, search.findViewById(R.id.heightConditionLayout));
		assertTrue(ShadowDialog.getLatestDialog() instanceof HeightDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/* ---------------- helpers ---------------- */

	static Store.User person(AppHost host, String nickname, int age, int height) {
		Store.User u = host.user("search_" + System.nanoTime(), "secret1", nickname, 1);
		u.info.put("age", age);
		u.info.put("height", height);
		return u;
	}

	static Activity openSearch(AppHost host, Activity home) {
		Steps.tap(host, Steps.squarePage(home).findViewById(R.id.topRightBtn));
		Activity search = Steps.next(host);
		assertTrue(search instanceof SearchActivity);
		return search;
	}

	/** the user turns a wheel of a picker to an item */
	static void spin(Dialog d, int wheel, int item) {
		((WheelView) d.findViewById(wheel)).setCurrentItem(item, true);
	}

	static String value(Activity search, int row) {
		return ((TextView) search.findViewById(row).findViewById(R.id.searchContentTv)).getText().toString();
	}

	static PullToRefreshView results(AppHost host, Activity result) {
		final PullToRefreshView list = (PullToRefreshView) result.findViewById(R.id.searchResultLst);
		Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > 2;
			}
		});
		return list;
	}
}
