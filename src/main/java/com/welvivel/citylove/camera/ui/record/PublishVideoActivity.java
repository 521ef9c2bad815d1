/*
 * Lets the user pick a cover frame for a new or draft video, write a memo, and upload both in one
 * multipart POST with progress shown. A background thread fills the static bitmapLst with up to
 * eight evenly spaced frames. The cover chooser reads this list by index and returns its pick
 * through the static CHOOSE_POS. Publishing compresses the chosen frame to JPEG and streams memo,
 * pos, cover and video through writeMultipart. Success deletes the local video or its draft. A
 * failure, or leaving with the save option, stores a draft through PublishVideoManager.
 */
package com.welvivel.citylove.camera.ui.record;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.lib.net.itf.IRequestListener;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.record.entity.VideoPublishCacheEntity;
import com.welvivel.citylove.camera.ui.record.helper.PublishVideoManager;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 发布视频页：录好的视频(或草稿箱里的视频)选封面、写描述后上传，显示上传进度。
 * 上传失败或不发布就离开时，视频存到草稿箱(PublishVideoManager)。
 */
public class PublishVideoActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		View.OnClickListener {

	/** 视频文件路径 */
	public static final String INTENT_VIDEO_PATH_KEY = "INTENT_VIDEO_PATH_KEY";
	/** 封面帧位置 */
	public static final String INTENT_POS_KEY = "INTENT_POS_KEY";
	/** 从草稿箱发布时的草稿 */
	public static final String INTENT_CACHE_ENTITY_KEY = "INTENT_CACHE_ENTITY_KEY";

	/**
	 * 视频的候选封面帧(不含null)，选择封面页(ChooseVideoThumbActivity)按下标读取
	 */
	public static ArrayList<Bitmap> bitmapLst = new ArrayList<Bitmap>();

	/** 从视频里均匀取的帧数 */
	private static final int FRAME_COUNT = 8;
	/**
	 * Used in the Content-Type header and before every part, and closes the body with trailing
	 * dashes; all these uses must match.
	 */
	private static final String BOUNDARY = "7d4a6d158c9";

	private String videoPath;
	/**
	 * Index of the chosen cover in bitmapLst; it comes from the intent or CHOOSE_POS, and is reset
	 * to 0 if it falls out of range after loading.
	 */
	private int currPos = 0;
	/**
	 * Set when publishing a draft or after saveDraft. It decides whether a failure creates a draft
	 * and whether success deletes the draft or the raw file.
	 */
	private VideoPublishCacheEntity cacheEntity;

	private ImageView coverImg;
	private TextView coverTipTv;
	private EditText memoEdit;
	private LinearLayout uploadLayout;
	private ProgressBar uploadProgressBar;
	private TextView uploadProgressTv;

