/*
 * Shows one location on a Baidu map, taken from the latitude, longitude and address strings in the
 * launching Intent. The map is centered at zoom 16 on that point, with a marker and a text label
 * placed there. The title bar's right button gets its "send" text only when the Intent flag allows
 * it (default true). Pressing it sets the static isSendBaiduMap flag and closes the screen, so
 * whoever opened it can read the flag afterwards; back only closes. Pause, resume and destroy are
 * passed on to the MapView.
 */
package com.welvivel.citylove.baidumap;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

public class BaiduActivity extends BaseFragmentActivity implements TitleNavView.TitleListener{
	
	public static final String INTENT_ADDRESS_KEY = "INTENT_ADDRESS_KEY";
	public static final String INTENT_LAT_KEY = "INTENT_LAT_KEY";
	public static final String INTENT_LON_KEY = "INTENT_LON_KEY";
	public static final String INTENT_IS_SHOW_RIGHT_KEY = "INTENT_IS_SHOW_RIGHT_KEY";
	
	private String address;
	
	private MapView mMapView = null;
	
	/**
	 * Static, so it outlives this activity. Nothing here sets it back to false, so once true it
	 * stays true across later launches until other code clears it.
	 */
	public static boolean isSendBaiduMap = false;
	private BaiduMap mBaiduMap;
	
	@Override
	protected void setContentView() {
	}

	@Override
	protected void initializeViews() {
		String lat = getIntent().getStringExtra(INTENT_LAT_KEY);
		String lon = getIntent().getStringExtra(INTENT_LON_KEY);
		address = getIntent().getStringExtra(INTENT_ADDRESS_KEY);
		boolean isShowRight = getIntent().getBooleanExtra(INTENT_IS_SHOW_RIGHT_KEY, true);
		
		
		setContentView(R.layout.baidu_map_view);
		TitleNavView titleView = new TitleNavView(findViewById(R.id.topLayout), "位置", this, true, false);
		if (isShowRight) {
			titleView.setRightBtnText("发 送");	
		}
		// Both extras must be present and numeric. A missing extra makes parseDouble throw
		// NullPointerException, and text such as "abc" throws NumberFormatException, so the screen
		// fails before the map is set up.
		double cLat = Double.parseDouble(lat);
		double cLon = Double.parseDouble(lon);
		Trace.d("clat:" + cLat + " clon:" + cLon);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		
		mBaiduMap.setMapType(1);
        // Index-based removal depends on the order of the MapView's own child views.
        mMapView.removeViewAt(1);
        
        //定义Maker坐标点
        LatLng point = new LatLng(cLat, cLon);
        
        //创建MapStatusUpdate对象，设置地图中心
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
        		          .newMapStatus(new MapStatus.Builder()
        		          .target(point)
        		          .zoom(16)
        		          .build());
        //更新地图状态
        		mBaiduMap.setMapStatus(mMapStatusUpdate);
        		mBaiduMap.addOverlay(new MarkerOptions()
				        .position(point)
				        .icon(BitmapDescriptorFactory
				        .fromResource(R.drawable.bubble_wrongpoi)));
        		
        		// Appending "" makes a missing address show as the text "null" instead of passing
        		// null to the label.
        		mBaiduMap.addOverlay(new TextOptions()
                        .position(point)  
                        .bgColor(0xAAFFFF00)
                        .fontColor(0xFFFF00FF)
                        .fontSize(24)  
                        .text(address+""));  
	}

	@Override
	protected void initializeData() {
		
	}

	@Override
	protected void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	
	@Override
	public void onBack() {
		this.finish();
	}

	@Override
	public void onTopRightEvent() {
		// The flag is set before finish() so the caller sees it once this screen is gone.
		isSendBaiduMap = true;
		this.finish();
	}

	@Override
	protected void onResume() {
		// 重新绘制加载地图
		if (mMapView != null) {
			mMapView.onResume();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The map is released before super.onDestroy(), while the activity's views are still in
		// place.
		if (mMapView != null) {
			mMapView.onDestroy();
		}

		super.onDestroy();
		
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	

}
