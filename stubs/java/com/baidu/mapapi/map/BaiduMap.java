/*
 * Stand-in for the Baidu map SDK's BaiduMap: the map controller of a MapView. It keeps the map
 * type, the status (centre and zoom) and the overlays it is given; the MapView draws them. The
 * status listener hears the user's gestures (drag, zoom buttons), not setMapStatus calls.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView mapView;
	private int mapType = MAP_TYPE_NORMAL;
	private MapStatus mapStatus = new MapStatus.Builder().build();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private OnMarkerClickListener markerClickListener;
	private OnMapStatusChangeListener statusChangeListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		mapView.redraw();
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.resolve(mapStatus, mapView.getWidth(), mapView.getHeight());
		mapView.redraw();
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlays.add(overlay);
		mapView.redraw();
		return overlay;
	}

	/** 清除地图上的所有覆盖物 */
	public void clear() {
		overlays.clear();
		mapView.redraw();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		this.statusChangeListener = listener;
	}

	int getMapType() {
		return mapType;
	}

	List<Overlay> getOverlays() {
		return overlays;
	}

	/** 用户手势开始改变地图状态 */
	void userChangeStart() {
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeStart(mapStatus);
		}
	}

	/** 用户手势把地图移到新状态 */
	void userChange(MapStatus status) {
		mapStatus = status;
		mapView.redraw();
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChange(mapStatus);
		}
	}

	void userChangeFinish() {
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeFinish(mapStatus);
		}
	}

	boolean markerClicked(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	void release() {
		overlays.clear();
		markerClickListener = null;
		statusChangeListener = null;
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}
}
