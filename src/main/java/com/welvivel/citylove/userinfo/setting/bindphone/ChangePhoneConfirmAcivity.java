/*
 * Password gate before changing the bound phone: the title bar's right button requires at least
 * six characters after trimming, then posts the password through Utils.encryption to the checkpwd
 * endpoint. On stat 200 it opens ChangePhoneActivity and finishes itself, so when that screen
 * closes the user returns to the screen that launched this one, such as BindPhoneNextActivity.
 */
package com.welvivel.citylove.userinfo.setting.bindphone;

import android.content.Intent;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认更改手机页面
 */
public class ChangePhoneConfirmAcivity extends BaseFragmentActivity implements TitleNavView.TitleListener {

    private EditText passwordEt;

    @Override
    protected void setContentView() {
        setContentView(R.layout.change_phone_confirm_pwd_layout);

        new TitleNavView(findViewById(R.id.topLayout), "更改手机号", this, true, false).setRightBtnText("下一步");
        passwordEt = (EditText) findViewById(R.id.passwordEt);
    }

    @Override
    protected void initializeViews() {
    }

    @Override
    protected void initializeData() {
    }


    @Override
    public void onBack() {
        finish();
    }


    @Override
    public void onTopRightEvent() {
        // Length is measured after trim() but the untrimmed text is sent: "  abc  " counts as 3
        // and is rejected, while "abcdef " passes and is submitted with its trailing space.
        if (passwordEt.getText().toString().trim().length() < 6) {
            Utils.showMessage("您输入密码少于6位");
        } else {
            doModify(passwordEt.getText().toString());
        }
    }

    /**
     * 校验密码
     *
     * @param pwd 密码
     */
    private void doModify(final String pwd) {
        showProgressDialog("正在获取数据，请稍候...");
        String url = "http://phone.app.example/profile/checkpwd";
        RequestInformation request = new RequestInformation(url, "POST");
        // Only the value returned by Utils.encryption is sent in the "pwd" parameter, the same way
        // the login request in CheckPassWordActivity sends passwords.
        request.addPostParams("pwd", Utils.encryption(pwd));
        request.setCallback(new StringCallback() {

            @Override
            public void onFailure(AppException exception) {
                cancelProgressDialog();
                Utils.showMessage(Utils.trans(R.string.get_info_fail));
            }

            @Override
            public void onCallback(String callback) {
                cancelProgressDialog();
                try {
                    JSONObject json = new JSONObject(callback);

                    if (json.optInt("stat") == 200) {
                        startActivity(new Intent(ChangePhoneConfirmAcivity.this, ChangePhoneActivity.class));
                        // Finishing here removes the password screen from the back stack, so
                        // closing ChangePhoneActivity returns past it.
                        finish();
                    } else {
                        Utils.showMessage(json.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showMessage(Utils.trans(R.string.get_info_fail));
                }
            }
        });
        request.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindLayout(findViewById(R.id.rootLayout));
    }

}