	/**
	 * True from uploadVideo until either callback; blocks a second upload, cover changes and
	 * leaving the page.
	 */
	private boolean isUploading = false;
	/**
	 * Blocks a second publish and makes onBack skip the save-draft question.
	 */
	private boolean isPublished = false;
	/**
	 * Created on the main thread; the upload writer posts progress through it.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void setContentView() {
		// Extras are read before the layout so that later setup can use them; a missing pos means
		// frame 0.
		videoPath = getIntent().getStringExtra(INTENT_VIDEO_PATH_KEY);
		currPos = getIntent().getIntExtra(INTENT_POS_KEY, 0);
		cacheEntity = (VideoPublishCacheEntity) getIntent().getSerializableExtra(INTENT_CACHE_ENTITY_KEY);
		setContentView(R.layout.activity_publish_video);
	}

	@Override
	protected void initializeViews() {
		TitleNavView titleView = new TitleNavView(findViewById(R.id.topLayout), "发布视频", this, true, false);
		titleView.setRightBtnText("发布");
		coverImg = (ImageView) findViewById(R.id.cover_img);
		coverImg.setOnClickListener(this);
		coverTipTv = (TextView) findViewById(R.id.cover_tip_tv);
		memoEdit = (EditText) findViewById(R.id.memo_edit);
		uploadLayout = (LinearLayout) findViewById(R.id.upload_layout);
		uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progress);
		uploadProgressTv = (TextView) findViewById(R.id.upload_progress_tv);
		uploadLayout.setVisibility(View.GONE);
	}

	@Override
	protected void initializeData() {
		if (!FileUtil.isFileExist(videoPath)) {
			Utils.showMessage("视频文件不存在");
			// 草稿的视频已经不在了，草稿也就没用了
			if (cacheEntity != null) {
				PublishVideoManager.getInstance().delPublishEntity(cacheEntity);
			}
			// Marked published so the page never uploads or offers to save a video that is gone.
			isPublished = true;
			finish();
			return;
		}
		loadFrames();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 选择封面页按"完成"后把选中的下标放在 CHOOSE_POS，取走后复位
		if (ChooseVideoThumbActivity.CHOOSE_POS >= 0) {
			currPos = ChooseVideoThumbActivity.CHOOSE_POS;
			ChooseVideoThumbActivity.CHOOSE_POS = -1;
			showCover();
		}
	}

	/**
	 * 在后台取出候选封面帧，取完后显示当前封面
	 */
	private void loadFrames() {
		// Cleared at once so the chooser and getCoverBytes never see frames of an earlier video
		// while extraction runs.
		bitmapLst.clear();
		coverTipTv.setText("正在读取视频封面...");
		final String path = videoPath;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Bitmap> frames = getVideoFrames(path);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Drops the result if the page is closing by the time the frames are
						// ready.
						if (isFinishing()) {
							return;
						}
						bitmapLst.clear();
						bitmapLst.addAll(frames);
						// A stored pos beyond the frames actually read falls back to the first
						// frame; fewer than FRAME_COUNT can come back.
						if (currPos < 0 || currPos >= bitmapLst.size()) {
							currPos = 0;
						}
						showCover();
					}
				});
			}
		}).start();
	}

	private void showCover() {
		if (bitmapLst.size() > 0 && currPos < bitmapLst.size()) {
			coverImg.setImageBitmap(bitmapLst.get(currPos));
			coverTipTv.setText("点击封面更换");
		} else {
			coverTipTv.setText("没有可选的封面");
		}
	}

	/**
	 * 从视频里均匀取FRAME_COUNT帧
	 */
	private static ArrayList<Bitmap> getVideoFrames(String path) {
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// Milliseconds as a string, or null if unknown.
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			long durationMs = 0;
			if (duration != null) {
				durationMs = Long.parseLong(duration);
			}
			for (int i = 0; i < FRAME_COUNT; i++) {
				// getFrameAtTime takes microseconds. Example: a 10,000 ms video gives 0, 1,250,000
				// … 8,750,000 µs, so the last sample sits one eighth before the end; long
				// arithmetic avoids overflow.
				long timeUs = durationMs * 1000 * i / FRAME_COUNT;
				// OPTION_CLOSEST_SYNC takes the nearest key frame, so two sample times can yield
				// the same picture.
				Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				if (frame != null) {
					frames.add(frame);
				}
				// 不知道时长时只取第一帧
				if (durationMs <= 0) {
					break;
				}
			}
		} catch (RuntimeException e) {
			Trace.d("read video frame fail:" + e.getMessage());
		} finally {
			try {
				// Errors from release are ignored so the frames already read are still returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
		return frames;
	}

	@Override
	public void onClick(View v) {
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.cover_img:
			if (isUploading) {
				return;
			}
			if (bitmapLst.size() == 0) {
				Utils.showMessage("没有可选的封面");
				return;
			}
			Intent intent = new Intent(this, ChooseVideoThumbActivity.class);
			// The chooser opens on the current cover; its pick comes back in onResume.
			intent.putExtra(ChooseVideoThumbActivity.INTENT_CURR_POS_KEY, currPos);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 发布
	 */
	@Override
	public void onTopRightEvent() {
		// Ignored during upload and after success, so one video is not posted twice.
		if (isUploading || isPublished) {
			return;
		}
		if (!FileUtil.isFileExist(videoPath)) {
			Utils.showMessage("视频文件不存在");
			return;
		}
		// The memo is trimmed; a null cover means no thumb part is sent.
		uploadVideo(memoEdit.getText().toString().trim(), currPos, getCoverBytes());
	}

	/**
	 * 当前封面的JPEG数据，没有封面时为null
	 */
	private byte[] getCoverBytes() {
		if (bitmapLst.size() == 0 || currPos >= bitmapLst.size()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG quality 85 of 100; the bitmap itself is not changed.
		bitmapLst.get(currPos).compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}

	private void showUploadProgress(int progress) {
		uploadProgressBar.setProgress(progress);
		uploadProgressTv.setText(progress + "%");
	}

	/**
	 * 上传视频：multipart表单，字段 memo、pos，文件 thumb(封面)、uploadedfile(视频)。
	 * 写请求体时按已写的字节报告进度(最多99)，服务器应答读完后为100。
	 */
	private void uploadVideo(final String memo, final int pos, final byte[] thumb) {
		isUploading = true;
		uploadLayout.setVisibility(View.VISIBLE);
		showUploadProgress(0);

		// Shows progress that comes from the writer's posts and from the request library.
		final IProgressListener progressListener = new IProgressListener() {
			@Override
			public void progressChanged(int status, int progress, String operationName) {
				showUploadProgress(progress);
			}
		};

		RequestInformation request = new RequestInformation(UrlHelper.UP_VIDEO_URL, "POST");
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("Charset", "UTF-8");
		// This boundary must match the one writeMultipart writes.
		request.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		request.setProgressChangeListener(progressListener);
		request.setRequestListener(new IRequestListener() {

			@Override
			public boolean onPrepareParams(OutputStream out) throws AppException {
				try {
					writeMultipart(out, memo, pos, thumb, progressListener);
				} catch (IOException e) {
					// AppException is the only checked type this callback may throw.
					throw new AppException("上传视频失败: " + e.getMessage(), e);
				}
				return false;
			}

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute() {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onBeforeDoingBackground() {
			}

			@Override
			public Object onAfterDoingBackground(Object object) {
				return object;
			}
		});
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity entity) {
				isUploading = false;
				// Only stat 200 counts as success; a null entity or any other stat fails with the
				// server message or a generic one.
				if (entity != null && entity.getStat() == 200) {
					isPublished = true;
					// 发布成功后不再需要本地的视频和草稿
					if (cacheEntity != null) {
						PublishVideoManager.getInstance().delPublishEntity(cacheEntity);
					} else {
						FileUtil.deleteFile(videoPath);
					}
					Utils.showMessage("发布成功");
					finish();
				} else {
					uploadLayout.setVisibility(View.GONE);
					onUploadFail(entity != null ? entity.getMsg() : Utils.trans(R.string.get_info_fail));
				}
			}

			@Override
			public void onFailure(AppException e) {
				// The message depends on whether the network is reachable.
				isUploading = false;
				uploadLayout.setVisibility(View.GONE);
				onUploadFail(Utils.checkNetworkIsAvailable() ? Utils.trans(R.string.get_info_fail) : Utils
						.trans(R.string.net_error));
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/**
	 * 上传失败：还不是草稿时存进草稿箱
	 */
	private void onUploadFail(String msg) {
		// A new recording becomes a draft on its first failure; saveDraft then sets cacheEntity,
		// so later failures only show the message and add no second draft.
		if (cacheEntity == null) {
			saveDraft();
			Utils.showMessage("发布失败，视频已保存到草稿箱");
		} else {
			Utils.showMessage(msg);
		}
	}

	/**
	 * 后台线程：写multipart请求体，并把写入进度交给progressListener(在主线程)
	 */
	private void writeMultipart(OutputStream out, String memo, int pos, byte[] thumb,
			final IProgressListener progressListener) throws IOException {
		DataOutputStream outStream = new DataOutputStream(out);
		File videoFile = new File(videoPath);
		// Only cover and video bytes count toward progress; fields and boundaries are not in the
		// total.
		long total = videoFile.length() + (thumb == null ? 0 : thumb.length);
		long written = 0;
		int lastProgress = 0;

		writeTextPart(outStream, "memo", memo);
		writeTextPart(outStream, "pos", String.valueOf(pos));
		if (thumb != null) {
			writeFileHeader(outStream, "thumb", "thumb.jpg");
			outStream.write(thumb);
			outStream.write("\r\n".getBytes());
			written += thumb.length;
		}
		writeFileHeader(outStream, "uploadedfile", videoFile.getName());
		FileInputStream fis = new FileInputStream(videoFile);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
				written += len;
				// Example: a 1,000,000-byte video with a 50,000-byte cover gives a total of
				// 1,050,000. After the cover and the first 4,096 video bytes, 54,096 bytes are
				// written, which is 5%. The cap of 99 leaves 100 for the server reply, and a total
				// of zero reports 99 at once.
				final int progress = total > 0 ? (int) Math.min(99, written * 100 / total) : 99;
				// Posts only when the whole percent changes, so at most 99 updates are queued
				// however large the file is.
				if (progress != lastProgress) {
					lastProgress = progress;
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressListener.progressChanged(0, progress, UrlHelper.UP_VIDEO_URL);
						}
					});
				}
			}
		} finally {
			fis.close();
		}
		// Closes the video part, then the whole body with the final boundary.
		outStream.write("\r\n".getBytes());
		outStream.write(("--" + BOUNDARY + "--\r\n").getBytes());
		outStream.flush();
	}

	private static void writeTextPart(DataOutputStream outStream, String name, String value) throws IOException {
		outStream.writeBytes("--" + BOUNDARY + "\r\n");
		outStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		outStream.writeBytes("\r\n");
		// writeBytes keeps only the low byte of each char, which suits the ASCII headers; the
		// value can be any text, so it is written as UTF-8.
		outStream.write(value.getBytes("UTF-8"));
		outStream.writeBytes("\r\n");
	}

	private static void writeFileHeader(DataOutputStream outStream, String name, String fileName) throws IOException {
		outStream.writeBytes("--" + BOUNDARY + "\r\n");
		outStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"\r\n");
		outStream.writeBytes("\r\n");
	}

	/**
	 * 存进草稿箱：封面写成JPEG文件，录制时间(毫秒)作为草稿的标识
	 */
	private void saveDraft() {
		// One millisecond value serves as the draft's time and as part of its thumb file name,
		// which ties the two together.
		String time = System.currentTimeMillis() + "";
		String thumbPath = null;
		byte[] cover = getCoverBytes();
		if (cover != null) {
			FileUtil.createDir(FileUtil.VIDEO_PATH);
			thumbPath = FileUtil.VIDEO_PATH + "thumb_" + time + ".jpg";
			try {
				FileOutputStream out = new FileOutputStream(thumbPath);
				try {
					out.write(cover);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Trace.d("save thumb fail:" + e.getMessage());
				// If the cover cannot be written, the draft is still stored, only without a thumb.
				thumbPath = null;
			}
		}
		VideoPublishCacheEntity entity = new VideoPublishCacheEntity();
		entity.setCacheVideoPath(videoPath);
		entity.setCacheThumbPath(thumbPath);
		entity.setVideoTime(time);
		entity.setVideoCachePos(currPos);
		PublishVideoManager.getInstance().insertPublishEntity(entity);
		// From now on failures and back presses treat this page as a draft, so it is never saved
		// twice.
		cacheEntity = entity;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBack() {
		// Back is refused during upload, since the upload callbacks still update this page.
		if (isUploading) {
			Utils.showMessage("视频上传中，请稍候");
			return;
		}
		// 新录的视频还没发布：问是否存进草稿箱
		if (!isPublished && cacheEntity == null) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("视频还没有发布，是否保存到草稿箱？")
					.setPositiveButton("保存", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveDraft();
							Utils.showMessage("已保存到草稿箱");
							finish();
						}
					}).setNegativeButton("放弃", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FileUtil.deleteFile(videoPath);
							finish();
						}
					}).show();
			return;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bitmapLst is static, so clearing it here frees the frames once the page is gone.
		bitmapLst.clear();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
