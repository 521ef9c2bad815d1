/*
 * Records a short MP4 from the first camera and the microphone, then passes the file to the
 * publish page. onResume opens the camera and shows a preview. The surface callbacks start or stop
 * that preview as the surface comes and goes, and onPause throws away any recording and frees the
 * camera. A record tap unlocks the camera to MediaRecorder, and a one-second tick counts toward
 * the limit. A second tap or the last tick calls stopRecord, which locks the camera again and then
 * either opens the publish page or deletes the file.
 */
package com.welvivel.citylove.camera.ui.record;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

import java.io.File;
import java.io.IOException;

/**
 * 视频录制页：点一下开始录制，再点一下(或录满MAX_RECORD_SECONDS秒)停止，
 * 录好的文件交给发布页(PublishVideoActivity)选封面、上传。
 * <p>
 * 用 Camera + MediaRecorder 录成 mp4。
 */
public class MediaRecorderActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		View.OnClickListener, SurfaceHolder.Callback {

	/** 最长录制秒数，录满自动停止 */
	private static final int MAX_RECORD_SECONDS = 10;

	private SurfaceView previewSv;
	private SurfaceHolder surfaceHolder;
	private Button recordBtn;
	private TextView recordTimeTv;
	private ProgressBar recordProgress;

	private Camera camera;
	private MediaRecorder mediaRecorder;
	/**
	 * True only between a successful recorder start and stopRecord; it decides what the button
	 * does and whether leaving the page discards a recording.
	 */
	private boolean isRecording = false;
	private int recordSeconds = 0;
	/**
	 * Set at every start attempt; stopRecord checks, deletes or passes on this file.
	 */
	private String videoPath;
	/**
	 * Created on the main thread, so tickRunnable runs there and may update the views.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_media_recorder);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout), "录制视频", this, true, false);
		previewSv = (SurfaceView) findViewById(R.id.record_preview_sv);
		surfaceHolder = previewSv.getHolder();
		surfaceHolder.addCallback(this);
		recordBtn = (Button) findViewById(R.id.record_btn);
		recordBtn.setOnClickListener(this);
		recordTimeTv = (TextView) findViewById(R.id.record_time_tv);
		recordProgress = (ProgressBar) findViewById(R.id.record_progress);
		// The bar counts seconds, so it moves one step per tick.
		recordProgress.setMax(MAX_RECORD_SECONDS);
	}

	@Override
	protected void initializeData() {
		// The recorder writes straight into this directory, so it must exist before the first
		// start.
		FileUtil.createDir(FileUtil.VIDEO_PATH);
		showRecordTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开页面时放弃正在录的视频，并把摄像头让给别的应用
		if (isRecording) {
			stopRecord(false);
		}
		releaseCamera();
	}

	@Override
	public void onClick(View v) {
		// Drops rapid repeat taps so that a double tap cannot start a recording and stop it at
		// once.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.record_btn:
			if (isRecording) {
				stopRecord(true);
			} else {
				startRecord();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 有摄像头时打开它(第一个摄像头)并开始预览
	 */
	private void openCamera() {
		// An open camera is kept, so repeated onResume calls do not open it twice.
		if (camera != null || Camera.getNumberOfCameras() <= 0) {
			return;
		}
		try {
			camera = Camera.open();
			// Rotates only the on-screen preview; the file gets its rotation from
			// setOrientationHint.
			camera.setDisplayOrientation(90);
			startPreview();
		} catch (RuntimeException e) {
			Trace.d("open camera fail:" + e.getMessage());
			camera = null;
			Utils.showMessage("无法打开摄像头，请检查相机权限");
		}
	}

