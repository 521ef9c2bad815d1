/*
 * Full-screen picker that shows one of two fixed three-item lists on a cyclic wheel and returns
 * the picked text to the caller. The caller passes a title, the current value and a type code
 * through the intent. onCreate picks the list by type, fills the wheel and scrolls it to the
 * current value. The finish button puts the wheel's current text into the result intent under
 * INTENT_CHOOSE_ITEM_KEY, while tapping the background closes the screen with no result.
 */
package com.welvivel.citylove.ondate.publish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.ActivityStackManager;
import com.welvivel.citylove.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class OnDatingChooseActivity extends Activity implements View.OnClickListener {
	public static final String INTENT_CHOOSE_ITEM_KEY = "INTENT_CHOOSE_ITEM_KEY";
	public static final String INTENT_CHOOSE_TITLE_KEY = "INTENT_CHOOSE_TITLE_KEY";
	public static final String INTENT_TYPE_KEY = "INTENT_TYPE_KEY";
	/**
	 * Type codes read from INTENT_TYPE_KEY; onCreate handles only CHOOSE_OBJ and CHOOSE_TYPE, so
	 * for CHOOSE_TIEM or any other value no adapter is built.
	 */
	public static final int CHOOSE_TYPE = 2;
	public static final int CHOOSE_TIEM = 0;
	public static final int CHOOSE_OBJ = 1;
	private String chooseItemStr;
	private String titlestr;
	private WheelView chooseWheelView;
	private ArrayWheelAdapter<String> adapter;
	private TextView titleTv, finishBtnTv;
	private int type = 1;
	private String[] objItems = { "限男生", "限女生", "不限" };
	private String[] typeItems = { "我买单", "求请客" ,"AA" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStackManager.getInstance().pushActivity(this);
		titlestr = getIntent().getStringExtra(INTENT_CHOOSE_TITLE_KEY);
		chooseItemStr = getIntent().getStringExtra(INTENT_CHOOSE_ITEM_KEY);
		// A missing type extra falls back to CHOOSE_OBJ, which selects the objItems list.
		type = getIntent().getIntExtra(INTENT_TYPE_KEY, CHOOSE_OBJ);
		setContentView(R.layout.ondating_choose_layout);
		findViewById(R.id.rootLayout).setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.ondatingChooseTitleTv);
		finishBtnTv = (TextView) findViewById(R.id.ondatingFinishTv);
		finishBtnTv.setOnClickListener(this);
		chooseWheelView = (WheelView) findViewById(R.id.ondatingChooseWheel);
		chooseWheelView.setBackgroundColor(Color.WHITE);
		chooseWheelView.setCyclic(true);
		titleTv.setText(titlestr);
		
		if (type==CHOOSE_OBJ) {
			adapter = new ArrayWheelAdapter<String>(this, objItems);
			chooseWheelView.setViewAdapter(adapter);
			// Falls back to the first entry when the old value is null or not in the list; e.g.
			// chooseItemStr "不限" matches index 2, so the wheel starts there.
			int item=0;
			if (chooseItemStr !=null) {
				for (int i = 0; i < objItems.length; i++) {
					if (objItems[i].equals(chooseItemStr)) {
						item=i;
						break;
					}
				}
			}
			chooseWheelView.setCurrentItem(item);
			
		}
		else if (type == CHOOSE_TYPE) {
			adapter = new ArrayWheelAdapter<String>(this, typeItems);
			chooseWheelView.setViewAdapter(adapter);
			int item=0;
			if (chooseItemStr !=null) {
				for (int i = 0; i < typeItems.length; i++) {
					if (typeItems[i].equals(chooseItemStr)) {
						item=i;
						break;
					}
				}
			}
			chooseWheelView.setCurrentItem(item);
		} 
	}
	
	

	@Override
	public void onClick(View v) {
		// The switch is the if's only body, so a click counted as a fast double click does nothing
		// at all.
		if(!BtnClickUtils.isFastDoubleClick()) 
			
		switch (v.getId()) {
		// Tapping the background closes the screen; the finish button first hands back the choice.
		case R.id.rootLayout:
			finish();
			break;
		case R.id.ondatingFinishTv:
			// adapter is null when the type matched neither list; the screen then closes without
			// setting a result, so the caller gets RESULT_CANCELED.
			if (adapter != null)
				setResult(RESULT_OK, new Intent().putExtra(INTENT_CHOOSE_ITEM_KEY, adapter.getItemText(chooseWheelView.getCurrentItem()).toString()));
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}

}
