/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the map status, either to a given
 * status or to the status that shows a given box of points.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
	private final MapStatus status;
	private final LatLngBounds bounds;

	MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
		this.status = status;
		this.bounds = bounds;
	}

	/** The new status, for a map of the given size in pixels. */
	MapStatus resolve(MapStatus current, int width, int height) {
		if (status != null) {
			return status;
		}
		double x1 = MapView.worldX(bounds.southwest.longitude, 0);
		double x2 = MapView.worldX(bounds.northeast.longitude, 0);
		double y1 = MapView.worldY(bounds.northeast.latitude, 0);
		double y2 = MapView.worldY(bounds.southwest.latitude, 0);
		LatLng center = new LatLng(MapView.latitude((y1 + y2) / 2, 0), MapView.longitude((x1 + x2) / 2, 0));
		double dx = x2 - x1;
		double dy = y2 - y1;
		if (dx <= 0 && dy <= 0) {
			// 只有一个点: 保持当前缩放级别
			return new MapStatus(center, current.zoom);
		}
		// 四周各留出1/8的边
		double w = (width > 0 ? width : 480) * 0.75;
		double h = (height > 0 ? height : 480) * 0.75;
		double scale = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
		float zoom = (float) Math.floor(Math.log(scale) / Math.log(2));
		return new MapStatus(center, MapView.clampZoom(zoom));
	}
}
