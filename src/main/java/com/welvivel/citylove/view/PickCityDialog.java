/*
 * Lets the user choose a province and, optionally, a city on two linked wheels, using area records
 * parsed from a JSON asset. Records typed "s" become provinces. Records typed "c" become the
 * cities of the province whose areaid matches their parentId. In search mode an entry holding only
 * the name "不限" heads each list, and index 0 then means no limit. When the province wheel settles,
 * the city list is refilled and given to the city wheel, and provin_string keeps the chosen
 * province's name for the two getters.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import java.io.InputStream;
import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickCityDialog extends BaseDialog {
	private WheelView provinceWheel;
	private WheelView cityWheel;
	private boolean cityWheelShow = true;
	/**
	 * True while the province wheel is being dragged. Changes reported during that time are
	 * ignored, and the city list is rebuilt once when the scroll finishes.
	 */
	private boolean scrolling;
	private Context context;
	/**
	 * areaBeanslist holds every parsed record; province and city are the lists the two wheels
	 * show. city is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<AreaBean> areaBeanslist = new ArrayList<AreaBean>();
	private ArrayList<AreaBean> province = new ArrayList<AreaBean>();
	private ArrayList<AreaBean> city = new ArrayList<AreaBean>();
	private boolean isSearch;
	private TextAdapter provinceAdapter;
	/**
	 * Name of the province last read by the constructor or a listener. In search mode it stays
	 * "不限" until another province is picked.
	 */
	private String provin_string = "不限";

	public PickCityDialog(Context context, boolean showcity,boolean issearch) {
		super(context);
		cityWheelShow = showcity;
		isSearch=issearch;
		this.context = context;
		// The same placeholder object goes first in all three lists, so index 0 is the no-limit
		// choice everywhere. It has no type, so the loops that compare types start at index 1 in
		// search mode.
		if (isSearch) {
			AreaBean mAreaBean = new AreaBean();
			mAreaBean.setName("不限");
			province.add(mAreaBean);
			city.add(mAreaBean);
			areaBeanslist.add(mAreaBean);
		}
		// initData runs before the wheels are built, so the province adapter is created over a
		// filled list.
		initData(isSearch);
		setDialogContentView(R.layout.include_dialog_pickcity);
		provinceWheel = (WheelView) findViewById(R.id.provin);
		provinceAdapter = new TextAdapter(context,province);
		provinceWheel.setViewAdapter(provinceAdapter);
		provinceWheel.setVisibleItems(5);
		provinceWheel.setCurrentItem(0);
		cityWheel = (WheelView) findViewById(R.id.city);
		cityWheel.setVisibleItems(5);
		if (showcity) {
			cityWheel.setVisibility(View.VISIBLE);
		}else{
			cityWheel.setVisibility(View.GONE);
		}
		// In normal mode the city wheel starts with the cities of province 0, and the loop also
		// sets provin_string from that province. In search mode the city wheel starts with only
		// the placeholder.
		if(!issearch){
			for (int i = 0; i < areaBeanslist.size(); i++) {
				int position=provinceWheel.getCurrentItem();
				String id = province.get(position).getAreaid();
				provin_string = province.get(position).getName();
				if (areaBeanslist.get(i).getType().equals("c") && areaBeanslist.get(i).getParentId().equals(id)) {
					city.add(areaBeanslist.get(i));
				}
			}
		}
		TextAdapter cityadapter = new TextAdapter(context, city);
		cityWheel.setViewAdapter(cityadapter);
		cityWheel.setCurrentItem(0);
		provinceWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// In search mode a fresh placeholder heads the city list on every rebuild, so city
				// index 0 keeps meaning no city limit. Example: picking province index 3 gives the
				// placeholder followed by every "c" record whose parentId equals that province's
				// areaid.
				if (!scrolling) {
					city.clear();
					if(isSearch){
						Trace.d("addChangingListener item value:"+wheel.getCurrentItem());
						if (wheel.getCurrentItem() == 0) {
							provin_string = "不限";
							AreaBean mAreaBean = new AreaBean();
							mAreaBean.setName("不限");
							city.add(mAreaBean);
						}else {
							AreaBean mAreaBean = new AreaBean();
							mAreaBean.setName("不限");
							city.add(mAreaBean);
							Trace.d( "addChangingListener newValue:" + newValue);
							for (int i = 1; i < areaBeanslist.size(); i++) {
								int position = newValue;
								String id = province.get(position).getAreaid();
								provin_string = province.get(position).getName();
								if (areaBeanslist.get(i).getType().equals("c") && areaBeanslist.get(i).getParentId().equals(id)) {
									city.add(areaBeanslist.get(i));
								}
							}
						}
					}else{
						for (int i = 0; i < areaBeanslist.size(); i++) {
							int position = newValue;
							String id = province.get(position).getAreaid();
							provin_string = province.get(position).getName();
							if (areaBeanslist.get(i).getType().equals("c") && areaBeanslist.get(i).getParentId().equals(id)) {
								city.add(areaBeanslist.get(i));
							}
						}
					}
					updateCities(cityWheel, city);
				}
			}
		});
		provinceWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The wheel's current item stands in for the new index, because the scroll
				// callback receives none. Otherwise the rebuild matches the change listener above.
				scrolling = false;
				city.clear();
				if(isSearch){
					Trace.d("scrolling item value:"+wheel.getCurrentItem());
					if (wheel.getCurrentItem() == 0) {
						provin_string = "不限";
						AreaBean mAreaBean = new AreaBean();
						mAreaBean.setName("不限");
						city.add(mAreaBean);
					}else {
						AreaBean mAreaBean = new AreaBean();
						mAreaBean.setName("不限");
						city.add(mAreaBean);
						for (int i = 1; i < areaBeanslist.size(); i++) {
							int position = provinceWheel.getCurrentItem();
							String id = province.get(position).getAreaid();
							provin_string = province.get(position).getName();
							if (areaBeanslist.get(i).getType().equals("c") && areaBeanslist.get(i).getParentId().equals(id)) {
								city.add(areaBeanslist.get(i));
							}
						}
					}
				}else{
					for (int i = 0; i < areaBeanslist.size(); i++) {
						int position =provinceWheel.getCurrentItem();
						String id = province.get(position).getAreaid();
						provin_string = province.get(position).getName();
						if (areaBeanslist.get(i).getType().equals("c") && areaBeanslist.get(i).getParentId().equals(id)) {
							city.add(areaBeanslist.get(i));
						}
					}
				}
				updateCities(cityWheel, city);
			}
		 });
	}

	/**
	 * Selecting item 0 is skipped for an empty list, for example a province with no city records
	 * in normal mode.
	 */
	private void updateCities(WheelView city, ArrayList<AreaBean> mAreaBeans) {
		TextAdapter adapter = new TextAdapter(context, mAreaBeans);
		city.setViewAdapter(adapter);
		if (mAreaBeans.size()>0) {
			city.setCurrentItem(0);
		}
	}
	/**
	 * Parses the areaBeans array from the asset and appends every record to areaBeanslist, then
	 * copies the "s" records into province. Starting at index 1 in search mode skips the
	 * placeholder the constructor added. A JSON error is only logged, and whatever was appended
	 * before it is kept.
	 */
	public void initData(boolean issearch) {
		String whole_data = null;
		try {
			whole_data = getFromAssets("leibie.json");
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
		if (whole_data == null) {
			initData(issearch);
		} else {
			try {
				JSONObject objs = new JSONObject(whole_data);
				String chatlist = objs.getString("areaBeans");
				JSONArray listarray = new JSONArray(chatlist);
				for (int i = 0; i < listarray.length(); i++) {
					AreaBean mAreaBean = new AreaBean();
					JSONObject ob = (JSONObject) listarray.get(i);
					mAreaBean.setAreaid(ob.optString("areaid"));
					mAreaBean.setName(ob.optString("name"));
					mAreaBean.setPinyin(ob.optString("pinyin"));
					mAreaBean.setShortpinyin(ob.optString("shortpinyin"));
					mAreaBean.setType(ob.optString("type"));
					mAreaBean.setParentId(ob.optString("parentId"));
					areaBeanslist.add(mAreaBean);
				}
				int firstrecord;
				if (issearch) {
					firstrecord = 1;
				} else {
					firstrecord = 0;
				}
				for (int i = firstrecord; i < areaBeanslist.size(); i++) {
					if (areaBeanslist.get(i).getType().equals("s")) {
						province.add(areaBeanslist.get(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static final String ENCODING = "UTF-8";

	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Any
	 * exception is logged and yields an empty string rather than null.
	 */
	public String getFromAssets(String fileName) {
		String result = "";
		try {
			InputStream in = context.getResources().getAssets().open(fileName);

			// 获取文件的字节数

			int lenght = in.available();

			// 创建byte数组

			byte[] buffer = new byte[lenght];

			// 将文件中的数据读到byte数组中

			in.read(buffer);

			result = EncodingUtils.getString(buffer, ENCODING);

			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Wheel adapter over a list of area records that puts each record's name in the R.id.name view
	 * of the row layout. Its count comes from the list on each call, so later changes to that list
	 * show up.
	 */
	private class TextAdapter extends AbstractWheelTextAdapter {
		private ArrayList<AreaBean> areaBeans;

		protected TextAdapter(Context context, ArrayList<AreaBean> areaBeans) {
			super(context, R.layout.provice_city_layout, NO_RESOURCE);
			this.areaBeans = areaBeans;
			setItemTextResource(R.id.name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return areaBeans.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return areaBeans.get(index).getName();
		}
	}

	@Override
	public void setTitle(CharSequence text) {
		super.setTitle(text);
	}

	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setButton1(text, listener);
	}

	public void setButton(CharSequence positiveText, DialogInterface.OnClickListener listener, CharSequence negativeText,
			DialogInterface.OnClickListener listener1) {
		super.setButton1(positiveText, listener);
		super.setButton2(negativeText, listener1);
	}

	/**
	 * return the province and city: 0 province, 1 city
	 * */
	public String[] getProvinceAndCity() {
		// Search-mode examples: province index 0 returns the one-element array {"不限"}, city index
		// 0 returns {province, "不限"}, and any other city returns {province, city}. Normal mode
		// always returns {province, city}. The trace line reads the selected city first, so the
		// city list must not be empty.
		String provin_province = null;
		String city_String = null;
		Trace.d("provin_string:" + provin_string + " city:" + city.get(cityWheel.getCurrentItem()).getName());
		if (isSearch) {
			if (provinceWheel.getCurrentItem()==0) {
				String a[] = { "不限" };
				return a;
			} else {
				if (cityWheel.getCurrentItem() == 0) {
					String a[] = { provin_string, "不限" };
					return a;
				} else {
					city_String = city.get(cityWheel.getCurrentItem()).getName();
					Trace.d( "provin_string：" + provin_string + " city_String:" + city_String);
					provin_province = provin_string;
					return new String[] { provin_province, city_String };
				}
			}
		} else {
			city_String = city.get(cityWheel.getCurrentItem()).getName();
		}
		Trace.d("provin_string：" + provin_string + " city_String:" + city_String);
		provin_province = provin_string;
		return new String[] { provin_province, city_String };
	}

	/**
	 * return null when the province is not limited, otherwise "province-" or "province-city"
	 */
	public String getPlaceValue() {
		// Returns null whenever provin_string is "不限", which in search mode means province index
		// 0. Example: province "A" with city "B" gives "A-B", and in search mode with city index 0
		// the result is "A-".
		String provin_province = null;
		String city_String = null;
		Trace.d("provin_string:" + provin_string + " city:" + city.get(cityWheel.getCurrentItem()).getName());
		if (provin_string.equals("不限")) {
			return null;
		} else {
			if (isSearch && cityWheel.getCurrentItem() == 0) {
				provin_province = provin_string;
				return provin_province + "-";
			} else {
				city_String = city.get(cityWheel.getCurrentItem()).getName();
				provin_province = provin_string;
				return provin_province + "-" + city_String;
			}
		}
	}
}
