/*
 * Confirms the account password for the number chosen in BindPhoneActivity before any code is
 * sent. The number arrives as the "phone_num" extra. The check button validates the password
 * length, and doLogin posts the number and the encrypted password to the login endpoint, parsing
 * the reply into UserInfo. A stat of 200 forwards the same number to BindPhoneNextActivity and
 * closes this screen; any other stat shows the server's message and keeps the user here.
 */
package com.welvivel.citylove.userinfo.setting.bindphone;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.entity.UserInfo;
import com.welvivel.citylove.home.TitleNavView;

public class CheckPassWordActivity extends BaseFragmentActivity implements View.OnClickListener, TitleNavView.TitleListener {

    /**
     * Read from the launching intent in setContentView; it is null if the activity was started
     * without the "phone_num" extra.
     */
    private String phone;
    private EditText password;

    @Override
    protected void setContentView() {
        setContentView(R.layout.city_love_my_info_setting_check_passwordl);
        new TitleNavView(findViewById(R.id.topLayout), "密码确认", this, false, false);
        Button btn = (Button) findViewById(R.id.topLayout).findViewById(R.id.back);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);
        phone = getIntent().getStringExtra("phone_num");
        Button check_button = (Button) findViewById(R.id.check_button);
        check_button.setOnClickListener(this);
        password = (EditText) findViewById(R.id.password);
    }

    @Override
    protected void initializeViews() {

    }

    @Override
    protected void initializeData() {

    }

    @Override
    public void onClick(View v) {
        if (BtnClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.check_button:
                if (checkField()) {
                    // The password field text is sent untrimmed; the account comes from the
                    // intent, not from any field on this screen.
                    doLogin(phone, password.getText().toString());
                }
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

    private void doLogin(final String account, final String password) {
        showProgressDialog("密码确认中，请稍候...");
        String url = "http://phone.app.example/index/login";
        RequestInformation request = new RequestInformation(url, "POST");
        request.addPostParams("account", account);
        request.addPostParams("pwd", Utils.encryption(password));
        request.setCallback(new JsonCallback<UserInfo>() {

            @Override
            public void onFailure(AppException exception) {
                cancelProgressDialog();
                Utils.showMessage("获取网络数据失败");
            }

            @Override
            public void onCallback(UserInfo user) {
                cancelProgressDialog();
                // A null result gets its own message, distinct from the network-failure text shown
                // in onFailure.
                if (user == null) {
                    Utils.showMessage("获取数据失败");
                } else {
                    if (user.getStat() == 200) {
                        Intent intent = new Intent(CheckPassWordActivity.this, BindPhoneNextActivity.class);
                        intent.putExtra("phone_num", phone);
                        startActivity(intent);
                        // Finishing after starting the next screen keeps the password screen off
                        // the back stack, so backing out of BindPhoneNextActivity goes to whatever
                        // was beneath this one.
                        finish();
                    } else {
                        Utils.showMessage(user.getMsg());
                    }
                }
            }

        }.setReturnType(UserInfo.class));
        request.execute();
    }

    private boolean checkField() {
        // Length is counted without trimming, so five characters are rejected and focus returns to
        // the field, while six spaces pass.
        if (password.getText() == null || password.getText().equals("") || password.getText().length() < 6) {
            Utils.showMessage("请输入6位以上密码");
            password.requestFocus();
            return false;
        }
        return true;
    }

}
