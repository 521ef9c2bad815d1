package com.welvivel.citylove.userinfo.friends;

import android.app.Activity;
import android.widget.ListView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.UserSpaceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My footprints: the spaces I visited; delete one, delete all. */
@RunWith(RobolectricTestRunner.class)
public class FootPrintTest {

	private AppHost host;
	private UserSteps steps;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		steps = new UserSteps(host);
	}

	/** visit two spaces from my follow list; 我的足迹 lists them; a row's button deletes one, 清空 all */
	@Test
	public void visitedSpacesListedDeleteOneAndAll() {
		Store.User me = host.user("fp_job_me", "secret1", "Fpme", 2);
		Store.User bob = host.user("fp_job_bob", "secret1", "Fpbob", 1);
		Store.User carol = host.user("fp_job_carol", "secret1", "Fpcarol", 2);
		FriendsTest.follow(host, me, bob, 100);
		FriendsTest.follow(host, me, carol, 200);
		Activity home = steps.myTab("fp_job_me", "secret1");
		Activity friends = steps.open(home, R.id.my_attention);
		ListView follows = UserSteps.list(friends);
		steps.until(() -> follows.getCount() == 2);
		// Each pass taps a follow row and takes the started space from followAsked. Going back to
		// the follow list lets the next row be tapped.
		for (int i = 0; i < 2; i++) {
			steps.tapRow(follows, i);
			Activity space = host.followAsked();
			assertTrue(space instanceof UserSpaceActivity);
			host.back(space, friends);
		}
		host.back(friends, home);

		Activity footprints = steps.open(home, R.id.footprint);
		ListView list = UserSteps.list(footprints);
		steps.until(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("Fpbob", "Fpcarol"), UserSteps.names(list));

		// Deleting row 0 removes Bob and leaves only Carol.
		steps.tapInRow(list, 0, R.id.modify_button);
		steps.pickInDialog(0);
		steps.until(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Fpcarol"), UserSteps.names(list));

		steps.tap(footprints, R.id.topRightBtn);
		steps.pickInDialog(0);
		// The empty-list text appears only once no footprint is left, and then the list has no
		// names.
		steps.until(() -> AppHost.texts(footprints).contains("你还没看过别人，抓紧到附近里看看吧"));
		assertEquals(Arrays.asList(), UserSteps.names(list));
	}
}
