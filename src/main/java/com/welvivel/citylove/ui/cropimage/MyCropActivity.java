/*
 * Lets the user choose a rectangle of an image and returns that region as a JPEG file.
 * initializeData decodes the intent's Uri at a size near the screen's longer side and fills
 * cropLayout with a CropView. The view draws the bitmap fitted and centred, keeps the frame in
 * view coordinates, and moves or resizes it by touch without letting it leave the image. On OK,
 * saveCrop gets the frame in bitmap pixels, cuts that region, shrinks it so no side exceeds
 * MAX_OUTPUT_SIZE, writes it to the image folder and returns the file Uri. The activity and the
 * view share srcBitmap, which is recycled in onDestroy.
 */
package com.welvivel.citylove.ui.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片裁剪。
 * 传入：INTENT_IMAGE_URI_KEY 要裁剪的图片(content:// 或 file:// 或文件路径)；
 * INTENT_CROP_SQUARE_KEY 为 true 时裁剪框固定为正方形(头像)，为 false 时可自由调整宽高(背景、相册)。
 * 完成时以 RESULT_OK 返回，INTENT_CROP_IMAGE_URI_KEY 为裁剪后保存的图片文件的 Uri(file://)；取消时 RESULT_CANCELED。
 */
public class MyCropActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	/** 要裁剪的图片 (Uri) */
	public static final String INTENT_IMAGE_URI_KEY = "iamge_uri";
	/** 是否固定为正方形 (boolean) */
	public static final String INTENT_CROP_SQUARE_KEY = "crop_img_key";
	/** 结果：裁剪后的图片文件 (Uri) */
	public static final String INTENT_CROP_IMAGE_URI_KEY = "crop_image_uri";

	/** 保存的图片最长边 */
	private static final int MAX_OUTPUT_SIZE = 1024;

	/**
	 * CropView draws this same object and saveCrop cuts from it. It is recycled only in onDestroy,
	 * which is why onDraw checks isRecycled.
	 */
	private Bitmap srcBitmap;
	private CropView cropView;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_my_crop);
		new TitleNavView(findViewById(R.id.topLayout), "裁剪图片", this, true, false);
	}

	@Override
	protected void initializeViews() {
		findViewById(R.id.cropCancelBtn).setOnClickListener(this);
		findViewById(R.id.cropOkBtn).setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
		Uri uri = getIntent().getParcelableExtra(INTENT_IMAGE_URI_KEY);
		boolean square = getIntent().getBooleanExtra(INTENT_CROP_SQUARE_KEY, false);
		if (uri != null) {
			try {
				MobileConfig config = MobileConfig.getMobileConfig(this);
				// The decode target is the screen's longer side, so a 1080x1920 screen asks for
				// about 1920 pixels on the image's longer side.
				srcBitmap = decode(uri, Math.max(config.getWidth(), config.getHeight()));
			} catch (OutOfMemoryError e) {
				Utils.showMessage(Utils.trans(R.string.outofmemory_str));
			}
		}
		// This is reached both when no Uri was passed and when decoding failed; no view is built,
		// so cropView stays null.
		if (srcBitmap == null) {
			Utils.showMessage("获取照片失败");
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		cropView = new CropView(this, srcBitmap, square);
		FrameLayout cropLayout = (FrameLayout) findViewById(R.id.cropLayout);
		cropLayout.addView(cropView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		// Quick repeated taps are dropped, so OK cannot start a second save.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.cropCancelBtn:
			onBack();
			break;
		case R.id.cropOkBtn:
			saveCrop();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBack() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (srcBitmap != null && !srcBitmap.isRecycled()) {
			srcBitmap.recycle();
			srcBitmap = null;
		}
	}

	/**
	 * 把裁剪框内的部分存为 jpg 文件并返回给调用者
	 */
	private void saveCrop() {
		// Both are null when initializeData gave up, and OK then does nothing.
		if (cropView == null || srcBitmap == null) {
			return;
		}
		RectF r = cropView.getCropRectInBitmap();
		// Float edges and rounding can fall a fraction outside the bitmap, so the code clamps
		// them. For example, a 1000-pixel-wide bitmap with left 600 and r.width() 400.6 gives
		// min(400, 401) = 400.
		int left = Math.max(0, Math.round(r.left));
		int top = Math.max(0, Math.round(r.top));
		int width = Math.min(srcBitmap.getWidth() - left, Math.round(r.width()));
		int height = Math.min(srcBitmap.getHeight() - top, Math.round(r.height()));
		if (width <= 0 || height <= 0) {
			Utils.showMessage("请选择裁剪区域");
			return;
		}
		File file = new File(FileUtil.getImageFolder(), "crop_" + System.currentTimeMillis() + ".jpg");
		Bitmap cropped = null;
		FileOutputStream out = null;
		try {
			// createBitmap can return srcBitmap itself when the region is the whole image, so each
			// recycle below skips that object.
			cropped = Bitmap.createBitmap(srcBitmap, left, top, width, height);
			int longest = Math.max(width, height);
			// The crop is only ever shrunk. A 2000x1500 crop gives s = 0.512 and comes out at
			// 1024x768, while a 900x600 crop is kept as it is.
			if (longest > MAX_OUTPUT_SIZE) {
				float s = (float) MAX_OUTPUT_SIZE / longest;
				Bitmap scaled = Bitmap.createScaledBitmap(cropped,
						Math.max(1, Math.round(width * s)), Math.max(1, Math.round(height * s)), true);
				// createScaledBitmap may return its input unchanged, so the old bitmap is recycled
				// only when a new one was made.
				if (scaled != cropped) {
					if (cropped != srcBitmap) {
						cropped.recycle();
					}
					cropped = scaled;
				}
			}
			out = new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showMessage("保存图片失败");
			return;
		} catch (OutOfMemoryError e) {
			Utils.showMessage(Utils.trans(R.string.outofmemory_str));
			return;
		} finally {
			// This runs on every path, including the early returns from the catch blocks;
			// srcBitmap is left for onDestroy.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (cropped != null && cropped != srcBitmap) {
				cropped.recycle();
			}
		}
		// Reached only after the file was written, because each catch returns.
		Trace.d("crop image saved:" + file.getAbsolutePath());
		Intent data = new Intent();
		data.putExtra(INTENT_CROP_IMAGE_URI_KEY, Uri.fromFile(file));
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * 按最长边 maxSize 缩小采样读取图片；不能读取时为 null
	 */
	private Bitmap decode(Uri uri, int maxSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		decodeStream(uri, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample doubles while halving once more would still keep the longer side at or above
		// maxSize. A 4000x3000 image with maxSize 1920 stops at 2, since 4000/4 = 1000, and
		// decodes to 2000x1500.
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		// Fresh options turn inJustDecodeBounds off, so the second pass returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return decodeStream(uri, opts);
	}

	private Bitmap decodeStream(Uri uri, BitmapFactory.Options opts) {
		InputStream in = null;
		try {
			String scheme = uri.getScheme();
			// A file Uri or a bare path is decoded from disk by path; every other scheme goes
			// through the ContentResolver.
			if (scheme == null || "file".equals(scheme)) {
				// 没有 scheme 的是文件路径(例如拍照的临时文件)
				if (uri.getPath() == null || !FileUtil.isFileExist(uri.getPath())) {
					return null;
				}
				return BitmapFactory.decodeFile(uri.getPath(), opts);
			}
			in = getContentResolver().openInputStream(uri);
			// A null stream is treated as an unreadable image.
			if (in == null) {
				return null;
			}
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 显示图片和裁剪框：拖动框内移动裁剪框，拖动四个角改变大小(正方形时保持正方形)，裁剪框不超出图片。
	 */
	private static class CropView extends View {

		/**
		 * These modes record what the current gesture grabbed. The mode is set on ACTION_DOWN and
		 * reset on ACTION_UP or ACTION_CANCEL.
		 */
		private static final int NONE = 0;
		private static final int MOVE = 1;
		private static final int LEFT_TOP = 2;
		private static final int RIGHT_TOP = 3;
		private static final int LEFT_BOTTOM = 4;
		private static final int RIGHT_BOTTOM = 5;

		private final Bitmap bitmap;
		private final boolean square;
		private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Paint shadePaint = new Paint();
		private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/** 图片在视图中的位置 */
		private final RectF imageRect = new RectF();
		/** 裁剪框在视图中的位置 */
		private final RectF cropRect = new RectF();
		private final float touchSlop;
		private final float minSize;
		/**
		 * View pixels per bitmap pixel; getCropRectInBitmap divides by this to get bitmap pixels.
		 */
		private float scale = 1f;
		private int mode = NONE;
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap, boolean square) {
			super(context);
			this.bitmap = bitmap;
			this.square = square;
			float density = context.getResources().getDisplayMetrics().density;
			touchSlop = 24 * density;
			minSize = 48 * density;
			shadePaint.setColor(0x99000000);
			framePaint.setColor(Color.WHITE);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(2 * density);
			setBackgroundColor(Color.BLACK);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (w <= 0 || h <= 0) {
				return;
			}
			// 图片按比例缩放到视图内并居中
			scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			// For example, a 2000x1000 bitmap in a 1080x1600 view gives scale = min(0.54, 1.6) =
			// 0.54. The image is then 1080x540, and imageRect is (0, 530, 1080, 1070).
			float iw = bitmap.getWidth() * scale;
			float ih = bitmap.getHeight() * scale;
			imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			// 初始裁剪框：图片中间 80%
			float cw = iw * 0.8f;
			float ch = ih * 0.8f;
			// In square mode the shorter side wins: 864x432 becomes 432x432, still centred.
			if (square) {
				cw = ch = Math.min(cw, ch);
			}
			cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2,
					imageRect.centerX() + cw / 2, imageRect.centerY() + ch / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bitmap.isRecycled() || imageRect.isEmpty()) {
				return;
			}
			canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
			// 裁剪框外变暗
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
			canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
			canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
			canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
			canvas.drawRect(cropRect, framePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mode = hitTest(x, y);
				lastX = x;
				lastY = y;
				// Returning false for a touch on nothing passes the rest of that gesture on.
				return mode != NONE;
			case MotionEvent.ACTION_MOVE:
				float dx = x - lastX;
				float dy = y - lastY;
				lastX = x;
				lastY = y;
				if (mode == MOVE) {
					move(dx, dy);
				} else if (mode != NONE) {
					resize(dx, dy);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = NONE;
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}

		private int hitTest(float x, float y) {
			// Each flag is true within touchSlop of that edge line, even outside the frame, so a
			// corner can be grabbed from just outside it.
			boolean nearLeft = Math.abs(x - cropRect.left) < touchSlop;
			boolean nearRight = Math.abs(x - cropRect.right) < touchSlop;
			boolean nearTop = Math.abs(y - cropRect.top) < touchSlop;
			boolean nearBottom = Math.abs(y - cropRect.bottom) < touchSlop;
			// Corners are tested before the interior and in this order. On a frame narrower than
			// twice touchSlop, LEFT_TOP wins over the other corners.
			if (nearLeft && nearTop) {
				return LEFT_TOP;
			}
			if (nearRight && nearTop) {
				return RIGHT_TOP;
			}
			if (nearLeft && nearBottom) {
				return LEFT_BOTTOM;
			}
			if (nearRight && nearBottom) {
				return RIGHT_BOTTOM;
			}
			if (cropRect.contains(x, y)) {
				return MOVE;
			}
			return NONE;
		}

		private void move(float dx, float dy) {
			// The step is clamped so no edge crosses the image: with 30px free on the left, dx =
			// -50 becomes -30.
			dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
			dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
			cropRect.offset(dx, dy);
		}

		/**
		 * 拖动一个角：对角固定。正方形时取两个方向中变化较大的一个作为边长的变化。
		 */
		private void resize(float dx, float dy) {
			float left = cropRect.left, top = cropRect.top, right = cropRect.right, bottom = cropRect.bottom;
			// 把拖动换算成宽高的变化(向外为正)
			float dw = (mode == LEFT_TOP || mode == LEFT_BOTTOM) ? -dx : dx;
			float dh = (mode == LEFT_TOP || mode == RIGHT_TOP) ? -dy : dy;
			if (square) {
				// The larger step drives both sides, so dw = 10 with dh = -3 changes both by 10.
				dw = dh = Math.abs(dw) > Math.abs(dh) ? dw : dh;
			}
			// minSize is applied first and the image limit last, so next to an image edge the
			// frame can end up smaller than minSize.
			float w = Math.max(minSize, right - left + dw);
			float h = Math.max(minSize, bottom - top + dh);
			// 不超出图片
			float maxW = (mode == LEFT_TOP || mode == LEFT_BOTTOM) ? right - imageRect.left : imageRect.right - left;
			float maxH = (mode == LEFT_TOP || mode == RIGHT_TOP) ? bottom - imageRect.top : imageRect.bottom - top;
			w = Math.min(w, maxW);
			h = Math.min(h, maxH);
			if (square) {
				w = h = Math.min(w, h);
			}
			// The corner opposite the dragged one stays fixed.
			if (mode == LEFT_TOP || mode == LEFT_BOTTOM) {
				left = right - w;
			} else {
				right = left + w;
			}
			if (mode == LEFT_TOP || mode == RIGHT_TOP) {
				top = bottom - h;
			} else {
				bottom = top + h;
			}
			cropRect.set(left, top, right, bottom);
		}

		/**
		 * 裁剪框在原图中的位置(像素)
		 */
		RectF getCropRectInBitmap() {
			if (imageRect.isEmpty()) {
				// 还没有布局：整张图
				return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			// Each edge is its offset from the image's top-left divided by scale. With scale 0.54,
			// a frame left 270 over imageRect left 0 becomes x 500 in the bitmap.
			return new RectF((cropRect.left - imageRect.left) / scale,
					(cropRect.top - imageRect.top) / scale,
					(cropRect.right - imageRect.left) / scale,
					(cropRect.bottom - imageRect.top) / scale);
		}
	}
}
