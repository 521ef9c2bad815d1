/*
 * Draws each child of a Gallery through a per-child camera transform. onSizeChanged caches the
 * horizontal center of the content area. getChildStaticTransformation turns each child's distance
 * from that center into a Y-axis angle, and transformImageBitmap turns the angle into depth and
 * rotation written into the child's Transformation matrix. A single Camera instance is reused for
 * every child, with save and restore around each use.
 */
package com.welvivel.citylove.find.face.galleryhead;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 3D画廊：居中的一张正对屏幕，两侧的图片按离中心的距离绕Y轴转开并后退、变小。
 * 选中的一张最后画（Gallery本身的绘制顺序），盖在两侧图片上。
 */
@SuppressWarnings("deprecation")
public class GalleryFlow extends Gallery {

	/** 两侧图片最大旋转角度 */
	private static final int MAX_ROTATION_ANGLE = 50;
	/** 居中图片向前移的距离 */
	private static final int MAX_ZOOM = -120;

	/**
	 * Shared by every child's transform. It is only correct because transformImageBitmap restores
	 * it after each use, so translations and rotations do not pile up from one child to the next.
	 */
	private final Camera camera = new Camera();
	/**
	 * Zero until the first onSizeChanged. Children are measured against this cached value, not
	 * against a center recomputed on each draw.
	 */
	private int coveflowCenter;

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, Gallery never calls getChildStaticTransformation, and the children draw
		// flat.
		setStaticTransformationsEnabled(true);
	}

	private int getCenterOfCoverflow() {
		// Center of the area inside the padding, in this view's coordinates. For example, width
		// 720 with left padding 20 and right padding 40 gives (720 - 60) / 2 + 20 = 350.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recomputed on every size change, so a rotation or resize moves the reference center
		// before the next draw.
		coveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = getCenterOfView(child);
		int childWidth = child.getWidth();
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int rotationAngle = 0;
		// A zero-width child, such as one not laid out yet, or one exactly centered keeps angle 0,
		// which also avoids dividing by zero.
		if (childWidth > 0 && childCenter != coveflowCenter) {
			// The angle scales with the offset measured in child widths. With center 360, child
			// center 160 and width 400: (200 / 400) * 50 = 25 degrees. A child on the other side
			// gets the negative angle.
			rotationAngle = (int) (((float) (coveflowCenter - childCenter) / childWidth) * MAX_ROTATION_ANGLE);
			// A child more than one width from the center would exceed 50 degrees, so the angle is
			// clamped to plus or minus 50 while keeping its sign.
			if (Math.abs(rotationAngle) > MAX_ROTATION_ANGLE) {
				rotationAngle = rotationAngle < 0 ? -MAX_ROTATION_ANGLE : MAX_ROTATION_ANGLE;
			}
		}
		transformImageBitmap(child, t, rotationAngle);
		// Returning true tells the parent to apply the transformation just written into t.
		return true;
	}

	private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
		camera.save();
		final Matrix imageMatrix = t.getMatrix();
		// LayoutParams width and height can be the negative MATCH_PARENT or WRAP_CONTENT markers,
		// so only positive values are used. Otherwise the measured size is used.
		final int imageHeight = child.getLayoutParams() != null && child.getLayoutParams().height > 0
				? child.getLayoutParams().height : child.getHeight();
		final int imageWidth = child.getLayoutParams() != null && child.getLayoutParams().width > 0
				? child.getLayoutParams().width : child.getWidth();
		final int rotation = Math.abs(rotationAngle);
		// 居中的往前（变大），离中心越远越往后（变小）
		camera.translate(0.0f, 0.0f, 100.0f);
		// Net depth is 100 + (-120 + 1.5 * rotation). At 0 degrees it is -20, so the child is
		// pulled forward; at 40 degrees it is +40; at the 50-degree clamp this branch is skipped
		// and depth stays +100, the farthest.
		if (rotation < MAX_ROTATION_ANGLE) {
			float zoomAmount = (float) (MAX_ZOOM + (rotation * 1.5));
			camera.translate(0.0f, 0.0f, zoomAmount);
		}
		camera.rotateY(rotationAngle);
		// Copies the camera's accumulated 3D state into the Transformation's own matrix, which the
		// parent then uses to draw the child.
		camera.getMatrix(imageMatrix);
		// 以图片中心为旋转中心
		imageMatrix.preTranslate(-(imageWidth / 2f), -(imageHeight / 2f));
		imageMatrix.postTranslate(imageWidth / 2f, imageHeight / 2f);
		camera.restore();
	}
}
