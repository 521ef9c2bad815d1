/*
 * Stand-in for the Baidu map SDK's OverlayOptions: the description of something drawn on the
 * map (a marker or a text), handed to BaiduMap.addOverlay.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public abstract class OverlayOptions {
	LatLng position;

	abstract Overlay createOverlay();
}
