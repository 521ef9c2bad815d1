package com.welvivel.citylove.userinfo.photos.photoview;

import android.view.View;

/**
 * Posts runnables delayed by roughly one frame at 60 fps.
 */
public class Compat {
	
	/**
	 * Integer division gives 1000 / 60 = 16 ms, a little under one frame.
	 */
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;
	
	
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
	}
}
