/*
 * Stand-in for the Baidu map SDK's MapView: a plain FrameLayout. Its children are, as in the SDK,
 * the map itself (index 0), a logo (index 1) and the zoom buttons (index 2). The map child draws
 * a schematic map (tile grid) around the status centre, with the markers and texts of its
 * BaiduMap; dragging moves the centre, the zoom buttons change the zoom, and a tap on a marker is
 * reported to the marker click listener. No map data is shown.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapView extends FrameLayout {
	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;
	private static final int TILE_SIZE = 256;

	private final BaiduMap map;
	private final MapSurface surface;
	private final LinearLayout zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
		float density = getResources().getDisplayMetrics().density;

		surface = new MapSurface(context);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The logo is a gray text label here, while the SDK's MapView shows an image logo in this
		// corner.
		TextView logo = new TextView(context);
		logo.setText("地图");
		logo.setTextColor(Color.GRAY);
		logo.setTextSize(12);
		LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.BOTTOM);
		logoParams.setMargins((int) (8 * density), 0, 0, (int) (8 * density));
		addView(logo, logoParams);

		zoomControls = new LinearLayout(context);
		zoomControls.setOrientation(LinearLayout.VERTICAL);
		zoomControls.addView(zoomButton(context, "+", 1));
		zoomControls.addView(zoomButton(context, "-", -1));
		LayoutParams zoomParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.BOTTOM);
		zoomParams.setMargins(0, 0, (int) (8 * density), (int) (8 * density));
		addView(zoomControls, zoomParams);
	}

	private Button zoomButton(Context context, String label, final int step) {
		Button button = new Button(context);
		button.setText(label);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MapStatus status = map.getMapStatus();
				float zoom = clampZoom(status.zoom + step);
				if (zoom != status.zoom) {
					map.userChangeStart();
					map.userChange(new MapStatus(status.target, zoom));
					map.userChangeFinish();
				}
			}
		});
		return button;
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void onResume() {
		redraw();
	}

	/**
	 * Does nothing in this stub, while the SDK's MapView pauses map rendering here; onResume here
	 * only redraws.
	 */
	public void onPause() {
	}

	public void onDestroy() {
		map.release();
	}

	void redraw() {
		surface.invalidate();
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	// 墨卡托投影: 世界坐标(像素), 缩放级别z时整个世界宽 256*2^z 像素

	static double worldX(double longitude, float zoom) {
		return (longitude + 180) / 360 * TILE_SIZE * Math.pow(2, zoom);
	}

	static double worldY(double latitude, float zoom) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
		return y * TILE_SIZE * Math.pow(2, zoom);
	}

	static double longitude(double worldX, float zoom) {
		return worldX / (TILE_SIZE * Math.pow(2, zoom)) * 360 - 180;
	}

	static double latitude(double worldY, float zoom) {
		double n = Math.PI * (1 - 2 * worldY / (TILE_SIZE * Math.pow(2, zoom)));
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/** 画地图和覆盖物, 处理拖动和点击 */
	private class MapSurface extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int touchSlop;
		private final float density;
		private float downX, downY, lastX, lastY;
		private boolean dragging;

		MapSurface(Context context) {
			super(context);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			density = getResources().getDisplayMetrics().density;
		}

		private float screenX(LatLng point) {
			MapStatus status = map.getMapStatus();
			return (float) (worldX(point.longitude, status.zoom) - worldX(status.target.longitude, status.zoom)) + getWidth() / 2f;
		}

		private float screenY(LatLng point) {
			MapStatus status = map.getMapStatus();
			return (float) (worldY(point.latitude, status.zoom) - worldY(status.target.latitude, status.zoom)) + getHeight() / 2f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			MapStatus status = map.getMapStatus();
			boolean normal = map.getMapType() == BaiduMap.MAP_TYPE_NORMAL;
			canvas.drawColor(normal ? 0xFFF2EFE9 : 0xFF2F3B2C);

			// 瓦片网格, 随中心移动
			double cx = worldX(status.target.longitude, status.zoom);
			double cy = worldY(status.target.latitude, status.zoom);
			float offX = (float) (getWidth() / 2f - cx % TILE_SIZE);
			float offY = (float) (getHeight() / 2f - cy % TILE_SIZE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3 * density);
			paint.setColor(normal ? Color.WHITE : 0xFF566650);
			for (float x = offX % TILE_SIZE - TILE_SIZE; x < getWidth() + TILE_SIZE; x += TILE_SIZE) {
				canvas.drawLine(x, 0, x, getHeight(), paint);
			}
			for (float y = offY % TILE_SIZE - TILE_SIZE; y < getHeight() + TILE_SIZE; y += TILE_SIZE) {
				canvas.drawLine(0, y, getWidth(), y, paint);
			}

			for (Overlay overlay : map.getOverlays()) {
				if (overlay.options.position == null) {
					continue;
				}
				float x = screenX(overlay.options.position);
				float y = screenY(overlay.options.position);
				if (overlay.options instanceof MarkerOptions) {
					drawMarker(canvas, (MarkerOptions) overlay.options, x, y);
				} else if (overlay.options instanceof TextOptions) {
					drawText(canvas, (TextOptions) overlay.options, x, y);
				}
			}
		}

		/** 标注的范围: 图标底边中点对准坐标点 */
		private RectF markerBounds(MarkerOptions options, float x, float y) {
			if (options.icon != null) {
				Bitmap icon = options.icon.getBitmap(getResources());
				return new RectF(x - icon.getWidth() / 2f, y - icon.getHeight(), x + icon.getWidth() / 2f, y);
			}
			float r = 10 * density;
			return new RectF(x - r, y - 3 * r, x + r, y);
		}

		private void drawMarker(Canvas canvas, MarkerOptions options, float x, float y) {
			RectF bounds = markerBounds(options, x, y);
			if (options.icon != null) {
				canvas.drawBitmap(options.icon.getBitmap(getResources()), bounds.left, bounds.top, null);
			} else {
				float r = bounds.width() / 2;
				paint.setColor(0xFFE53935);
				paint.setStrokeWidth(2 * density);
				canvas.drawLine(x, bounds.top + r, x, y, paint);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, bounds.top + r, r, paint);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(x, bounds.top + r, r / 3, paint);
			}
		}

		private void drawText(Canvas canvas, TextOptions options, float x, float y) {
			String text = options.text == null ? "" : options.text;
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(options.fontSize);
			float w = paint.measureText(text);
			Paint.FontMetrics fm = paint.getFontMetrics();
			float h = fm.descent - fm.ascent;
			float pad = 2 * density;
			paint.setColor(options.bgColor);
			canvas.drawRect(x - w / 2 - pad, y - h / 2 - pad, x + w / 2 + pad, y + h / 2 + pad, paint);
			paint.setColor(options.fontColor);
			canvas.drawText(text, x - w / 2, y - h / 2 - fm.ascent, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only one-finger drags and taps are handled. A second finger is not tracked, so a
			// pinch or a double tap does not zoom as it does on the SDK's map.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
						return true;
					}
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					map.userChangeStart();
				}
				MapStatus status = map.getMapStatus();
				double cx = worldX(status.target.longitude, status.zoom) - (event.getX() - lastX);
				double cy = worldY(status.target.latitude, status.zoom) - (event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
				map.userChange(new MapStatus(new LatLng(latitude(cy, status.zoom), longitude(cx, status.zoom)), status.zoom));
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					dragging = false;
					map.userChangeFinish();
				} else {
					tap(event.getX(), event.getY());
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					map.userChangeFinish();
				}
				return true;
			}
			return super.onTouchEvent(event);
		}

		/** 点中的最上面的标注交给点击监听 */
		private void tap(float x, float y) {
			List<Overlay> overlays = map.getOverlays();
			for (int i = overlays.size() - 1; i >= 0; i--) {
				Overlay overlay = overlays.get(i);
				if (overlay instanceof Marker && overlay.options.position != null) {
					MarkerOptions options = (MarkerOptions) overlay.options;
					if (markerBounds(options, screenX(options.position), screenY(options.position)).contains(x, y)) {
						map.markerClicked((Marker) overlay);
						return;
					}
				}
			}
		}
	}
}
