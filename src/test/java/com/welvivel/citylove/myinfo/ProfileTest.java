/*
 * Drives the profile screen end to end under Robolectric. Each test creates a user in the
 * in-process backend through AppHost, logs in through Steps and opens the profile from the "我的"
 * tab. It then taps rows to raise their edit dialogs and fills the dialog's text field, wheels or
 * check list before confirming with base_dialog_button2. Results are checked in three places: the
 * backend's Store.User record, the texts the screens show and the app-wide user info. Blank input,
 * refused requests, the avatar upload and the check-list limits each get their own test.
 */
package com.welvivel.citylove.myinfo;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The profile: each field edited through its dialog, saved by the server and shown again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	@Test
	public void editEachFieldThroughItsDialog() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		// The returned record is what the server stores, so the assertions below check saved
		// values rather than what the screen shows.
		Store.User u = host.user("pf_edit", "secret1", "Alice", 2);
		Activity home = s.myTab("pf_edit", "secret1");
		// The profile loads its values from the server, so finding the backend's nickname among
		// its texts shows that the load succeeded.
		Activity profile = s.open(home, R.id.imageLayout);
		assertTrue(AppHost.texts(profile).contains("Alice"));

		s.tap(profile, R.id.nicknameLayout);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText("Alicia");
		s.tapInDialog(R.id.base_dialog_button2);
		// This toast appears only after the save request is answered, so later rows are not tapped
		// while a save is still on its way.
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		s.tap(profile, R.id.signLayout);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText("看海的人");
		s.tapInDialog(R.id.base_dialog_button2);

		// The area dialog has two wheels, province and city, and the stored area joins their
		// labels with "-".
		s.tap(profile, R.id.areaLayout);
		// 湖北 (17th of the 34 provincial divisions), 宜昌 (its 4th city)
		((WheelView) AppHost.dialog().findViewById(R.id.provin)).setCurrentItem(16, true);
		((WheelView) AppHost.dialog().findViewById(R.id.city)).setCurrentItem(3, true);
		s.tapInDialog(R.id.base_dialog_button2);

		// Degree, marriage, wage and profession all reuse one wheel with the id height; positions
		// 5, 1, 2 and 1 give the values asserted below (本科, 已婚, 5000, the IT profession).
		s.tap(profile, R.id.degreeLayout);
		((WheelView) AppHost.dialog().findViewById(R.id.height)).setCurrentItem(5, true);
		s.tapInDialog(R.id.base_dialog_button2);

		s.tap(profile, R.id.marriageLayout);
		((WheelView) AppHost.dialog().findViewById(R.id.height)).setCurrentItem(1, true);
		s.tapInDialog(R.id.base_dialog_button2);

		s.tap(profile, R.id.wageLayout);
		((WheelView) AppHost.dialog().findViewById(R.id.height)).setCurrentItem(2, true);
		s.tapInDialog(R.id.base_dialog_button2);

		s.tap(profile, R.id.professionLayout);
		((WheelView) AppHost.dialog().findViewById(R.id.height)).setCurrentItem(1, true);
		s.tapInDialog(R.id.base_dialog_button2);

		// Position 14 of the purpose wheel is the own-text choice, so the stored purpose is the
		// typed 看日出 rather than the wheel label.
		s.tap(profile, R.id.purposeLayout);
		((WheelView) AppHost.dialog().findViewById(R.id.height)).setCurrentItem(14, true);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText("看日出");
		s.tapInDialog(R.id.base_dialog_button2);

		s.tap(profile, R.id.hobbiesLayout);
		ListView hobbies = (ListView) AppHost.dialog().findViewById(R.id.dialog_simplelist_list);
		// tapRow lays the list out and taps the row whose text matches; the choices are stored
		// joined by "/" in the order they were tapped.
		s.tapRow(hobbies, "旅游");
		s.tapRow(hobbies, "摄影");
		s.tapInDialog(R.id.base_dialog_button2);

		s.tap(profile, R.id.advantageLayout);
		ListView advantage = (ListView) AppHost.dialog().findViewById(R.id.dialog_simplelist_list);
		s.tapRow(advantage, "有车");
		// 自己填写 reveals the text field, and the stored value puts the typed text where that label
		// would be: 有车/会做饭.
		s.tapRow(advantage, "自己填写");
		((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText("会做饭");
		s.tapInDialog(R.id.base_dialog_button2);
		host.show(profile);

		assertEquals("Alicia", u.str("nickname"));
		assertEquals("看海的人", u.str("sign"));
		assertEquals("湖北-宜昌", u.str("area"));
		assertEquals("本科", u.str("degree"));
		assertEquals("已婚", u.str("marriage"));
		assertEquals("5000", u.str("wage"));
		assertEquals("计算机/互联网/IT/通讯/手机", u.str("profession"));
		assertEquals("看日出", u.str("purpose"));
		assertEquals("旅游/摄影", u.str("hobbies"));
		assertEquals("有车/会做饭", u.str("advantage"));

		// back on the tab the header shows the new name; opened again, the profile shows all
		host.back(profile, home);
		// The "我的" header reflects the new nickname without reopening the tab.
		assertEquals("Alicia", ((TextView) home.findViewById(R.id.id_name)).getText().toString());
		Activity again = s.open(home, R.id.imageLayout);
		host.show(again);
		assertTrue(AppHost.texts(again).containsAll(java.util.Arrays.asList("Alicia", "看海的人", "湖北-宜昌", "本科",
				"已婚", "5000", "计算机/互联网/IT/通讯/手机", "看日出", "旅游/摄影", "有车/会做饭")));
		// The cached user info in CityLoveApplication must follow the save as well, not only the
		// server.
		assertEquals("Alicia", CityLoveApplication.getUserInfo().getNickname());
	}

	@Test
	public void changeAvatarThroughCrop() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("pf_face", "secret1", "Bea", 2);
		Activity profile = s.open(s.myTab("pf_face", "secret1"), R.id.imageLayout);
		s.tap(profile, R.id.faceLayout);
		// pickAndCrop answers the app's ACTION_PICK with a generated 64x48 PNG, runs the crop
		// screen and feeds its result back to the profile.
		s.tapInDialog(R.id.modify_avatar_album);
		s.pickAndCrop(profile, Steps.picture("face", 0));
		assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
		String face = u.str("face");
		// The last path segment of the stored face URL must be a key in the store's files map,
		// which shows the cropped image was uploaded.
		assertTrue(face, face.startsWith("http://files.example/files/"));
		assertTrue(host.backend.store.files.containsKey(face.substring(face.lastIndexOf('/') + 1)));
		assertEquals(face, CityLoveApplication.getUserInfo().getFace());
	}

	@Test
	public void emptyFieldsAreNotSent() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("pf_empty", "secret1", "Cleo", 2);
		Activity profile = s.open(s.myTab("pf_empty", "secret1"), R.id.imageLayout);

		s.tap(profile, R.id.nicknameLayout);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText("   ");
		s.tapInDialog(R.id.base_dialog_button2);
		// A nickname of only spaces counts as empty, so it is rejected before any request and the
		// dialog stays open; it is dismissed by hand before the next row.
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.dialog().isShowing());
		AppHost.dialog().dismiss();

		// "自己填写" as the purpose needs a text
		s.tap(profile, R.id.purposeLayout);
		((WheelView) AppHost.dialog().findViewById(R.id.height)).setCurrentItem(14, true);
		// Choosing the own-text item makes the text field visible, and confirming with that field
		// blank is refused.
		assertEquals(android.view.View.VISIBLE, AppHost.dialog().findViewById(R.id.dialog_edittext_enter).getVisibility());
		s.tapInDialog(R.id.base_dialog_button2);
		assertEquals("请输入交友目的", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.dialog().isShowing());

		// Neither attempt reached the server: the nickname is unchanged and the purpose is still
		// the empty string.
		assertEquals("Cleo", u.str("nickname"));
		assertEquals("", u.str("purpose"));
		assertTrue(AppHost.texts(profile).contains("Cleo"));
	}

	@Test
	public void refusedRequestsKeepWhatIsShown() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("pf_refused", "secret1", "Dora", 2);
		// The sign is written straight into the backend record so there is an old value for the
		// refused save to keep.
		u.info.put("sign", "旧签名");
		Activity home = s.myTab("pf_refused", "secret1");

		// the profile can't be had: its rows stay unfilled, a tap on a row asks for it again
		java.util.Map<String, Integer> sessions = Steps.expire(host.backend.store, u);
		// Steps.expire has removed the user's sessions, so the profile request is refused with
		// 请先登录 and the rows stay empty.
		Activity profile = s.open(home, R.id.imageLayout);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) profile.findViewById(R.id.signTv)).getText().toString());
		host.backend.store.sessions.putAll(sessions);
		// With the sessions restored, this tap loads the profile, so the next tap on the same row
		// is the one that opens the editor.
		s.tap(profile, R.id.signLayout);
		assertEquals("旧签名", ((TextView) profile.findViewById(R.id.signTv)).getText().toString());

		// a save the server refuses: its message is shown and the old value stays
		s.tap(profile, R.id.signLayout);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText("新签名");
		// The sessions are expired after typing but before confirming, so only the save request is
		// refused.
		Steps.expire(host.backend.store, u);
		s.tapInDialog(R.id.base_dialog_button2);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals("旧签名", ((TextView) profile.findViewById(R.id.signTv)).getText().toString());
		// Both the row and the backend keep the old sign after the refusal.
		assertEquals("旧签名", u.str("sign"));
	}

	@Test
	public void checkListsKeepTheirLimits() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("pf_lists", "secret1", "Eve", 2);
		Activity profile = s.open(s.myTab("pf_lists", "secret1"), R.id.imageLayout);

		// five hobbies at most
		s.tap(profile, R.id.hobbiesLayout);
		ListView hobbies = (ListView) AppHost.dialog().findViewById(R.id.dialog_simplelist_list);
		for (String h : new String[] { "旅游", "健身", "足球", "游泳", "瑜伽", "看书" }) {
			s.tapRow(hobbies, h);
		}
		// The sixth tap, on 看书, is refused with a toast and left unchecked, and the first five are
		// saved in tap order.
		assertEquals("最多只能选择五个选项", ShadowToast.getTextOfLatestToast());
		assertTrue(!Steps.checked(hobbies, "看书"));
		s.tapInDialog(R.id.base_dialog_button2);
		assertEquals("旅游/健身/足球/游泳/瑜伽", u.str("hobbies"));

		// nothing saved yet: the own-text choice is not checked, three presets can be
		s.tap(profile, R.id.advantageLayout);
		ListView advantage = (ListView) AppHost.dialog().findViewById(R.id.dialog_simplelist_list);
		s.tapRow(advantage, "帅");
		assertTrue(!Steps.checked(advantage, "自己填写"));
		s.tapRow(advantage, "有车");
		s.tapRow(advantage, "有房");
		// 土豪 would be the fourth preset, so it is refused.
		s.tapRow(advantage, "土豪");
		assertEquals("最多只能选择三个选项", ShadowToast.getTextOfLatestToast());
		// Tapping 有房 again unchecks it and frees the slot that 自己填写 takes, which gives 帅/有车/会做饭.
		s.tapRow(advantage, "有房");
		s.tapRow(advantage, "自己填写");
		((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).setText("会做饭");
		s.tapInDialog(R.id.base_dialog_button2);
		assertEquals("帅/有车/会做饭", u.str("advantage"));

		// opened again, the own text is back in its field
		s.tap(profile, R.id.advantageLayout);
		advantage = (ListView) AppHost.dialog().findViewById(R.id.dialog_simplelist_list);
		// On reopening, the part of the stored value that matches no preset (会做饭) checks 自己填写 and
		// refills the text field.
		assertTrue(Steps.checked(advantage, "自己填写"));
		assertEquals("会做饭", ((EditText) AppHost.dialog().findViewById(R.id.dialog_edittext_enter)).getText().toString());
	}
}
