/*
 * Keeps the latest device position and an address text for it in one singleton. The first
 * getInstance seeds it from the newest last-known fix and registers for network and GPS updates on
 * the main looper. Each fix stores the coordinates and a coordinate string at once, then a
 * background thread asks Geocoder for a readable address. The synchronized getters read these
 * fields under the same lock.
 */
package com.talvalia.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.welvivel.citylove.CityLoveApplication;

import java.util.List;
import java.util.Locale;

/**
 * 定位：取得当前位置的经纬度和地址。
 * <p>
 * 位置来自系统LocationManager：先取各定位源最近一次的位置，再监听位置更新，直到stopLoadPosition。
 * 定位源给出位置之前（没有权限、没有定位源），没有位置(0/0)也没有地址(null)。
 * 有位置时，地址由系统Geocoder在后台线程查出；查不到时地址为"纬度,经度"。
 */
public class LoadAddress {

	/** 位置更新的最小间隔(毫秒)和最小距离(米) */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 100;

	private static LoadAddress instance;

	private LocationManager locationManager;
	private double latitude;
	private double longitude;
	private String address;
	private boolean listening;

	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * The first getInstance does the setup on its own thread while holding the class lock.
	 */
	private LoadAddress() {
		startLoadPosition();
	}

	/**
	 * 第一次调用时开始定位
	 */
	public static synchronized LoadAddress getInstance() {
		if (instance == null) {
			instance = new LoadAddress();
		}
		return instance;
	}

	/**
	 * Without a context or LocationManager it returns at once, and the singleton does not try
	 * again later.
	 */
	private void startLoadPosition() {
		Context context = CityLoveApplication.mContext;
		if (context == null) {
			return;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		// Takes the fix with the latest timestamp across the three sources; a source that throws,
		// for example without permission, is skipped.
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER };
		Location best = null;
		for (String provider : providers) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (Exception e) {
				// 没有定位权限或没有这个定位源
				Trace.d("getLastKnownLocation " + provider + ": " + e);
			}
		}
		if (best != null) {
			updateLocation(best);
		}
		// Listens to network and GPS only, with callbacks on the main looper whatever thread
		// called; listening is set if at least one registration succeeds.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener,
							Looper.getMainLooper());
					listening = true;
				}
			} catch (Exception e) {
				Trace.d("requestLocationUpdates " + provider + ": " + e);
			}
		}
	}

	private void updateLocation(Location location) {
		final double lat = location.getLatitude();
		final double lon = location.getLongitude();
		synchronized (this) {
			latitude = lat;
			longitude = lon;
			// Locale.US keeps '.' as the decimal separator, e.g. "31.230400,121.473700"; this text
			// stands as the address until the geocoder finds better.
			address = String.format(Locale.US, "%.6f,%.6f", lat, lon);
		}
		final Context context = CityLoveApplication.mContext;
		if (context == null || !Geocoder.isPresent()) {
			return;
		}
		// A separate thread keeps the geocoder's possibly slow lookup off the caller, which is the
		// main thread for listener updates.
		new Thread() {
			@Override
			public void run() {
				try {
					@SuppressWarnings("deprecation")
					List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
					if (list != null && list.size() > 0) {
						String text = toText(list.get(0));
						if (text.length() > 0) {
							synchronized (LoadAddress.this) {
								// The result is kept only if no newer fix arrived meanwhile, so a
								// slow lookup cannot attach an old address to a new position.
								if (latitude == lat && longitude == lon) {
									address = text;
								}
							}
						}
					}
				} catch (Exception e) {
					Trace.d("geocoder: " + e);
				}
			}
		}.start();
	}

	private static String toText(Address addr) {
		if (addr.getMaxAddressLineIndex() >= 0 && addr.getAddressLine(0) != null) {
			return addr.getAddressLine(0);
		}
		StringBuilder sb = new StringBuilder();
		if (addr.getAdminArea() != null) {
			sb.append(addr.getAdminArea());
		}
		// The locality is skipped when it equals the admin area, so the name is not repeated.
		// Parts are joined with no separator, and an empty result keeps the coordinate text.
		if (addr.getLocality() != null && !addr.getLocality().equals(addr.getAdminArea())) {
			sb.append(addr.getLocality());
		}
		if (addr.getSubLocality() != null) {
			sb.append(addr.getSubLocality());
		}
		if (addr.getThoroughfare() != null) {
			sb.append(addr.getThoroughfare());
		}
		return sb.toString();
	}

	public synchronized double getLatitude() {
		return latitude;
	}

	public synchronized double getLongitude() {
		return longitude;
	}

	public synchronized String getAddress() {
		return address;
	}

	/**
	 * 停止监听位置更新（已取得的位置保留）
	 */
	public void stopLoadPosition() {
		// Not synchronized. The singleton and its last values remain, and getInstance will not
		// register updates again.
		if (locationManager != null && listening) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
				Trace.d("removeUpdates: " + e);
			}
			listening = false;
		}
	}
}
