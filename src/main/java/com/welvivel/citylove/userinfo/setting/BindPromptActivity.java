/*
 * One prompt screen reused for four binding states, chosen by the int extra under INTENT_BIND_KEY
 * that AccountSafeActivity sends. Phone types pick the phone title and prompt text, and email
 * types pick the email ones. The auth button is shown only for the two unbound types, while the
 * change button is shown for all of them. Each button click starts the next screen and then
 * finishes this one, so the prompt does not stay in the back stack.
 */
package com.welvivel.citylove.userinfo.setting;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.setting.bindemail.BindEmailActivity;
import com.welvivel.citylove.userinfo.setting.bindemail.CheckPassWordActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.BindPhoneActivity;
import com.welvivel.citylove.userinfo.setting.bindphone.ChangePhoneConfirmAcivity;

/**
 *绑定页面提示
 */
public class BindPromptActivity extends BaseFragmentActivity implements TitleNavView.TitleListener, View.OnClickListener{

	/**
	 * Starts as NO_BIND_PHONE_TYPE, which is also the result when the intent carries no extra.
	 */
	private int type = NO_BIND_PHONE_TYPE;
	public static final String INTENT_BIND_KEY = "INTENT_BIND_KEY";
	/**
	 * The four values must stay distinct. Any value other than 0 or 1 is treated as email for the
	 * title, and any value other than 0, 1 or 2 falls into the ALREADY_BIND_EMAIL_TYPE button
	 * setup.
	 */
	public static final int NO_BIND_PHONE_TYPE = 0;
	public static final int ALREADY_BIND_PHONE_TYPE = 1;
	public static final int NO_BIND_EMIAL_TYPE = 2;
	public static final int ALREADY_BIND_EMAIL_TYPE = 3;

	@Override
	protected void setContentView() {
		type = getIntent().getIntExtra(INTENT_BIND_KEY, NO_BIND_PHONE_TYPE);
		setContentView(R.layout.bind_prompt_layout);
		TextView bindPromptTv = (TextView) findViewById(R.id.bindPromptTv);
		// Types 0 and 1 get the phone title and prompt; every other type gets the email ones.
		if(type == NO_BIND_PHONE_TYPE || type == ALREADY_BIND_PHONE_TYPE){
			TitleNavView topLayout = new TitleNavView(this.findViewById(R.id.topLayout),
					("绑定手机" + Utils.trans(R.string.app_name)), this, true, false);
			String bindPhoneStr = getResources().getString(R.string.change_bind_phone_prompt);
			bindPromptTv.setText(bindPhoneStr);
		}else{
			TitleNavView topLayout = new TitleNavView(this.findViewById(R.id.topLayout),
					("绑定邮箱" + Utils.trans(R.string.app_name)), this, true, false);
			String bindEmailStr = getResources().getString(R.string.change_bind_email_prompt);
			bindPromptTv.setText(bindEmailStr);
		}
		
		Button  authBtn = (Button) findViewById(R.id.AuthBindBtn);
		Button  changeBindBtn = (Button) findViewById(R.id.changeBindBtn);
		
		// For example, type 2 shows "绑定邮箱" on the auth button and "更改邮箱" on the change button,
		// while type 1 hides the auth button and shows only "更改手机号".
		if(type == NO_BIND_PHONE_TYPE){
			authBtn.setText("验证手机号");
			authBtn.setVisibility(View.VISIBLE);
			authBtn.setOnClickListener(this);
			
			changeBindBtn.setText("更改手机号");
			changeBindBtn.setVisibility(View.VISIBLE);
			changeBindBtn.setOnClickListener(this);
		}else if(type == ALREADY_BIND_PHONE_TYPE){
			authBtn.setVisibility(View.GONE);
			
			changeBindBtn.setText("更改手机号");
			changeBindBtn.setVisibility(View.VISIBLE);
			changeBindBtn.setOnClickListener(this);
		}else if(type == NO_BIND_EMIAL_TYPE){
			authBtn.setText("绑定邮箱");
			authBtn.setVisibility(View.VISIBLE);
			authBtn.setOnClickListener(this);
			
			changeBindBtn.setText("更改邮箱");
			changeBindBtn.setVisibility(View.VISIBLE);
			changeBindBtn.setOnClickListener(this);
		}else{
			authBtn.setVisibility(View.GONE);
			
			changeBindBtn.setText("更改邮箱");
			changeBindBtn.setVisibility(View.VISIBLE);
			changeBindBtn.setOnClickListener(this);
		}
	}


	@Override
	protected void initializeViews() {
		

	}

	@Override
	protected void initializeData() {
		

	}

	@Override
	public void onBack() {
		this.finish();
	}

	@Override
	public void onTopRightEvent() {
		
	}


	@Override
	public void onClick(View v) {
		if(!BtnClickUtils.isFastDoubleClick()) {
			Intent intent;
			switch (v.getId()) {
			case R.id.AuthBindBtn:
				// The auth button is visible only for types 0 and 2; for any other type nothing is
				// started and the screen just finishes.
				if(type == NO_BIND_PHONE_TYPE){
					intent = new Intent(this,BindPhoneActivity.class);
					startActivity(intent);
				}else if(type == NO_BIND_EMIAL_TYPE){
					intent = new Intent(this, BindEmailActivity.class);
					startActivity(intent);
				}
				finish();
				break;
			case R.id.changeBindBtn:
				// A phone type leads to ChangePhoneConfirmAcivity, while an email type first goes
				// to CheckPassWordActivity.
				if(type == ALREADY_BIND_PHONE_TYPE || type == NO_BIND_PHONE_TYPE){
					intent = new Intent(this, ChangePhoneConfirmAcivity.class);
				}else{
					intent = new Intent (this, CheckPassWordActivity.class);
				}
				startActivity(intent);
				finish();
				break;
			}

		}
	}
}
