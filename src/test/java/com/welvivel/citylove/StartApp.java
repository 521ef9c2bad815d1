package com.welvivel.citylove;

import android.app.Activity;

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
		AppHost host = new AppHost();
		System.out.println("backend stand-in on 127.0.0.1:" + host.backend.port()
				+ ", chat socket on " + host.backend.chatPort());
		Activity screen = host.launch(MainActivity.class, null);
		for (int i = 0; screen != null && i < 20; i++) {
			host.show(screen);
			screen = host.follow();
		}
	}
}
