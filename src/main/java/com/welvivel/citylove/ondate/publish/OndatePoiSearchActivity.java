/*
 * Lets the user pick a place for a date by searching Baidu points of interest, showing the hits
 * both as map markers and as a numbered list, and hands back the tapped entry through the static
 * choosePoiInfo before finishing. setContentView picks the mode. With no city, it centres on the
 * stored user position and runs a nearby keyword search. When the trip flag is set, the keyword
 * doubles as the city, a city-wide search runs, and map drags then trigger nearby searches around
 * the new centre. Every search answers asynchronously in onGetPoiResult, which redraws the
 * overlay, refills the list and adjusts the view, and onDestroy releases the search objects and
 * the map view.
 */
package com.welvivel.citylove.ondate.publish;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.LoadAddress;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;

import java.util.List;

/**
 * 选择约会地点的界面
 */
public class OndatePoiSearchActivity extends BaseFragmentActivity implements OnGetPoiSearchResultListener, OnGetSuggestionResultListener, TitleNavView.TitleListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Extra holding the initial search keyword; in trip mode the same string is also used as the
     * city name.
     */
    public static final String INTENT_ONDATE_TYPE_NAME_KEY = "INTENT_ONDATE_TYPE_KEY";
    /**
     * Boolean extra, read as false when absent; true switches the screen to city search mode.
     */
    public static final String INTENT_IS_TRIP_KEY = "INTENT_IS_TRIP_KEY";

    private ListView addressList;
    private EnhancedQuickAdapter<PoiInfo> mAdapter;
    private PoiSearch mPoiSearch = null;
    // 提示建议查询
    private SuggestionSearch mSuggestionSearch = null;
    private BaiduMap mBaiduMap = null;
    private MapView mapView = null;
    // 搜索地址解详情
    private EditText addressDetailEt;

    /**
     * Current keyword shared by both search paths. It is overwritten by the search button and by
     * the keyword swap in searchNearbyPoi, and set to empty after a failed search, so later
     * drag-triggered searches then run with an empty keyword.
     */
    private String searchPoiKeyStr;

    /**
     * Hits of the latest successful search; list row positions index straight into it, so it must
     * stay in step with the adapter.
     */
    private List<PoiInfo> poiInfos;// 地点的
    /**
     * Static, so the chosen place outlives this activity and keeps its value until another
     * selection overwrites it.
     */
    public static PoiInfo choosePoiInfo;// 用户选择的约会地点
    /**
     * Null means nearby mode; non-null means city mode, and it is never reset afterwards, so the
     * search button keeps doing city searches.
     */
    private String city;
    private static final int PAGE_NUM = 15;
    /**
     * Centre of nearby searches: the stored user position at start, replaced by the map centre
     * whenever a drag finishes in city mode.
     */
    private LatLng latlng;
    /**
     * One-shot flag, set by each city search and cleared by the first result that zooms to fit.
     */
    private boolean zoomToResults;

    @Override
    protected void initializeViews() {

    }

    @Override
    protected void initializeData() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.poi_search_layout);
        searchPoiKeyStr = getIntent().getStringExtra(INTENT_ONDATE_TYPE_NAME_KEY);
        boolean isTrip = getIntent().getBooleanExtra(INTENT_IS_TRIP_KEY, false);
        if (isTrip) {
            // 表示不是约会
            Trace.d("istrip");
            // The keyword serves as the city, so the first city search looks for that name inside
            // that same city.
            city = searchPoiKeyStr;
        }
        new TitleNavView(findViewById(R.id.topLayout), "约会地点", OndatePoiSearchActivity.this, true, false);
        // 初始化搜索模块，注册事件监听
        mPoiSearch = PoiSearch.newInstance();
        // Results from both search objects come back to this activity's callbacks.
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);
        mapView = (MapView) findViewById(R.id.map);
        mBaiduMap = mapView.getMap();
        addressDetailEt = (EditText) findViewById(R.id.addressEt);
        addressDetailEt.setText(searchPoiKeyStr);
        // The keyword extra must be present: length() is called on it to put the cursor after the
        // prefilled text.
        addressDetailEt.setSelection(searchPoiKeyStr.length());
        findViewById(R.id.searchPoiBtn).setOnClickListener(this);
        addressList = (ListView) findViewById(R.id.listview);
        addressList.setOnItemClickListener(OndatePoiSearchActivity.this);
        // 设置地图类型
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // 获取当前市具体的坐标
        latlng = new LatLng(LoadAddress.getInstance().getLatitude(), LoadAddress.getInstance().getLongitude());
        // 移除地图的第二个子视图
        mapView.removeViewAt(1);
        // 去除放大放小按钮
        mapView.showZoomControls(false);

        if (city == null) {
            // Nearby mode marks the user's position, centres the map at zoom level 16 and searches
            // around it.
            mBaiduMap.addOverlay(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromResource(R.drawable.bubble_wrongpoi)));
            MapStatus mMapStatus = new MapStatus.Builder().target(latlng).zoom(16).build();
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            mBaiduMap.setMapStatus(mMapStatusUpdate);
            searchNearbyPoi();
        } else {
            // 直接在城市中进行搜索
            searchCity();
        }

        // Drag-driven searches are wired only in city mode; in nearby mode the map can move
        // without producing new results.
        if (city != null) {
            mBaiduMap.setOnMapStatusChangeListener(listener);
        }
    }

    /**
     * 地图移动状态监听
     */
    private BaiduMap.OnMapStatusChangeListener listener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus status) {

        }

        @Override
        public void onMapStatusChange(MapStatus status) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus status) {
            // When a drag or zoom ends, the new map centre becomes the search centre and a nearby
            // search runs with the current keyword, while the button still does city searches.
            latlng = status.target;
            searchNearbyPoi();
        }
    };

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onTopRightEvent() {
    }

    @Override
    public void onClick(View v) {
        // Repeated taps inside the utility's debounce window are ignored, so one tap sends one
        // search.
        if (!BtnClickUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.searchPoiBtn:
                    hiddenSoftware();
                    // 进行地址解析搜索
                    searchPoiKeyStr = addressDetailEt.getText().toString();
                    if (city == null) {
                        // 周边地址搜索
                        searchNearbyPoi();
                    } else {
                        // 城市内地址搜索
                        searchCity();
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while there are no results; otherwise the row position maps directly
        // into poiInfos, the place is stored and the screen closes.
        if (poiInfos != null && poiInfos.size() > 0) {
            choosePoiInfo = poiInfos.get(position);
            finish();
        }
    }

    /**
     * 搜索附近的poi
     */
    private void searchNearbyPoi() {
        PoiNearbySearchOption nearbyOption = new PoiNearbySearchOption();
        // One exact keyword is replaced by a more specific one. The replacement is written to the
        // field, so later drag searches keep it even though the edit box still shows the old text
        // until the button is pressed again.
        if (searchPoiKeyStr != null && "烤鱼".equals(searchPoiKeyStr)) {
            searchPoiKeyStr = "村夫烤鱼";
        }
        nearbyOption.keyword(searchPoiKeyStr);
        nearbyOption.location(latlng);
        // Searches a radius of 5000 around latlng with at most PAGE_NUM (15) hits per page; no
        // page number is set here.
        nearbyOption.radius(5000);
        nearbyOption.pageCapacity(PAGE_NUM);
        mPoiSearch.searchNearby(nearbyOption);
    }

    /**
     * 搜索城市内的poi
     */
    private void searchCity() {
        PoiCitySearchOption cityOption = new PoiCitySearchOption();
        cityOption.city(city);// 搜索城市
        cityOption.keyword(searchPoiKeyStr);// 搜索关键字
        cityOption.pageCapacity(PAGE_NUM);
        // Arms the single zoom-to-fit for this city search's result.
        zoomToResults = true;
        mPoiSearch.searchInCity(cityOption);
        Trace.d("city:" + city + " searchpoikeystr：" + searchPoiKeyStr);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void hiddenSoftware() {
        // 隐藏输入法
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Closes the keyboard opened for the edit box so the map and list are visible when results
        // arrive.
        imm.hideSoftInputFromWindow(addressDetailEt.getWindowToken(), 0);
    }

    private void setViewData() {
        // The first result builds the adapter over the list; later results replace its contents
        // and scroll back to the top.
        if (mAdapter == null) {
            mAdapter = new EnhancedQuickAdapter<PoiInfo>(OndatePoiSearchActivity.this, R.layout.poi_search_item, poiInfos) {
                @Override
                protected void convert(BaseAdapterHelper helper, PoiInfo item, boolean itemChanged) {
                    // The row title is the name plus its 1-based position, e.g. the row at index 2
                    // for a place named Park reads "Park(3)".
                    helper.setText(R.id.addressNameTv, new StringBuilder(String.valueOf(item.name)).append("(").append(helper.getPosition() + 1).append(")").toString());
                    helper.setText(R.id.addressDetailTv, item.address);
                }
            };
            addressList.setAdapter(mAdapter);
        } else {
            mAdapter.replaceAll(poiInfos);
            addressList.setSelection(0);
        }
    }

    @Override
    public void onGetPoiResult(PoiResult result) {
        // A null result or a not-found error clears the keyword and shows a toast; the list and
        // markers from the previous search stay on screen.
        if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            searchPoiKeyStr = "";
            Toast.makeText(OndatePoiSearchActivity.this, "未找到结果", Toast.LENGTH_LONG).show();
            return;
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (result.getAllPoi() != null && result.getAllPoi().size() > 0) {
                // Old markers, including the user marker, are removed before the new overlay is
                // drawn; the overlay also takes marker clicks.
                mBaiduMap.clear();
                PoiOverlay overlay = new MyPoiOverlay(mBaiduMap);
                mBaiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(result);
                overlay.addToMap();
                Trace.d("result.geta:" + JsonParser.serializeToJson(result.getAllPoi()));
                if (poiInfos != null) {
                    // The previous list is emptied before the reference moves to the new hits.
                    poiInfos.clear();
                }
                poiInfos = result.getAllPoi();
                if (poiInfos != null && poiInfos.size() > 0) {
                    setViewData();
                }
                // Nearby mode keeps the view on the user's position; city mode zooms to fit all
                // results of a city search.
                if (city == null) {
                    LatLng latlng = new LatLng(LoadAddress.getInstance().getLatitude(), LoadAddress.getInstance().getLongitude());
                    mBaiduMap.addOverlay(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromResource(R.drawable.bubble_wrongpoi)));
                } else if (zoomToResults) {
                    // Cleared before zooming: the zoom moves the map, the listener answers the
                    // move with a nearby search, and without clearing, that result would zoom
                    // again and repeat the cycle.
                    zoomToResults = false;
                    overlay.zoomToSpan();
                }
            }
        } else {
            // Any other error code also clears the keyword but reports through a centred message.
            searchPoiKeyStr = "";
            Utils.showCenterMessage("未找到结果");
        }
    }

    private class MyPoiOverlay extends PoiOverlay {
        public MyPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int index) {
            super.onPoiClick(index);
            // The index is the marker's position in the result given to setData, so this reads the
            // place the marker shows. The message is "(name)address", or only the address when the
            // name is null.
            PoiInfo poi = getPoiResult().getAllPoi().get(index);
            if (poi.name != null) {
                Utils.showCenterMessage("(" + poi.name + ")" + poi.address);
            } else {
                Utils.showCenterMessage(poi.address);
            }
            // Returning true marks the marker click as handled.
            return true;
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {
        // Shows a detail lookup as a short toast reading "name: address", or a not-found toast for
        // any error code.
        if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(OndatePoiSearchActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(OndatePoiSearchActivity.this, new StringBuilder(String.valueOf(result.getName())).append(": ").append(result.getAddress()).toString(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        // Suggestions are only logged; nothing from them reaches the list or the map.
        if (res == null || res.getAllSuggestions() == null) {
            return;
        }

        if (res.getAllSuggestions() != null && res.getAllSuggestions().size() > 0) {
            List<SuggestionResult.SuggestionInfo> suggestInfos = res.getAllSuggestions();
            for (SuggestionResult.SuggestionInfo suggestionInfo : suggestInfos) {
                Trace.d("info.key:" + suggestionInfo.key + " info.city:" + suggestionInfo.city + " info.dis:" + suggestionInfo.district);
            }
        }
        Trace.d("SuggestionResult :" + res.toString());
    }

    @Override
    protected void onDestroy() {
        // Releases both search objects and the map view, then unbinds the root layout;
        // super.onDestroy runs last.
        if (mPoiSearch != null) {
            mPoiSearch.destroy();
        }
        if (mSuggestionSearch != null) {
            mSuggestionSearch.destroy();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        Utils.unbindLayout(findViewById(R.id.rootLayout));
        super.onDestroy();
    }
}
