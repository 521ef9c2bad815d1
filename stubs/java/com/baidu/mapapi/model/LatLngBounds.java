/*
 * Stand-in for the Baidu map SDK's LatLngBounds: the smallest box holding a set of points. The
 * stand-in PoiOverlay uses it to fit the map to its results (zoomToSpan).
 */
package com.baidu.mapapi.model;

public final class LatLngBounds {
	public final LatLng northeast;
	public final LatLng southwest;

	private LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static final class Builder {
		private double north, south, east, west;
		private boolean empty = true;

		public Builder include(LatLng point) {
			if (empty) {
				north = south = point.latitude;
				east = west = point.longitude;
				empty = false;
			} else {
				north = Math.max(north, point.latitude);
				south = Math.min(south, point.latitude);
				east = Math.max(east, point.longitude);
				west = Math.min(west, point.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (empty) {
				throw new IllegalStateException("no point included");
			}
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
