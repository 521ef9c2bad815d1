/*
 * Stand-in for the Baidu map SDK's Marker: a marker overlay, the one the click listener reports.
 */
package com.baidu.mapapi.map;

public final class Marker extends Overlay {
	Marker(MarkerOptions options) {
		super(options);
	}
}