	private void startPreview() {
		// On the first resume the surface may not exist yet; surfaceCreated calls this again once
		// it does.
		if (camera == null || surfaceHolder == null || surfaceHolder.getSurface() == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Trace.d("camera preview fail:" + e.getMessage());
		} catch (RuntimeException e) {
			Trace.d("camera preview fail:" + e.getMessage());
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				// stopPreview can throw if the preview never started; the error is ignored so the
				// camera is still released.
				camera.stopPreview();
			} catch (RuntimeException e) {
			}
			camera.release();
			camera = null;
		}
	}

	private void startRecord() {
		// A timestamp name gives each attempt its own rec_<millis>.mp4.
		videoPath = FileUtil.VIDEO_PATH + "rec_" + System.currentTimeMillis() + ".mp4";
		try {
			if (Camera.getNumberOfCameras() > 0) {
				if (camera == null) {
					// 摄像头打不开(openCamera已提示)
					return;
				}
				mediaRecorder = new MediaRecorder();
				// The camera must be unlocked before setCamera so the recorder can use it;
				// releaseRecorder locks it again.
				camera.unlock();
				mediaRecorder.setCamera(camera);
				// MediaRecorder needs this order: sources, output format, encoders and sizes,
				// output file, then prepare and start; any other order throws
				// IllegalStateException.
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mediaRecorder.setVideoSize(640, 480);
				// 1024 * 1024 = 1,048,576 bits per second at 640x480.
				mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
				mediaRecorder.setOrientationHint(90);
				// 10 * 1000 + 500 = 10,500 ms, half a second past the tick limit, so the tick
				// stops at 10 s before the recorder's own limit.
				mediaRecorder.setMaxDuration(MAX_RECORD_SECONDS * 1000 + 500);
				mediaRecorder.setOutputFile(videoPath);
				mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
				mediaRecorder.prepare();
				mediaRecorder.start();
			} else {
				// 设备没有摄像头
				return;
			}
		} catch (IOException e) {
			// A failed setup releases the half-built recorder, which locks the camera again, and
			// leaves isRecording false.
			Trace.d("start record fail:" + e.getMessage());
			releaseRecorder();
			Utils.showMessage("录制失败，请重试");
			return;
		} catch (RuntimeException e) {
			Trace.d("start record fail:" + e.getMessage());
			releaseRecorder();
			Utils.showMessage("录制失败，请重试");
			return;
		}
		// Reached only after start() succeeded; the early returns above change no state.
		isRecording = true;
		recordSeconds = 0;
		showRecordTime();
		recordBtn.setText("停止");
		handler.postDelayed(tickRunnable, 1000);
	}

	/**
	 * 每秒一次：记录时长，录满自动停止
	 */
	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isRecording) {
				return;
			}
			recordSeconds++;
			showRecordTime();
			// Example: on the tenth tick recordSeconds is 10, the display shows 00:10 / 00:10, and
			// the file is kept.
			if (recordSeconds >= MAX_RECORD_SECONDS) {
				stopRecord(true);
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * 停止录制
	 * 
	 * @param isKeep
	 *            true 时把录好的视频交给发布页，false 时丢弃
	 */
	private void stopRecord(boolean isKeep) {
		// Removing the tick first keeps it from calling stopRecord a second time.
		handler.removeCallbacks(tickRunnable);
		isRecording = false;
		recordBtn.setText("开始录制");
		boolean isOk = true;
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// 刚开始就停止时没有录到数据
				Trace.d("stop record fail:" + e.getMessage());
				isOk = false;
			}
		}
		releaseRecorder();

		File file = new File(videoPath);
		// The file is discarded if it should not be kept, stop failed, or it is missing or empty;
		// the message shows only when keeping was intended.
		if (!isKeep || !isOk || !file.exists() || file.length() <= 0) {
			FileUtil.deleteFile(videoPath);
			recordSeconds = 0;
			showRecordTime();
			if (isKeep) {
				Utils.showMessage("录制时间太短，请重新录制");
			}
			return;
		}
		Intent intent = new Intent(this, PublishVideoActivity.class);
		intent.putExtra(PublishVideoActivity.INTENT_VIDEO_PATH_KEY, videoPath);
		// Frame 0 means the publish page starts on the first extracted cover.
		intent.putExtra(PublishVideoActivity.INTENT_POS_KEY, 0);
		startActivity(intent);
		// After this, onPause sees isRecording false and only releases the camera.
		finish();
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			// Reset, then release; locking again afterwards returns the camera to this page so the
			// preview can keep running.
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			if (camera != null) {
				try {
					camera.lock();
				} catch (RuntimeException e) {
				}
			}
		}
	}

	private void showRecordTime() {
		recordProgress.setProgress(recordSeconds);
		// Example: 7 seconds reads 00:07 / 00:10. The minutes are fixed at 00, which fits a limit
		// of 10 seconds.
		recordTimeTv.setText(String.format("00:%02d / 00:%02d", recordSeconds, MAX_RECORD_SECONDS));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera may already be open from onResume and was only waiting for a surface.
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (RuntimeException e) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onBack, so a running recording is discarded before the page closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBack() {
		if (isRecording) {
			stopRecord(false);
		}
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	protected void onDestroy() {
		// Removes a pending tick so it cannot run on a destroyed page.
		handler.removeCallbacks(tickRunnable);
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
