/*
 * Wraps one MediaPlayer per source: setVideoPath tears down any earlier player, builds a new one
 * and prepares it asynchronously, and start and pause do nothing until the prepared callback has
 * set isPrepared. The surface holder is tracked through the SurfaceHolder callbacks, so the
 * display is attached in setVideoPath if the surface already exists, or later in surfaceCreated.
 * Video size reports feed onMeasure, which keeps the aspect ratio within the space the parent
 * offers. The player is released on detach, so a view added to a window again needs setVideoPath
 * again.
 */
package com.welvivel.citylove.camera.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talvalia.utils.Trace;

import java.io.IOException;

/**
 * 播放本地视频文件的SurfaceView：setVideoPath后开始准备，准备好时回调OnPreparedListener，
 * 播完回调OnCompletionListener；start/pause时通过OnPlayStateListener告知是否在播放。
 * 高度按视频的宽高比随宽度变化。离开窗口时释放播放器。
 */
public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback {

	private MediaPlayer mediaPlayer;
	/**
	 * Set only by the prepared callback. start, pause and isPlaying check it because MediaPlayer
	 * throws IllegalStateException when started before preparation.
	 */
	private boolean isPrepared = false;
	/**
	 * Kept so that a value set before preparation is applied in onPrepared, once the new player
	 * exists.
	 */
	private boolean looping = false;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed.
	 */
	private SurfaceHolder surfaceHolder;

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private OnPlayStateListener onPlayStateListener;

	public SurfaceVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * 设置要播放的文件并开始准备
	 */
	public void setVideoPath(String path) {
		// Any earlier player is reset and released first, so switching files does not leave two
		// players decoding.
		release();
		isPrepared = false;
		videoWidth = 0;
		videoHeight = 0;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				isPrepared = true;
				mp.setLooping(looping);
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				notifyPlayState(false);
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}
			}
		});
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				videoWidth = width;
				videoHeight = height;
				if (videoWidth > 0 && videoHeight > 0) {
					getHolder().setFixedSize(videoWidth, videoHeight);
					requestLayout();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Trace.d("video play error what:" + what + " extra:" + extra);
				isPrepared = false;
				notifyPlayState(false);
				// Returning true marks the error as handled, so MediaPlayer does not then call the
				// completion listener.
				return true;
			}
		});
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			if (surfaceHolder != null) {
				mediaPlayer.setDisplay(surfaceHolder);
			}
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Trace.d("video open fail:" + path);
			// On any open failure the player is dropped, which leaves mediaPlayer null so later
			// start and pause calls do nothing.
			release();
		} catch (IllegalArgumentException e) {
			Trace.d("video open fail:" + path);
			release();
		} catch (IllegalStateException e) {
			Trace.d("video open fail:" + path);
			release();
		}
	}

	public void start() {
		if (mediaPlayer != null && isPrepared) {
			mediaPlayer.start();
			notifyPlayState(true);
		}
	}

	public void pause() {
		if (mediaPlayer != null && isPrepared) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			// Reports not playing even when the video was already paused, so listeners can get
			// repeated false values.
			notifyPlayState(false);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && isPrepared && mediaPlayer.isPlaying();
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(looping);
		}
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		this.onPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.onCompletionListener = listener;
	}

	public void setOnPlayStateListener(OnPlayStateListener listener) {
		this.onPlayStateListener = listener;
	}

	private void notifyPlayState(boolean isPlaying) {
		if (onPlayStateListener != null) {
			onPlayStateListener.onStateChanged(isPlaying);
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPrepared = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		// Example: with an exact width of 1080 and a 640x360 video, scaledHeight = 1080*360/640 =
		// 607, which is used if the height limit is at least 607. With an at-most limit of 500
		// instead, height stays 500 and width becomes 500*640/360 = 888.
		if (videoWidth > 0 && videoHeight > 0) {
			// 按宽度和视频宽高比算出高度，不超过可用高度
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int scaledHeight = width * videoHeight / videoWidth;
			if (heightMode == MeasureSpec.UNSPECIFIED || scaledHeight <= MeasureSpec.getSize(heightMeasureSpec)) {
				height = scaledHeight;
			} else {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}
	}

	/**
	 * 播放状态监听
	 */
	public interface OnPlayStateListener {
		void onStateChanged(boolean isPlaying);
	}
}
