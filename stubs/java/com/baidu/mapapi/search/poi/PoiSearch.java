/*
 * Stand-in for the Baidu map SDK's PoiSearch: searches the small place list baidu_poi.txt
 * (class path root; one place a line: name, address, city, latitude, longitude, keywords, tab
 * separated). A place matches a keyword when its name, address, city or one of its keywords holds
 * it (an empty keyword matches every place). searchInCity keeps the places of the given city in
 * file order; searchNearby keeps those within the radius, nearest first. The first page
 * (pageCapacity places) goes to the listener on the main thread, like the SDK's answers.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	private static final String DATA_FILE = "baidu_poi.txt";
	private static List<Place> places;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		String city = cityName(option.city);
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (Place place : places()) {
			if (cityName(place.city).equals(city) && place.matches(option.keyword)) {
				found.add(place.toPoiInfo());
			}
		}
		deliver(found, option.pageCapacity);
		// Always true in this stub, while the SDK returns false when the search request could not
		// be sent.
		return true;
	}

	public boolean searchNearby(PoiNearbySearchOption option) {
		final LatLng center = option.location;
		List<Place> near = new ArrayList<Place>();
		for (Place place : places()) {
			if (distance(center, place.location) <= option.radius && place.matches(option.keyword)) {
				near.add(place);
			}
		}
		Collections.sort(near, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distance(center, a.location), distance(center, b.location));
			}
		});
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (Place place : near) {
			found.add(place.toPoiInfo());
		}
		deliver(found, option.pageCapacity);
		return true;
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	private void deliver(List<PoiInfo> found, int pageCapacity) {
		final PoiResult result;
		if (found.isEmpty()) {
			result = new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		} else {
			List<PoiInfo> page = new ArrayList<PoiInfo>(found.subList(0, Math.min(pageCapacity, found.size())));
			result = new PoiResult(SearchResult.ERRORNO.NO_ERROR, page);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}

	/** "北京市" 与 "北京" 是同一个城市 */
	private static String cityName(String city) {
		if (city == null) {
			return "";
		}
		city = city.trim();
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/** 两点间的球面距离(米) */
	private static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static synchronized List<Place> places() {
		if (places == null) {
			InputStream in = PoiSearch.class.getClassLoader().getResourceAsStream(DATA_FILE);
			if (in == null) {
				throw new IllegalStateException(DATA_FILE + " is not on the class path");
			}
			List<Place> list = new ArrayList<Place>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\t");
					list.add(new Place(f[0], f[1], f[2], new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4])),
							f.length > 5 ? f[5].split(",") : new String[0]));
				}
				reader.close();
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + DATA_FILE, e);
			}
			places = list;
		}
		return places;
	}

	private static class Place {
		final String name;
		final String address;
		final String city;
		final LatLng location;
		final String[] keywords;

		Place(String name, String address, String city, LatLng location, String[] keywords) {
			this.name = name;
			this.address = address;
			this.city = city;
			this.location = location;
			this.keywords = keywords;
		}

		boolean matches(String keyword) {
			if (keyword == null || keyword.trim().length() == 0) {
				return true;
			}
			String k = keyword.trim().toLowerCase();
			if (name.toLowerCase().contains(k) || address.contains(k) || cityName(city).equals(cityName(k))) {
				return true;
			}
			for (String word : keywords) {
				if (word.toLowerCase().contains(k)) {
					return true;
				}
			}
			return false;
		}

		PoiInfo toPoiInfo() {
			PoiInfo info = new PoiInfo();
			info.name = name;
			info.address = address;
			info.city = city;
			info.location = location;
			return info;
		}
	}
}
