/*
 * Shows a live front-camera preview, captures one JPEG and turns it into a centred square of at
 * most PHOTO_SIZE pixels on a worker thread, then uploads that file as a multipart form. The
 * camera follows the preview surface: surfaceCreated opens it, surfaceDestroyed and onPause
 * release it, and onResume reopens it only while the surface still exists. isBusy, together with
 * the disabled button, allows one capture at a time, and resetTake clears both after any failure.
 * A successful upload either starts the face matching screen with the returned faces or just
 * reports success, and the screen then finishes.
 */
package com.welvivel.citylove.rectphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.find.face.entity.FindFaceListEntity;
import com.welvivel.citylove.msg.ChatMsgActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 拍脸照界面：前置摄像头预览，把脸放进方框拍照，照片裁成方框大小的正方形存到本地后上传。
 * <ul>
 * <li>first_time_key：还没注册的新用户。照片传到注册上传脸的接口，服务器返回与之比对的用户脸，
 * 进入MatchFaceLoadingActivity逐个比对，再到夫妻相结果和注册。</li>
 * <li>couple_face_key：已登录用户重新上传自己的脸（夫妻相要用），上传成功后关闭，回到来的界面。</li>
 * </ul>
 */
public class RectPhoto extends BaseFragmentActivity implements SurfaceHolder.Callback, View.OnClickListener,
		TitleNavView.TitleListener {

	/** 照片（正方形）边长 */
	private static final int PHOTO_SIZE = 640;

	/**
	 * Read from the first_time_key extra. It picks the title, the progress text, the upload URL
	 * and what happens after a successful upload.
	 */
	private boolean isFirstTime = false;
	private SurfaceView previewView;
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed. onResume uses this to tell
	 * whether reopening the camera makes sense.
	 */
	private SurfaceHolder surfaceHolder;
	private Button takeBtn;
	private Camera camera;
	/**
	 * Set by openCamera and read by getCameraRotation, so openCamera must set it before it calls
	 * getCameraRotation.
	 */
	private int cameraId = 0;
	/**
	 * Makes both the preview and the saved photo mirrored, so the saved image matches what the
	 * user saw.
	 */
	private boolean isFrontCamera = false;
	/** 摄像头图像相对屏幕需要旋转的角度，打开摄像头时算出 */
	private int cameraRotation = 0;
	/** 正在拍照或上传，期间不能再拍 */
	private boolean isBusy = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.rect_photo);
		isFirstTime = getIntent().getBooleanExtra("first_time_key", false);
		new TitleNavView(findViewById(R.id.topLayout), isFirstTime ? "拍照测夫妻相" : "上传脸部照片", this, true, false);
	}

	@Override
	protected void initializeViews() {
		previewView = (SurfaceView) findViewById(R.id.rectPhotoPreview);
		previewView.getHolder().addCallback(this);
		takeBtn = (Button) findViewById(R.id.rectPhotoTakeBtn);
		takeBtn.setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 预览界面还在（只是被遮住后回来）时，重新打开摄像头
		if (surfaceHolder != null && camera == null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing in onPause frees the camera for other apps. It is reopened in onResume or
		// surfaceCreated.
		releaseCamera();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	public void onClick(View v) {
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		if (v.getId() == R.id.rectPhotoTakeBtn) {
			takePhoto();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		releaseCamera();
	}

	/**
	 * 打开前置摄像头（没有前置时用第一个摄像头）并开始预览
	 */
	private void openCamera() {
		// surfaceCreated and onResume can both call this, so an already open camera is kept rather
		// than opened twice.
		if (camera != null) {
			return;
		}
		try {
			int count = Camera.getNumberOfCameras();
			Camera.CameraInfo info = new Camera.CameraInfo();
			cameraId = 0;
			isFrontCamera = false;
			// Takes the first front-facing camera. If none is found, cameraId stays 0 and the
			// photo is not mirrored.
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					isFrontCamera = true;
					break;
				}
			}
			camera = Camera.open(cameraId);
			cameraRotation = getCameraRotation();
			// 前置摄像头的预览是镜像的
			camera.setDisplayOrientation(isFrontCamera ? (360 - cameraRotation) % 360 : cameraRotation);
			if (surfaceHolder != null) {
				camera.setPreviewDisplay(surfaceHolder);
			}
			camera.startPreview();
		} catch (IOException e) {
			Trace.d("camera preview fail:" + e.getMessage());
			// A half-opened camera is released so that camera stays null and takePhoto reports the
			// failure instead of using it.
			releaseCamera();
			Utils.showMessage("无法打开摄像头");
		} catch (RuntimeException e) {
			Trace.d("camera open fail:" + e.getMessage());
			releaseCamera();
			Utils.showMessage("无法打开摄像头");
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				// stopPreview can throw if preview never started; release must still run so the
				// camera is not held.
				camera.stopPreview();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * 摄像头图像相对屏幕需要旋转的角度
	 */
	private int getCameraRotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		// Converts the screen's rotation constant to degrees, with ROTATION_0 left at 0.
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		// Front cameras add the screen rotation and back cameras subtract it. For example, front
		// orientation 270 on an upright screen gives 270, and back orientation 90 with the screen
		// at 90 gives (90 - 90 + 360) % 360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private void takePhoto() {
		if (isBusy) {
			return;
		}
		if (camera == null) {
			Utils.showMessage("无法打开摄像头");
			return;
		}
		// Set before takePicture so that a second tap during capture, decoding or upload is
		// ignored. Only resetTake clears it.
		isBusy = true;
		takeBtn.setEnabled(false);
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(final byte[] data, Camera cam) {
					// Copied now so the worker thread uses the rotation in effect when the picture
					// was taken.
					final int rotation = cameraRotation;
					showProgressDialog("正在处理照片，请稍候...");
					// 解码、裁剪、保存放到后台线程
					new Thread() {
						@Override
						public void run() {
							final String path = savePhoto(data, rotation);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (path == null) {
										cancelProgressDialog();
										Utils.showMessage(Utils.trans(R.string.outofmemory_str));
										// A null path covers decode, out-of-memory and file errors
										// alike. All of them let the user retake.
										resetTake();
									} else {
										uploadPhoto(path);
									}
								}
							});
						}
					}.start();
				}
			});
		} catch (RuntimeException e) {
			Trace.d("take picture fail:" + e.getMessage());
			Utils.showMessage("拍照失败，请重试");
			resetTake();
		}
	}

	/**
	 * 拍照或上传失败后恢复预览，可以重拍
	 */
	private void resetTake() {
		isBusy = false;
		takeBtn.setEnabled(true);
		if (camera != null) {
			try {
				// The camera does not resume preview on its own after takePicture, so restarting
				// it lets the user take another shot.
				camera.startPreview();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把照片转正（前置摄像头再左右翻转成所见的样子），取中间的正方形缩到PHOTO_SIZE，存成jpg
	 * 
	 * @return 文件路径，失败时为null
	 */
	private String savePhoto(byte[] data, int rotation) {
		Bitmap source = null;
		Bitmap square = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This bounds-only pass fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			// Doubles the sample size while the shorter side would still be at least PHOTO_SIZE.
			// For example, 1920x2560 gives 1920/2 = 960 ≥ 640, so the sample size becomes 2; then
			// 1920/4 = 480 stops the loop, and the image decodes at 960x1280.
			while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= PHOTO_SIZE) {
				sampleSize *= 2;
			}
			// Fresh options clear inJustDecodeBounds so that this decode returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			source = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (source == null) {
				return null;
			}
			int side = Math.min(source.getWidth(), source.getHeight());
			// Centres the square crop. For 960x1280 the side is 960, left is 0 and top is (1280 -
			// 960) / 2 = 160.
			int left = (source.getWidth() - side) / 2;
			int top = (source.getHeight() - side) / 2;
			// Only shrinks. A 960 side scales by 640/960 to a 640x640 result, while a side already
			// at or under 640 keeps scale 1.
			float scale = side > PHOTO_SIZE ? PHOTO_SIZE / (float) side : 1.0f;
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// The horizontal flip is applied after the rotation, so the mirror follows the upright
			// image.
			if (isFrontCamera) {
				matrix.postScale(-1, 1);
			}
			matrix.postScale(scale, scale);
			square = Bitmap.createBitmap(source, left, top, side, side, matrix, true);
			String path = FileUtil.getImageFolder() + "face_" + System.currentTimeMillis() + ".jpg";
			FileOutputStream out = new FileOutputStream(path);
			try {
				square.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.flush();
			} finally {
				out.close();
			}
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			// createBitmap can hand back the source itself, so the square is recycled only when it
			// is a separate bitmap, to avoid recycling twice.
			if (square != null && square != source) {
				square.recycle();
			}
			if (source != null) {
				source.recycle();
			}
		}
	}

	/**
	 * 以multipart表单上传照片（字段名uploadedfile）
	 */
	private void uploadPhoto(final String path) {
		showProgressDialog(isFirstTime ? "正在匹配，请稍候..." : "正在上传，请稍候...");
		RequestInformation request = new RequestInformation(isFirstTime ? UrlHelper.REG_FACE_URL
				: UrlHelper.UPLOAD_FACE_URL, "POST");
		// Sends the request through the multipart listener instead of the HTTP-client path; the
		// boundary header must match the listener's BOUNDARY.
		request.isHttpClient = false;
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("Charset", "UTF-8");
		request.addHeader("Content-Type", "multipart/form-data;boundary=" + ChatMsgActivity.MultipartFileListener.BOUNDARY);
		request.setRequestListener(new ChatMsgActivity.MultipartFileListener(path));
		request.setCallback(new JsonCallback<FindFaceListEntity>() {
			@Override
			public void onCallback(FindFaceListEntity callback) {
				cancelProgressDialog();
				// A null or non-200 result keeps the screen open and re-arms the camera for
				// another try.
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
					resetTake();
					return;
				}
				if (callback.getStat() != 200) {
					Utils.showMessage(callback.getMsg());
					resetTake();
					return;
				}
				if (isFirstTime) {
					// 新用户：拿返回的用户脸去逐个比对
					ArrayList<FindFaceDetailEntity> faces = new ArrayList<FindFaceDetailEntity>();
					// A null list becomes an empty list, so the matching screen always gets a list
					// extra.
					if (callback.getList() != null) {
						faces.addAll(callback.getList());
					}
					Intent intent = new Intent(RectPhoto.this, MatchFaceLoadingActivity.class);
					intent.putExtra(MatchFaceLoadingActivity.BITMAP_KEY, path);
					intent.putExtra(MatchFaceLoadingActivity.FIRST_KEY, true);
					intent.putExtra(MatchFaceLoadingActivity.FACE_LIST_KEY, faces);
					startActivity(intent);
				} else {
					// Prefers the server's message and falls back to a fixed success text when the
					// message is null or blank.
					Utils.showMessage(callback.getMsg() != null && callback.getMsg().trim().length() > 0
							? callback.getMsg() : "上传成功");
				}
				// Reached only on stat 200. Both branches leave this screen.
				finish();
			}

			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				if (Utils.checkNetworkIsAvailable()) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else {
					Utils.showMessage(Utils.trans(R.string.net_error));
				}
				resetTake();
			}
		}.setReturnType(FindFaceListEntity.class));
		request.execute();
	}
}
