/*
 * Signs a new user in, opens the 我的 tab and checks that it shows the nickname and uid the backend
 * holds and that each row starts the expected screen class. A second test has another user's
 * session fetch this user's space over HTTP, then expects the visitors row badge to appear and to
 * clear once that row is tapped.
 */
package com.welvivel.citylove.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.visiter.VisiterActivity;
import com.welvivel.citylove.userinfo.CreditActivity;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.blacklist.BlackListActivity;
import com.welvivel.citylove.userinfo.footprint.FootPrintActivity;
import com.welvivel.citylove.userinfo.friends.FriendsActivity;
import com.welvivel.citylove.userinfo.photos.PhotosActivity;
import com.welvivel.citylove.userinfo.profile.ProfileActivity;
import com.welvivel.citylove.userinfo.setting.FeedBackActivity;
import com.welvivel.citylove.userinfo.setting.SettingActivity;
import com.welvivel.citylove.userinfo.shoping.MyShopingActivity;
import com.welvivel.citylove.video.UserVideoSquareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "我的" tab: my data from the server, and its entries to the other screens. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTabTest {

	/** the screen a tap on the tab's row asks for */
	private static Intent asked(Steps s, Activity home, int row) {
		// Draining before the tap keeps an intent started earlier from being read as this tap's
		// answer, and draining after leaves nothing for the next row's check.
		Steps.drainStarted();
		s.tap(home, row);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Steps.drainStarted();
		return i;
	}

	private static String screen(Steps s, Activity home, int row) {
		Intent i = asked(s, home, row);
		// A tap that starts nothing gives null, so the assertEquals in the test reports the row by
		// expecting a class name and getting null.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void myDataAndTheEntries() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User u = host.user("mi_tab", "secret1", "Jade", 2);
		Activity home = s.myTab("mi_tab", "secret1");
		assertEquals("Jade", ((TextView) home.findViewById(R.id.id_name)).getText().toString());
		// The ID row is the prefix ID: followed by the uid the server assigned, so uid 7 would
		// read ID:7.
		assertEquals("ID:" + u.uid, ((TextView) home.findViewById(R.id.id_value)).getText().toString());
		assertEquals(ProfileActivity.class.getName(), screen(s, home, R.id.imageLayout));
		assertEquals(PhotosActivity.class.getName(), screen(s, home, R.id.album));
		assertEquals(VipCenterActivity.class.getName(), screen(s, home, R.id.vipCenterLayout));
		assertEquals(CreditActivity.class.getName(), screen(s, home, R.id.creditLayout));
		assertEquals(FriendsActivity.class.getName(), screen(s, home, R.id.my_attention));
		assertEquals(FootPrintActivity.class.getName(), screen(s, home, R.id.footprint));
		assertEquals(VisiterActivity.class.getName(), screen(s, home, R.id.visiter));
		assertEquals(BlackListActivity.class.getName(), screen(s, home, R.id.black_list));
		assertEquals(FeedBackActivity.class.getName(), screen(s, home, R.id.adviseLayout));
		assertEquals(SettingActivity.class.getName(), screen(s, home, R.id.setting));
		assertEquals(MyMoneyActivity.class.getName(), screen(s, home, R.id.myWalletLayout));
		assertEquals(MyShopingActivity.class.getName(), screen(s, home, R.id.myShopLayout));
		// The video row goes through asked() rather than screen() because its intent must also
		// carry INTENT_MY_VIDEO_KEY true, and the default of false makes a missing extra fail.
		Intent video = asked(s, home, R.id.myVideoLayout);
		assertEquals(UserVideoSquareActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("INTENT_MY_VIDEO_KEY", false));
	}

	/** another user looks at my space: the server tells my app, the visitors row shows 新 until I open it */
	@Test
	public void aVisitShowsOnTheVisitorsRow() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User me = host.user("mi_visited", "secret1", "Kira", 2);
		Store.User other = host.user("mi_visitor", "secret1", "Liam", 1);
		Activity home = s.myTab("mi_visited", "secret1");
		// The visit can only reach the app over its socket, so the visit is made only after
		// Utils.isSocketLogin turns true, and the badge must still be hidden then.
		assertTrue(host.settleUntil(() -> Utils.isSocketLogin, 20000));
		View badge = home.findViewById(R.id.visiter).findViewById(R.id.hasNewTv);
		assertEquals(View.GONE, badge.getVisibility());

		// the other user's app opens my space (home/<my uid>) with its own session
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.app.example/home/" + me.uid).openConnection();
		// The cookie carries a session opened for the other user, so the server records the visit
		// as coming from that user.
		c.setRequestProperty("Cookie", "sid=" + host.backend.store.openSession(other));
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();

		// The notice arrives asynchronously, so the badge is polled rather than checked once.
		assertTrue(host.settleUntil(() -> badge.getVisibility() == View.VISIBLE, 20000));
		assertEquals(VisiterActivity.class.getName(), screen(s, home, R.id.visiter));
		// Opening the visitors screen from the row hides the badge at once.
		assertEquals(View.GONE, badge.getVisibility());
	}
}
