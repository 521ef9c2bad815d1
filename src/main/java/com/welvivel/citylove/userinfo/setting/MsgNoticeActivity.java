/*
 * Settings screen with three toggle switches for new-message notifications. The receive switch
 * starts from the stored RECIVER_MSG_NOTICE_KEY, which defaults to off, and that value decides
 * whether the voice and vibrate rows are shown. Flipping the receive switch calls doModify, which
 * sends the choice to the server. Only after the server answers with stat 200 does it store the
 * new value and show or hide those rows. The voice and vibrate switches read their own keys, which
 * default to on, and write straight to SharedPreferenceTool on each flip without any server call.
 */
package com.welvivel.citylove.userinfo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.view.SwitcherButton;
import com.welvivel.citylove.view.SwitcherButton.SwitcherButtonState;

public class MsgNoticeActivity extends BaseFragmentActivity implements View.OnClickListener, TitleNavView.TitleListener{

	private SwitcherButton reciveSwitch;
	
	private RelativeLayout voiceLayout, vibrateLayout;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_my_info_setting_notice);
		View view = findViewById(R.id.topLayout);
		new TitleNavView(view, "新消息通知", this, false, false);
		TextView setInstrTv = (TextView) findViewById(R.id.setInstrTv);
		// The instruction text is built at runtime so that it includes the app name from string
		// resources.
		setInstrTv.setText("如果你要关闭或开启新消息通知，请在“设置“-”通知“功能中，找到应用程序”"
				+ Utils.trans(R.string.app_name) + "“进行更改");
		
		Button backButton =	(Button)findViewById(R.id.topLayout).findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		
		LinearLayout recive_layout = (LinearLayout)findViewById(R.id.revice_switcher);
		recive_layout.setOnClickListener(this);
		voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
		vibrateLayout = (RelativeLayout) findViewById(R.id.virate_layout);
		// With the default of false, a first launch shows the receive switch in the LEFT position
		// and hides the voice and vibrate rows.
		boolean receiveNotice = SharedPreferenceTool.getInstance().getBoolean("RECIVER_MSG_NOTICE_KEY", false);
		Trace.d("新消息通知 rss:" + receiveNotice);
		// All three switches use the same mapping: RIGHT means enabled and LEFT means disabled.
		SwitcherButtonState receiveState = receiveNotice?SwitcherButtonState.RIGHT:SwitcherButtonState.LEFT;
		reciveSwitch = new SwitcherButton(this, receiveState, "", "");
		if(receiveNotice){
			voiceLayout.setVisibility(View.VISIBLE);
			vibrateLayout.setVisibility(View.VISIBLE);
		}else{
			voiceLayout.setVisibility(View.GONE);
			vibrateLayout.setVisibility(View.GONE);
		}
		reciveSwitch.setOnSwitcherButtonClickListener(new SwitcherButton.onSwitcherButtonClickListener() {
			
			@Override
			public void onClick(SwitcherButtonState state) {
				Trace.d(" setting switcherbuttonState state:" + state + " " + SwitcherButtonState.LEFT + " right:" + SwitcherButtonState.RIGHT);
				// LEFT sends type 0 and RIGHT sends type 1; the stored preference is not touched
				// here but only after a successful server reply in doModify.
				switch (state) {
				case LEFT:
					doModify("type", 0);
					break;
				case RIGHT:
					doModify("type", 1);
					break;
				}
				
			}
		});
		recive_layout.addView(reciveSwitch);
		
		LinearLayout voice_switcher = (LinearLayout)findViewById(R.id.voice_switcher);
		voice_switcher.setOnClickListener(this);
		// Voice and vibrate default to true, so both are on until the user turns them off.
		boolean voiceNotice = SharedPreferenceTool.getInstance().getBoolean("VOICE_NOTIFY_KEY", true);
		SwitcherButtonState voiceState = voiceNotice?SwitcherButtonState.RIGHT:SwitcherButtonState.LEFT;
		SwitcherButton voiceSwitch = new SwitcherButton(this, voiceState, "", "");
		voiceSwitch.setOnSwitcherButtonClickListener(new SwitcherButton.onSwitcherButtonClickListener() {
			
			@Override
			public void onClick(SwitcherButtonState state) {
				switch (state) {
				case LEFT:
					// The voice setting is saved immediately on each flip, with no request and no
					// way to fail.
					SharedPreferenceTool.getInstance().saveBoolean("VOICE_NOTIFY_KEY", false);
					break;
				case RIGHT:
					SharedPreferenceTool.getInstance().saveBoolean("VOICE_NOTIFY_KEY", true);
					break;
				}
			}
		});
		voice_switcher.addView(voiceSwitch);
		
		LinearLayout vibrate_switcher = (LinearLayout)findViewById(R.id.vibrate_switcher);
		boolean vibrateNotice = SharedPreferenceTool.getInstance().getBoolean("VIBRATE_NOTIFY_KEY", true);
		SwitcherButtonState vibrateState = vibrateNotice?SwitcherButtonState.RIGHT:SwitcherButtonState.LEFT;
		SwitcherButton vibrateSwitch = new SwitcherButton(this, vibrateState, "", "");
		vibrateSwitch.setOnSwitcherButtonClickListener(new SwitcherButton.onSwitcherButtonClickListener() {
			
			@Override
			public void onClick(SwitcherButtonState state) {
				switch (state) {
				case LEFT:
					// Saved the same way as voice, under its own key.
					SharedPreferenceTool.getInstance().saveBoolean("VIBRATE_NOTIFY_KEY", false);
					break;
				case RIGHT:
					SharedPreferenceTool.getInstance().saveBoolean("VIBRATE_NOTIFY_KEY", true);
					break;
				}
			}
		});
		vibrate_switcher.addView(vibrateSwitch);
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
	 * value is final so the anonymous callback can read it after the request returns; it is
	 * appended as the type query parameter.
	 */
	private void doModify(String name, final int value){
		showProgressDialog("正在处理，请稍候...");
		// type: 0 = do not receive, 1 = receive
		RequestInformation request = new RequestInformation("http://api.datingapp.example/profile/pushset?type=" + value, "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onCallback(BaseEntity callback) {
				// The progress dialog is dismissed first in both the success and failure paths, so
				// it never stays on screen after a reply.
				cancelProgressDialog();
				// A null response leaves the stored value and row visibility unchanged.
				if(callback != null){
					if(callback.getStat() == 200){
						// For value 0 the key is saved as false and the voice and vibrate rows are
						// hidden; for any other value it is saved as true and the rows are shown.
						if(value == 0){
							SharedPreferenceTool.getInstance().saveBoolean("RECIVER_MSG_NOTICE_KEY", false);
							reciveSwitch = new SwitcherButton(MsgNoticeActivity.this, SwitcherButtonState.LEFT, "", "");
							voiceLayout.setVisibility(View.GONE);
							vibrateLayout.setVisibility(View.GONE);
						}else{
							SharedPreferenceTool.getInstance().saveBoolean("RECIVER_MSG_NOTICE_KEY", true);
							reciveSwitch = new SwitcherButton(MsgNoticeActivity.this, SwitcherButtonState.RIGHT, "", "");
							voiceLayout.setVisibility(View.VISIBLE);
							vibrateLayout.setVisibility(View.VISIBLE);
						}
						
					}else{
						// On a non-200 stat the server's message is shown and nothing is stored,
						// so the preference keeps its previous value.
						Utils.showMessage(callback.getMsg());
					}
				}
			}
			
			@Override
			public void onFailure(AppException exception) {
				cancelProgressDialog();
				// On network failure only a generic message is shown; the preference and the rows
				// are left as they were.
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	

}
