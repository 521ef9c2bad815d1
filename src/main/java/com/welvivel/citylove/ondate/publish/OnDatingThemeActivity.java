/*
 * Screen for picking a date theme: a horizontal list of theme types, a grid of that type's detail
 * entries and an edit box holding the chosen name. Theme data comes from the network only when the
 * built-in version is newer than the one saved in SharedPreferences; otherwise it comes from a
 * JSON copy cached there. Either way, setData selects the first type and its first detail. Choices
 * are stored in the public static CHOOSE_THEME_* fields, which outlive the activity and are
 * visible to other classes.
 */
package com.welvivel.citylove.ondate.publish;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.ondate.entity.DatingThemeAllEntity;
import com.welvivel.citylove.ondate.entity.DatingThemeDetailEntity;
import com.welvivel.citylove.ondate.entity.DatingThemeTypeEntity;
import com.welvivel.citylove.ondate.theme.adapter.OnDatingThemeDetailAdapter;
import com.welvivel.citylove.ondate.theme.adapter.OnDatingThemeTypeAdapter;
import com.welvivel.citylove.userinfo.view.HorizontalScrollListView;
import com.welvivel.citylove.userinfo.view.MyGridView;

import java.util.ArrayList;

/**
 * 
 * 类描述: 约会主题选择
 * 
 */
public class OnDatingThemeActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener, AdapterView.OnItemClickListener {
	public static String CHOOSE_THEME_DETAIL;// 选中的publish的theme_detial
	public static String CHOOSE_THEME_SEARCH;// 选中的detial的搜索字段
	public static int CHOOSE_THEME_TYPE;// 选中的theme_type
	private MyGridView themeGrdView;
	private HorizontalScrollListView themeTypeLsv;
	private EditText dateThemeEt;
	private ImageView themeClearImg;
	private OnDatingThemeDetailAdapter detailAdapter;
	private OnDatingThemeTypeAdapter typeAdapter;
	private ArrayList<DatingThemeTypeEntity> entities;
	private ArrayList<DatingThemeDetailEntity> detailEntities;

	/**
	 * Compared with the saved THEME_VERSION; raising it forces one new download on the next visit,
	 * after which the saved value catches up.
	 */
	public static int curr_theme_version = 1;// 程序写死的

	@Override
	protected void setContentView() {
		setContentView(R.layout.datingtheme_layout);
	}

