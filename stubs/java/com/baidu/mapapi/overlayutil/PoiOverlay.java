/*
 * Stand-in for the Baidu map SDK's PoiOverlay (overlayutil): shows the places of a PoiResult as
 * markers on a BaiduMap, reports a marker click as onPoiClick(index in getAllPoi()), and fits the
 * map to the places (zoomToSpan).
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap baiduMap;
	private PoiResult poiResult;
	private final List<Overlay> markers = new ArrayList<Overlay>();
	private final List<Integer> poiIndexes = new ArrayList<Integer>();

	public PoiOverlay(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public void setData(PoiResult poiResult) {
		this.poiResult = poiResult;
	}

	public PoiResult getPoiResult() {
		return poiResult;
	}

	/**
	 * Markers from an earlier call stay on the map in this stub, unlike the SDK's PoiOverlay,
	 * which first removes the overlays it added before.
	 */
	public void addToMap() {
		markers.clear();
		poiIndexes.clear();
		if (poiResult == null || poiResult.getAllPoi() == null) {
			return;
		}
		List<PoiInfo> pois = poiResult.getAllPoi();
		for (int i = 0; i < pois.size(); i++) {
			if (pois.get(i).location != null) {
				markers.add(baiduMap.addOverlay(new MarkerOptions().position(pois.get(i).location)));
				poiIndexes.add(i);
			}
		}
	}

	public void zoomToSpan() {
		if (markers.isEmpty()) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Integer i : poiIndexes) {
			builder.include(poiResult.getAllPoi().get(i).location);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	/** 点击第index个地点的标注; 返回true表示已处理 */
	public boolean onPoiClick(int index) {
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		int i = markers.indexOf(marker);
		return i >= 0 && onPoiClick(poiIndexes.get(i));
	}
}
