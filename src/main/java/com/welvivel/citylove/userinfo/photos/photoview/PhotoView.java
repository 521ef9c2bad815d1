/*
 * Draws the drawable through one image matrix, built from baseMatrix followed by suppMatrix.
 * baseMatrix fits the image, centered, into the padded view, and suppMatrix holds the user's zoom
 * and pan. Pinch, scroll, fling and double-tap each change suppMatrix. Pinch, scroll and the
 * double-tap zoom then call checkAndDisplayMatrix, which clamps the position and updates
 * scrollEdge; onScroll reads scrollEdge to decide when the parent may intercept. Any change of
 * drawable or size resets both matrices, so the current zoom is lost.
 */
package com.welvivel.citylove.userinfo.photos.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * 可缩放的图片：图片按控件大小居中完整显示，双指缩放、双击放大/还原，放大后可拖动和甩动。
 * 图片拖到左右边缘（或未放大）时把横向拖动交还给外层的ViewPager翻页。
 * 动画逐帧用Compat.postOnAnimation推进。
 */
public class PhotoView extends ImageView {

	/**
	 * Scale limits relative to the fitted size, where 1 is the fitted image. Pinch stays within 1
	 * to 3, and double-tap toggles between 1 and 2.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;
	/**
	 * Length of the double-tap zoom animation in milliseconds.
	 */
	private static final int ZOOM_DURATION = 200;

	/**
	 * Records which horizontal image edges touch the view edges, as set by checkMatrixBounds. NONE
	 * means the image overhangs both sides.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	/** 把图片居中放进控件的矩阵 */
	private final Matrix baseMatrix = new Matrix();
	/** 用户缩放、拖动叠加的矩阵 */
	private final Matrix suppMatrix = new Matrix();
	/**
	 * Reused as the output of getDrawMatrix, so no Matrix is allocated per frame. Its contents are
	 * overwritten on every call.
	 */
	private final Matrix drawMatrix = new Matrix();
	/**
	 * Reused by getDisplayRect. The rect it returns is overwritten on the next call.
	 */
	private final RectF displayRect = new RectF();
	/**
	 * Scratch space for getValues in getScale.
	 */
	private final float[] matrixValues = new float[9];
	/**
	 * Starts at BOTH, so the pager can take horizontal drags while the image is unzoomed.
	 */
	private int scrollEdge = EDGE_BOTH;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	/**
	 * At most one fling is kept. A new fling or a touch down cancels the old one.
	 */
	private FlingRunnable currentFlingRunnable;

