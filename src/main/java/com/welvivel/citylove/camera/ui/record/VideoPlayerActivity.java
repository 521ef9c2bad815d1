/*
 * Plays one video, either a local file or an http/https address, in a SurfaceVideoView that is
 * added at runtime. Tapping pauses or resumes it, and a play icon shows whenever it is not
 * playing. Local paths are checked for existence; addresses are passed on as they are. Playback
 * starts once the player is prepared, unless the page is stopped at that moment, in which case
 * onStart starts it instead; onStop pauses it.
 */
package com.welvivel.citylove.camera.ui.record;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.widget.SurfaceVideoView;
import com.welvivel.citylove.home.TitleNavView;

/**
 * 视频播放页：播放调用者给的视频(extra "video_path"，本地文件路径或网络地址)。
 * 点画面暂停/继续，播完显示播放按钮，点它重新播放。
 */
public class VideoPlayerActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		View.OnClickListener, SurfaceVideoView.OnPlayStateListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	/** 要播放的视频 */
	public static final String INTENT_VIDEO_PATH_KEY = "video_path";

	private String videoPath;
	private SurfaceVideoView mVideoView;
	private ImageView playImg;
	/**
	 * True between onStop and onStart; keeps onPrepared from starting playback while the page is
	 * hidden.
	 */
	private boolean isStopped;
	/**
	 * Set when preparation finished while the page was stopped, so onStart starts the video once.
	 */
	private boolean pendingStart;

	@Override
	protected void setContentView() {
		videoPath = getIntent().getStringExtra(INTENT_VIDEO_PATH_KEY);
		setContentView(R.layout.activity_video_player);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout), "视频播放", this, true, false);
		LinearLayout videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		playImg = (ImageView) findViewById(R.id.video_play_img);
		playImg.setOnClickListener(this);

		mVideoView = new SurfaceVideoView(this);
		mVideoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mVideoView.setOnClickListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPlayStateListener(this);
		videoLayout.addView(mVideoView);
	}

	@Override
	protected void initializeData() {
		// Only these two prefixes count as addresses; anything else, null included, goes through
		// the file check.
		boolean isUrl = videoPath != null && (videoPath.startsWith("http://") || videoPath.startsWith("https://"));
		if (!isUrl && !FileUtil.isFileExist(videoPath)) {
			Utils.showMessage("不存在你播放的视频");
			finish();
			return;
		}
		mVideoView.setVideoPath(videoPath);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (!isFinishing()) {
			// With looping off, completion fires and the play icon appears.
			mVideoView.setLooping(false);
			if (isStopped) {
				pendingStart = true;
			} else {
				mVideoView.start();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playImg.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStateChanged(boolean isPlaying) {
		playImg.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// A tap on the playing video pauses it; any other tap, including the play icon, calls
		// start.
		if (v == mVideoView && mVideoView.isPlaying()) {
			mVideoView.pause();
		} else {
			mVideoView.start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		isStopped = false;
		if (pendingStart && mVideoView != null) {
			pendingStart = false;
			mVideoView.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStopped = true;
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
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
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
