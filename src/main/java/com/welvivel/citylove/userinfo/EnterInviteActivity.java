/*
 * Lets the user confirm an invite code. The screen slides in from the bottom and pre-fills the
 * field from INTENT_INVITE_CODE_KEY. The validate button sends the code together with the device
 * id. On network failure, an error status or success alike, it clears the stored "INVITE_CODE_KEY"
 * preference, shows a message and closes the screen.
 */
package com.welvivel.citylove.userinfo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.ActivityStackManager;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 输入邀请码页面
 */
public class EnterInviteActivity extends Activity implements View.OnClickListener,TitleNavView.TitleListener {
	public static final String INTENT_INVITE_CODE_KEY = "INTENT_INVITE_CODE_KEY";
	
	private EditText codeEt; //邀请码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String inviteCodeStr=getIntent().getStringExtra(INTENT_INVITE_CODE_KEY);
		// Called before super.onCreate so the bottom slide-in animation applies to this screen's
		// entry.
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_enter_layout);
		new TitleNavView(findViewById(R.id.topLayout),"邀请验证",this,true,false);
		codeEt = (EditText)findViewById(R.id.enterEt);
		codeEt.setText(new StringBuilder(String.valueOf(inviteCodeStr)).toString());
		codeEt.requestFocus();
		findViewById(R.id.invalidateBtn).setOnClickListener(this);
		// Registers this screen on ActivityStackManager's stack.
		ActivityStackManager.getInstance().pushActivity(this);
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	public void onClick(View v) {
		// Ignores a tap that comes too soon after the previous one, so a double tap does not send
		// two validation requests.
		if (BtnClickUtils.isFastDoubleClick()) return;
		switch (v.getId()){
		case R.id.invalidateBtn:
			loadData();
			break;
		}
	}
	
	/**
	 * 验证邀请码
	 */
	private void loadData(){
		// The code is URL-encoded so spaces or '&' in user input cannot break the query string;
		// the device id from MobileConfig goes in the udid parameter.
		RequestInformation request = new RequestInformation("http://phone.app.example/invite/validate?code="+Uri.encode(codeEt.getText().toString())+"&udid="+MobileConfig.getMobileConfig(EnterInviteActivity.this).getIemi(), "GET");
		Trace.d("invite url:http://phone.app.example/invite/validate?code="+codeEt.getText().toString()+"&udid="+MobileConfig.getMobileConfig(EnterInviteActivity.this).getIemi());
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onFailure(AppException error) {
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
				// The stored code is cleared even when the request fails, so the user must come
				// back through another path to retry.
				SharedPreferenceTool.getInstance().saveString("INVITE_CODE_KEY", null);
				EnterInviteActivity.this.finish();
			}
			
			@Override
			public void onCallback(BaseEntity t) {
				// A null body is treated as failure and shows the generic message, because there
				// is no msg to read from it.
				if(t != null && t.getStat() == 200){
					SharedPreferenceTool.getInstance().saveString("INVITE_CODE_KEY", null);
					EnterInviteActivity.this.finish();
					Utils.showMessage("你被邀请成功！");
				}else{
					SharedPreferenceTool.getInstance().saveString("INVITE_CODE_KEY", null);
					Utils.showMessage(t == null ? Utils.trans(R.string.get_info_fail) : t.getMsg());
					EnterInviteActivity.this.finish();
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
}