	public PhotoView(Context context) {
		super(context);
		// Calls the super method because this class's own setScaleType ignores every call. MATRIX
		// is required for setImageMatrix to take effect.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// NaN or infinite factors are skipped so they never enter the matrix.
				if (Float.isNaN(factor) || Float.isInfinite(factor)) {
					return false;
				}
				// 缩放限制在最小和最大比例之间
				float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
				// For example, at scale 2.5 with factor 1.5 the product 3.75 is clamped to 3, so
				// the applied factor becomes 3 / 2.5 = 1.2.
				factor = target / scale;
				// At a limit the factor is exactly 1, so nothing is applied.
				if (factor != 1.0f) {
					suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					checkAndDisplayMatrix();
				}
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed for GestureDetector to report the later scroll,
				// fling and tap events.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Pinch takes priority, so two-finger movement is not also applied as a pan.
				if (scaleDetector.isInProgress()) {
					return false;
				}
				// distanceX and distanceY are the previous position minus the current one, so they
				// are negated to move the image with the finger.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndDisplayMatrix();
				// 拖到边缘时让外层翻页
				float dx = -distanceX;
				ViewParent parent = getParent();
				// scrollEdge was just updated by the clamp above. For example, at EDGE_LEFT a
				// rightward drag of 5 px gives dx = 5, which is at least 1, so the pager may take
				// over; a leftward drag stays with the image.
				if (parent != null && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && dx >= 1f)
						|| (scrollEdge == EDGE_RIGHT && dx <= -1f))) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a zoomed image flings. At scale 1, returning false leaves the swipe to the
				// pager.
				if (getScale() > MIN_SCALE) {
					cancelFling();
					currentFlingRunnable = new FlingRunnable(getContext());
					// Velocities are negated because the scroller tracks the view's offset into
					// the image, and that offset grows as the image moves the opposite way.
					currentFlingRunnable.fling((int) -velocityX, (int) -velocityY);
					Compat.postOnAnimation(PhotoView.this, currentFlingRunnable);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// 未放大时放大到两倍，否则还原
				float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
				// For example, at scale 1.5 the target is 2, and at 2 or above the target is 1.
				// The zoom animates around the tap point.
				Compat.postOnAnimation(PhotoView.this, new AnimatedZoomRunnable(getScale(), target, e.getX(), e.getY()));
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A single tap becomes a click only after the double-tap window passes, so a click
				// listener does not fire on the first tap of a double tap.
				return performClick();
			}
		});
	}

	/**
	 * Ignored because display relies on the MATRIX type set in the constructor. Any other type
	 * would make ImageView ignore setImageMatrix.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		// 只用矩阵方式显示
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Every image change rebuilds the fit and discards the zoom and pan.
		updateBaseMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBaseMatrix();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		updateBaseMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Runs on layout. The matrices are rebuilt only when the frame actually changed, so a
		// layout pass that keeps the same frame keeps the user's zoom.
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			updateBaseMatrix();
		}
		return changed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no drawable, touches are not consumed and go to the parent.
		if (getDrawable() == null) {
			return false;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			// 先拦下外层，拖到边缘时再放开
			ViewParent parent = getParent();
			if (parent != null) {
				// Claiming the gesture on down keeps the pager from taking a pan of a zoomed
				// image. onScroll gives it back at an edge.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// A new touch stops any running fling, so the image halts under the finger.
			cancelFling();
		}
		// Both detectors receive every event. The scale detector runs first, so isInProgress is
		// already current when onScroll checks it.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always returns true, so this view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * 当前放大倍数（相对完整显示）
	 */
	private float getScale() {
		// Only MSCALE_X is read because all scaling here is uniform. The value is the zoom on top
		// of the fit, which is 1 when unzoomed.
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	private void cancelFling() {
		if (currentFlingRunnable != null) {
			currentFlingRunnable.cancel();
			currentFlingRunnable = null;
		}
	}

	/**
	 * 图片或控件大小变化后，重新让图片居中完整显示
	 */
	private void updateBaseMatrix() {
		// ImageView的构造过程中也会调到这里，那时字段还没初始化
		if (suppMatrix == null) {
			return;
		}
		Drawable drawable = getDrawable();
		// Both matrices are reset. If the view has no size yet or the drawable has no intrinsic
		// size, baseMatrix stays identity and the image is drawn unscaled.
		suppMatrix.reset();
		baseMatrix.reset();
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable != null && viewWidth > 0 && viewHeight > 0) {
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();
			if (drawableWidth > 0 && drawableHeight > 0) {
				RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
				RectF dst = new RectF(0, 0, viewWidth, viewHeight);
				// For example, a 1000x500 image in a 500x500 view gets scale 0.5 and becomes
				// 500x250, centered with 125 px above and below.
				baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			}
		}
		// The fitted image never overhangs, so both edges count as reached.
		scrollEdge = EDGE_BOTH;
		setImageMatrix(getDrawMatrix());
	}

	private Matrix getDrawMatrix() {
		// Order matters here: suppMatrix is applied after baseMatrix, so focus points and
		// translations are in view coordinates.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	private RectF getDisplayRect() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		// Maps the drawable's bounds through the full matrix to get where the image lies in view
		// coordinates.
		displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getDrawMatrix().mapRect(displayRect);
		return displayRect;
	}

	private void checkAndDisplayMatrix() {
		checkMatrixBounds();
		setImageMatrix(getDrawMatrix());
	}

	/**
	 * 不让图片拖出控件：比控件小的方向居中，比控件大的方向不留空白
	 */
	private void checkMatrixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0;
		float deltaY = 0;
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// For example, a 1200 px tall image in an 800 px view with its top at 50 is moved up 50.
		// With its top at -500 the bottom is at 700, which is less than 800, so it is moved down
		// 100.
		if (height <= viewHeight) {
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		if (width <= viewWidth) {
			// A narrow image is centered horizontally, and both edges count as reached.
			deltaX = (viewWidth - width) / 2 - rect.left;
			scrollEdge = EDGE_BOTH;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
			// The image is pinned to the left edge, so further rightward drags can go to the
			// pager.
			scrollEdge = EDGE_LEFT;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
			scrollEdge = EDGE_RIGHT;
		} else {
			// The image overhangs both sides, so every horizontal drag stays with the image.
			scrollEdge = EDGE_NONE;
		}
		// The correction is added after the user's change, so the image snaps back within the same
		// frame.
		suppMatrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * 双击时逐帧缩放到目标比例
	 */
	private class AnimatedZoomRunnable implements Runnable {
		private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		private final float focalX;
		private final float focalY;
		private final float zoomStart;
		private final float zoomEnd;
		private final long startTime;

		AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
			this.focalX = focalX;
			this.focalY = focalY;
			this.zoomStart = currentZoom;
			this.zoomEnd = targetZoom;
			this.startTime = SystemClock.uptimeMillis();
		}

		@Override
		public void run() {
			// t is the elapsed fraction of ZOOM_DURATION, capped at 1 so the last frame lands
			// exactly on zoomEnd.
			float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ZOOM_DURATION);
			t = interpolator.getInterpolation(t);
			float scale = zoomStart + t * (zoomEnd - zoomStart);
			// suppMatrix already holds the current scale, so this ratio turns the absolute scale
			// for the frame into a relative step. For example, going from 1 to 2, halfway gives
			// 1.5, which from a current 1.2 is a step of 1.25.
			float deltaScale = scale / getScale();
			suppMatrix.postScale(deltaScale, deltaScale, focalX, focalY);
			checkAndDisplayMatrix();
			// Reposts itself every frame until t reaches 1.
			if (t < 1f) {
				Compat.postOnAnimation(PhotoView.this, this);
			}
		}
	}

	/**
	 * 放大后甩动时逐帧滑动
	 */
	private class FlingRunnable implements Runnable {
		private final OverScroller scroller;
		private int currentX;
		private int currentY;
		/**
		 * Set by cancel. run checks it, so a frame already posted does nothing after cancel.
		 */
		private boolean cancelled = false;

		FlingRunnable(Context context) {
			scroller = new OverScroller(context);
		}

		void cancel() {
			cancelled = true;
			// Stops the scroller at once, so isFinished is true on the next run.
			scroller.forceFinished(true);
		}

		void fling(int velocityX, int velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return;
			}
			int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			// Positions are scroll offsets into the image. For example, an image whose left edge
			// is at -300 gives startX = 300.
			int startX = Math.round(-rect.left);
			int startY = Math.round(-rect.top);
			int minX, maxX, minY, maxY;
			// For example, an image 1500 px wide in a 1000 px view can scroll from 0 to 500. An
			// axis where the image fits pins min and max to the start, so nothing moves on that
			// axis.
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				minX = maxX = startX;
			}
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}
			currentX = startX;
			currentY = startY;
			// When both axes are pinned, no fling is started, the scroller stays finished, and run
			// exits at once.
			if (startX != maxX || startY != maxY || startX != minX || startY != minY) {
				scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		@Override
		public void run() {
			if (cancelled || scroller.isFinished()) {
				return;
			}
			// Moves the image by the change in offset since the last frame. For example, an offset
			// that grows by 20 shifts the image 20 px the other way.
			if (scroller.computeScrollOffset()) {
				int newX = scroller.getCurrX();
				int newY = scroller.getCurrY();
				suppMatrix.postTranslate(currentX - newX, currentY - newY);
				setImageMatrix(getDrawMatrix());
				currentX = newX;
				currentY = newY;
				// Reposts only while the scroller is still computing, so the chain ends on its
				// own.
				Compat.postOnAnimation(PhotoView.this, this);
			}
		}
	}
}
