/*
 * Shows three privacy switches (match mood, visible in search, hidden trace), each started from a
 * cached boolean preference, and sends every toggle to the server as a POST of one key with 0 or
 * 1. doModify runs the request under a progress dialog. On success it stores the new value under
 * the switch's preference key and rebuilds the switch in that state. On a non-200 status or a
 * network failure it rebuilds the switch in the opposite state, undoing the user's flip.
 * showSwitch swaps a fresh SwitcherButton into the same slot of its parent and reassigns the
 * matching field, so the three fields must point at the views currently attached.
 */
package com.welvivel.citylove.userinfo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.TitleNavView.TitleListener;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.view.SwitcherButton;
import com.welvivel.citylove.view.SwitcherButton.SwitcherButtonState;
import com.welvivel.citylove.view.SwitcherButton.onSwitcherButtonClickListener;

/**
 * 隐私
 * 
 *
 */
public class PrivacyActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleListener {
	
	private SwitcherButton couplefaceSwitch;  
	private SwitcherButton searchSwitch; 
	private SwitcherButton noTraceSwitch;  
	/**
	 * These request parameter names are also compared in doModify and showSwitch to pick the
	 * preference key and the field, so each name must stay distinct.
	 */
	private static final String MATCH_KEY = "allow_match";//配对心情
	//搜索时可被看到设置
	private static final String SEARCH_KEY = "allow_search";
	//开始隐迹
	private static final String TRACE_KEY = "is_trace";
	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_my_info_setting_privacy);
		
		View topLayout = findViewById(R.id.topLayout);
		new TitleNavView(topLayout, "隐私", this,
				false, false);
		Button backBtn = (Button) findViewById(R.id.topLayout).findViewById(
				R.id.back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		
		//配对心情设置
		LinearLayout coupleface_switcher = (LinearLayout)findViewById(R.id.coupleface_switcher);
		coupleface_switcher.setOnClickListener(this);
		// With no stored value this switch starts RIGHT, because the default is true; in every
		// listener RIGHT maps to 1 and LEFT to 0.
		boolean isAllow = SharedPreferenceTool.getInstance().getBoolean("IS_ALLOW_MATCH_FACE_KEY", true);
		SwitcherButtonState state = isAllow?SwitcherButtonState.RIGHT:SwitcherButtonState.LEFT;
		couplefaceSwitch = new SwitcherButton(this, state, "", "");
		couplefaceSwitch.setOnSwitcherButtonClickListener(new onSwitcherButtonClickListener() {
			
			@Override
			public void onClick(SwitcherButtonState currentState) {
				switch (currentState) {
				case LEFT:
					doModify(MATCH_KEY,0);
					break;
				case RIGHT:
					doModify(MATCH_KEY,1);
					break;
				default:
					break;
				}
				
			}
		});
		coupleface_switcher.addView(couplefaceSwitch);
		
		//搜索时设置
		LinearLayout search_switcher = (LinearLayout)findViewById(R.id.search_switcher); 
		search_switcher.setOnClickListener(this);
		boolean allow_search = SharedPreferenceTool.getInstance().getBoolean("IS_ALLOW_SEARCH_YOU_KEY", true);
		SwitcherButtonState search_state = allow_search?SwitcherButtonState.RIGHT:SwitcherButtonState.LEFT;
		searchSwitch = new SwitcherButton(this, search_state, "", "");
		searchSwitch.setOnSwitcherButtonClickListener(new onSwitcherButtonClickListener() {
			
			@Override
			public void onClick(SwitcherButtonState currentState) {
				switch (currentState) {
				case LEFT:
					doModify(SEARCH_KEY,0);
					break;
				case RIGHT:
					doModify(SEARCH_KEY,1);
					break;
				default:
					break;
				}
			}
		});
		search_switcher.addView(searchSwitch);
		
		///开始隐迹
		boolean is_hiding = SharedPreferenceTool.getInstance().getBoolean("IS_HIDEN_DRACE_KEY", false);
		LinearLayout norecord_switcher = (LinearLayout)findViewById(R.id.norecord_switcher);
		SwitcherButtonState traceState = is_hiding?SwitcherButtonState.RIGHT:SwitcherButtonState.LEFT;
		noTraceSwitch = new SwitcherButton(this, traceState, "", "");
		noTraceSwitch.setOnSwitcherButtonClickListener(new onSwitcherButtonClickListener() {
			
			@Override
			public void onClick(SwitcherButtonState currentState) {
				switch (currentState) {
				case LEFT:
					doModify(TRACE_KEY,0);
					break;
				case RIGHT:
					doModify(TRACE_KEY,1);
					break;
				default:
					break;
				}
			}
		});
		norecord_switcher.addView(noTraceSwitch);
	}

	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {

	}
	
	/**
	 * Takes the changed key and the requested value, 0 or 1. For example, sliding the search
	 * switch LEFT calls doModify("allow_search", 0). A 200 status saves IS_ALLOW_SEARCH_YOU_KEY as
	 * false and redraws the switch LEFT. Any other status shows the server message and redraws it
	 * with 1 - 0 = 1, which is RIGHT.
	 */
	private void doModify(final String name,final int value){
		showProgressDialog("正在处理，请稍候...");
		RequestInformation request = null;
		request = new RequestInformation("http://api.server.example/profile/privacy", "POST");
		request.addPostParams(name, value+"");
		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				// A null response only closes the dialog: nothing is saved and the switch keeps
				// the state the user chose.
				if(callback != null){
					if(callback.getStat() == 200){
						if(name.equals(MATCH_KEY)){
							SharedPreferenceTool.getInstance().saveBoolean("IS_ALLOW_MATCH_FACE_KEY", value == 1 ? true :false);
							showSwitch(name, value);
						}else if(name.equals(SEARCH_KEY)){
							SharedPreferenceTool.getInstance().saveBoolean("IS_ALLOW_SEARCH_YOU_KEY", value == 1 ? true :false);
							showSwitch(name, value);
						}else if(name.equals(TRACE_KEY)){
							SharedPreferenceTool.getInstance().saveBoolean("IS_HIDEN_DRACE_KEY", value == 1 ? true :false);
							showSwitch(name, value);
						}
					}else{
						Utils.showMessage(callback.getMsg());
						// Value is 0 or 1 here, so 1 - value is the state the switch had before
						// the user flipped it.
						showSwitch(name, 1 - value);
					}
				}
			}
			@Override
			public void onFailure(AppException exception) {
				cancelProgressDialog();
				Utils.showMessage("获取网络数据失败");
				showSwitch(name, 1 - value);
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/**
	 * The old view is taken from the field matched by name; any name other than the match and
	 * search keys falls to noTraceSwitch.
	 */
	private void showSwitch(final String name, int value) {
		SwitcherButton old = name.equals(MATCH_KEY) ? couplefaceSwitch : name.equals(SEARCH_KEY) ? searchSwitch : noTraceSwitch;
		SwitcherButton button = new SwitcherButton(this, value==1?SwitcherButtonState.RIGHT:SwitcherButtonState.LEFT, "", "");
		// The listener captures name, so later toggles of the rebuilt switch post the same key
		// again.
		button.setOnSwitcherButtonClickListener(new onSwitcherButtonClickListener() {
			@Override
			public void onClick(SwitcherButtonState currentState) {
				if (currentState == SwitcherButtonState.LEFT) {
					doModify(name, 0);
				} else if (currentState == SwitcherButtonState.RIGHT) {
					doModify(name, 1);
				}
			}
		});
		// Inserting at the old index keeps the switch in its place among the parent's other
		// children.
		LinearLayout parent = (LinearLayout) old.getParent();
		int index = parent.indexOfChild(old);
		parent.removeView(old);
		parent.addView(button, index);
		// The removed view has no parent any more, so if the field still held it, a later
		// showSwitch would get null from getParent().
		if (old == couplefaceSwitch) {
			couplefaceSwitch = button;
		} else if (old == searchSwitch) {
			searchSwitch = button;
		} else {
			noTraceSwitch = button;
		}
	}

}
