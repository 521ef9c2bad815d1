package com.welvivel.citylove;

import android.app.Activity;
import android.view.View;

import com.welvivel.citylove.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the program (README): the backend stand-in, then MainActivity under Robolectric,
 * which plays the Android host; every activity the app asks for is started in turn, and each
 * screen reached is printed and saved under target/screens/.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.newProcess();
		AppHost host = new AppHost();
		System.out.println("backend stand-in on 127.0.0.1:" + host.backend.port()
				+ ", chat socket on " + host.backend.chatPort());
		// a new device: MainActivity syncs; the backend has no user for it, so the guide shows with
		// the log in and register buttons
		final Activity main = host.launch(MainActivity.class, null);
		host.settleUntil(() -> main.findViewById(R.id.versionUpdateLayout).getVisibility() == View.VISIBLE, 20000);
		Activity screen = main;
		for (int i = 0; screen != null && i < 20; i++) {
			host.show(screen);
			screen = host.follow();
		}
		// a registered user (made in the backend stand-in) taps log in on the guide and logs in ...
		host.user("demo", "demo123", "Demo", 2);
		host.pause();
		host.click(main, R.id.loginBtn);
		Activity login = host.follow();
		host.show(login);
		AppHost.type(login, R.id.accountEt, "demo");
		AppHost.type(login, R.id.passwordEt, "demo123");
		host.pause();
		host.click(login, R.id.loginBtn);
		host.show(host.followAsked());
		// ... and the next start of the app syncs and goes straight on to the home screen
		host.show(host.launch(MainActivity.class, null));
		host.show(host.followAsked());
	}
}