	@Override
	protected void initializeViews() {
		TitleNavView navView = new TitleNavView(findViewById(R.id.topLayout),
				"约会主题", this, true, true);
		navView.setRightBtnText("完成");
		dateThemeEt = (EditText) findViewById(R.id.dateThemeEt);
		themeClearImg = (ImageView) findViewById(R.id.themeClearImg);
		themeTypeLsv = (HorizontalScrollListView) findViewById(R.id.themeTypeLsv);
		themeGrdView = (MyGridView) findViewById(R.id.themeGrdView);
		detailAdapter = new OnDatingThemeDetailAdapter(this);
		typeAdapter = new OnDatingThemeTypeAdapter(this);
		themeTypeLsv.setAdapter(typeAdapter);
		themeGrdView.setAdapter(detailAdapter);
		themeClearImg.setOnClickListener(this);
		themeTypeLsv.setOnItemClickListener(this);
		themeGrdView.setOnItemClickListener(this);

		dateThemeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().length() > 0) {
					themeClearImg.setVisibility(View.VISIBLE);
				} else
					themeClearImg.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void initializeData() {
		loadThemeData();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		// Requires a search value and non-blank text; the saved detail is the box's text as edited
		// and untrimmed, not the entry's name. Because CHOOSE_THEME_SEARCH is static, a value left
		// from an earlier visit also passes this check.
		if (CHOOSE_THEME_SEARCH != null && dateThemeEt.getText().toString().trim().length() > 0) {
			CHOOSE_THEME_DETAIL = dateThemeEt.getText().toString();
			Trace.d("theme_detail:"+CHOOSE_THEME_DETAIL);
			finish();
		} else {
			Utils.showCenterMessage("请选择约会主题！");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// Clicks are ignored until theme data has loaded; arg0 tells whether the click came from
		// the type list or the detail grid.
		if (entities != null && entities.size() > 0) {
			if (arg0 == themeTypeLsv) {
				// Re-tapping the selected type does nothing. A new type replaces the grid's data,
				// resets its selection to 0 and fills the box from that type's first detail, so
				// each type must have at least one detail.
				if (arg2 != typeAdapter.getThemTypeSelector()) {
					CHOOSE_THEME_TYPE = entities.get(arg2).getId();
					typeAdapter.setThemTypeSelector(arg2);
					typeAdapter.notifyDataSetChanged();
					// 更换数据源
					detailEntities = entities.get(arg2).getData();
					detailAdapter.setFocusDetailSelector(0);
					detailAdapter.setList(detailEntities);
					detailAdapter.notifyDataSetChanged();
					CHOOSE_THEME_SEARCH = detailEntities.get(0).getSearch();
					dateThemeEt.setText(detailEntities.get(0).getName());
					dateThemeEt.setSelection(dateThemeEt.length());
					dateThemeEt.requestFocus();
				}
			} else {
				// Grid click: updates the highlight, then copies that detail's search field and
				// name into the static field and the edit box.
				if (detailAdapter.getFocusDetailSelector() != arg2) {
					detailAdapter.setFocusDetailSelector(arg2);
					detailAdapter.notifyDataSetChanged();
					if (detailEntities != null) {
						// 更改编辑框
						CHOOSE_THEME_SEARCH = detailEntities.get(arg2).getSearch();
						dateThemeEt.setText(detailEntities.get(arg2).getName());
						dateThemeEt.setSelection(dateThemeEt.length());
						dateThemeEt.requestFocus();
					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (!BtnClickUtils.isFastDoubleClick())
			switch (v.getId()) {
			case R.id.themeClearImg:
				dateThemeEt.setText("");
				themeClearImg.setVisibility(View.GONE);
				break;
			}
	}

	private void loadThemeData() {

		// A missing saved version reads as 0, so with curr_theme_version 1 a first visit downloads
		// (1 > 0) and later visits read the cache (1 > 1 is false).
		int oldVersion = SharedPreferenceTool.getInstance().getInt(
				"THEME_VERSION", 0);
		Trace.d("curr version:"+curr_theme_version+" old version:"+oldVersion);
		if (curr_theme_version > oldVersion) {// 需要下载新数据
			RequestInformation request = new RequestInformation(
					"http://api.datingapp.example/dates/theme",
					"GET");
			JsonCallback<DatingThemeAllEntity> callback = new JsonCallback<DatingThemeAllEntity>() {

				@Override
				public void onCallback(DatingThemeAllEntity callback) {
					if (callback == null) {
						loadCacheData(Utils.trans(R.string.get_info_fail));
					} else {
						// Only a 200 status with a non-empty list counts as success; anything else
						// falls back to the cache, and the server's message is shown only if no
						// cache exists.
						if (callback.getStat() == 200
								&& callback.getList() != null && callback.getList().size() > 0) {
							Trace.d("更新主题");
							entities = callback.getList();
							//缓存主题
							SharedPreferenceTool.getInstance().saveString("CACHE_THEME_STR",
									JsonParser.serializeToJson(callback));
							SharedPreferenceTool.getInstance().saveInt("THEME_VERSION",
									curr_theme_version);
							setData();
						} else {
							loadCacheData(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException e) {
					loadCacheData(Utils.trans(R.string.get_info_fail));
				}

			}.setReturnType(DatingThemeAllEntity.class);
			request.setCallback(callback);
			request.execute();
		} else {
			loadCacheData("");
		}

	}

	/**
	 * 设置数据
	 */
	private void setData() {
		// Assumes entities and its first type's data are both non-empty; callers check only
		// entities. Selects type 0 and detail 0 and puts that detail's name in the box with the
		// cursor at its end.
		CHOOSE_THEME_TYPE=entities.get(0).getId();
		detailEntities = entities.get(0).getData();
		CHOOSE_THEME_SEARCH = detailEntities.get(0).getSearch();
		dateThemeEt.setText(detailEntities.get(0).getName());
		dateThemeEt.setSelection(dateThemeEt.length());
		dateThemeEt.requestFocus();
		Trace.d("choose search:"+CHOOSE_THEME_SEARCH);
		typeAdapter.setThemTypeSelector(0);
		typeAdapter.setList(entities);
		typeAdapter.notifyDataSetChanged();
		detailEntities = entities.get(0).getData();
		CHOOSE_THEME_SEARCH = detailEntities.get(0).getSearch();
		detailAdapter.setFocusDetailSelector(0);
		detailAdapter.setList(detailEntities);
		detailAdapter.notifyDataSetChanged();
	}

	/**
	 * The message is shown only when nothing is cached; a cache whose list is empty leaves the
	 * screen blank with no message.
	 */
	private void loadCacheData(String msg) {
		String cacheThemeDetailStr = SharedPreferenceTool.getInstance()
				.getString("CACHE_THEME_STR", "");
		if (cacheThemeDetailStr.trim().length() > 0) {
			DatingThemeAllEntity cacheEntity = JsonParser
					.deserializeByJson(cacheThemeDetailStr,
							DatingThemeAllEntity.class);
			if (cacheEntity.getList() != null && cacheEntity.getList().size() > 0) {
				entities = cacheEntity.getList();
				setData();
			}
		} else {
			Utils.showMessage(msg);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}
