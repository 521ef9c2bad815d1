/*
 * Lets the user change their password. setContentView builds the screen and routes the back button
 * and the change button to onClick, which drops rapid repeat taps. checkField validates the inputs
 * in a fixed order and stops at the first failure, showing a message and focusing a field. It
 * checks that the old password is present, that the new password and confirmation are present with
 * the confirmation at least 6 characters, and that the two match. Only then does doChange post
 * both passwords, each passed through Utils.encryption, and it closes the screen when the server
 * answers with stat 200.
 */
package com.welvivel.citylove.userinfo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;

public class ChangePassWordActivity extends BaseFragmentActivity implements View.OnClickListener, TitleNavView.TitleListener{

	private EditText oldpasswordEditText, newpasswordEditText, comfirmEditText;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_my_info_change_password);
		new TitleNavView(findViewById(R.id.topLayout), "修改密码", this, false, false);
		// The back button lives inside the shared top layout, so it is looked up there, made
		// visible and handled by the R.id.back case in onClick.
		Button backButton =	(Button)findViewById(R.id.topLayout).findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		RelativeLayout old_layout = (RelativeLayout) findViewById(R.id.old_layout);
		old_layout.setOnClickListener(this);
		oldpasswordEditText = (EditText)old_layout.findViewById(R.id.oldpassword);
		RelativeLayout new_layout = (RelativeLayout) findViewById(R.id.new_layout);
		new_layout.setOnClickListener(this);
		newpasswordEditText = (EditText)new_layout.findViewById(R.id.newpassword);
		RelativeLayout comfirm_layout = (RelativeLayout)findViewById(R.id.comfirm_layout);
		comfirm_layout.setOnClickListener(this);
		comfirmEditText = (EditText)comfirm_layout.findViewById(R.id.comfirm);
		Button change_button = (Button)findViewById(R.id.change_button);
		change_button.setOnClickListener(this);
	}

	@Override
	protected void initializeViews() {
		
	}

	@Override
	protected void initializeData() {
		
	}

	@Override
	public void onClick(View v) {
		// A second tap in quick succession is ignored, so a double tap on the change button does
		// not send two requests.
		if(!BtnClickUtils.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.change_button:
				checkField();
				break;
			}
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		
	}

	public void checkField(){
		// No trimming is done, so a value of only spaces counts as filled in.
		if(oldpasswordEditText.getText() != null && !oldpasswordEditText.getText().toString().equals("")){
			// The 6-character minimum is applied to the confirmation only; the new password is
			// held to it through the equality test below, e.g. new "abc" with confirm "abcdef"
			// passes here but then fails with the mismatch message.
			if(newpasswordEditText.getText() != null && !newpasswordEditText.getText().toString().equals("")
					&& comfirmEditText.getText() != null && !comfirmEditText.getText().toString().equals("") && comfirmEditText.getText().length() >= 6){
				if(newpasswordEditText.getText().toString().equals(comfirmEditText.getText().toString())){
					doChange(oldpasswordEditText.getText().toString(), newpasswordEditText.getText().toString());
				}else{
					Utils.showMessage("两次密码输入不相同");
					newpasswordEditText.requestFocus();
				}
				
			}else{
				Utils.showMessage("请输入6位以上密码与确认密码");
				newpasswordEditText.requestFocus();
			}
		}else{
			Utils.showMessage("请输入原来的密码");
			oldpasswordEditText.requestFocus();
		}
	}
	
	public void doChange(String oldPw, String newPw){
		RequestInformation request = new RequestInformation("https://api.datingapp.example/profile/pwdmodify", "POST");
		request.addPostParams("oldpwd", Utils.encryption(oldPw));
		request.addPostParams("newpwd", Utils.encryption(newPw));
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onCallback(BaseEntity callback) {
				// A null response is dropped silently; stat 200 shows success and finishes, and
				// any other stat shows the server's own message while the screen stays open.
				if(callback != null){
					if(callback.getStat() == 200){
						Utils.showMessage("修改成功");
						finish();
					}else{
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException exception) {
				// On network failure a generic message is shown and the fields keep their contents
				// for a retry.
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

}
