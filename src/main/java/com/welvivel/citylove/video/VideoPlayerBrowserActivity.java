/*
 * Plays a local video file whose path arrives as an Intent extra, with a media controller for
 * play, pause and seeking. The path is read before the layout is inflated. The views are then set
 * up, and initializeData needs both videoPath and videoView from those earlier hooks. Playback
 * starts only once the player reports it is prepared. Leaving the screen pauses the video, and
 * destroying it stops playback before the layout is unbound.
 */
package com.welvivel.citylove.video;

import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

/**
 * 浏览本地视频(草稿箱里的视频)：播放 extra "path" 给的文件，带播放控制条。
 */
public class VideoPlayerBrowserActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		MediaPlayer.OnPreparedListener {

	/** 要播放的视频文件路径 */
	public static final String INTENT_PATH_KEY = "path";

	private String videoPath;
	private VideoView videoView;

	@Override
	protected void setContentView() {
		// A missing extra leaves videoPath null, and initializeData then has to reject it through
		// the file check.
		videoPath = getIntent().getStringExtra(INTENT_PATH_KEY);
		setContentView(R.layout.activity_video_player_browser);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout), "视频预览", this, true, false);
		videoView = (VideoView) findViewById(R.id.browser_video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(this);
	}

	@Override
	protected void initializeData() {
		// When the file is missing the screen shows a message and closes; the return stops
		// setVideoPath from running on a path that does not exist.
		if (!FileUtil.isFileExist(videoPath)) {
			Utils.showMessage("不存在你播放的视频");
			finish();
			return;
		}
		videoView.setVideoPath(videoPath);
		videoView.requestFocus();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Preparation completes asynchronously, so the screen may already be finishing by then;
		// playback is started only if it is not.
		if (!isFinishing()) {
			videoView.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	protected void onDestroy() {
		// The null check covers a destroy that comes before initializeViews has assigned the view;
		// stopPlayback releases the player.
		if (videoView != null) {
			videoView.stopPlayback();
		}
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
