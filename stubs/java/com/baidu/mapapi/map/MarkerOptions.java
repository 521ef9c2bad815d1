/*
 * Stand-in for the Baidu map SDK's MarkerOptions: a marker at a position with an icon (without an
 * icon the map draws a plain pin).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	@Override
	Overlay createOverlay() {
		return new Marker(this);
	}
}
