/*
 * Collects the new phone number during a change: the title bar's right button "下一步" runs the same
 * whole-string format check as the bind screen, then posts the number as "account" to the modify
 * endpoint. When the server answers with stat 200, the number is handed over through
 * BindPhoneNextActivity's static CHANGE_PHONE and this screen closes, so that screen's onResume
 * can pick it up and send a code.
 */
package com.welvivel.citylove.userinfo.setting.bindphone;

import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改手机
 */
public class ChangePhoneActivity extends BaseFragmentActivity implements TitleNavView.TitleListener {
    private EditText phoneNumEt;

    @Override
    protected void setContentView() {
        setContentView(R.layout.change_phone_layout);
        new TitleNavView(findViewById(R.id.topLayout), "更改手机号", this, true, false).setRightBtnText("下一步");
        phoneNumEt = (EditText) findViewById(R.id.phone_edittext);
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
        if (checkPhone()) {
            doModify(phoneNumEt.getText().toString());
        }
    }

    /**
     * 绑定手机
     *
     * @param phone 手机
     */
    private void doModify(final String phone) {
        // The dialog opened here is cancelled as the first step of both the failure and the
        // response callbacks, so every outcome closes it.
        showProgressDialog("正在获取数据，请稍候...");
        String url = "http://phone.app.example/profile/modify";
        RequestInformation request = new RequestInformation(url, "POST");
        request.addPostParams("account", phone);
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
                    // optInt yields 0 when "stat" is absent or not numeric, so such replies fall
                    // into the error branch and show optString("msg"), which is empty if "msg" is
                    // missing.
                    if (json.optInt("stat") == 200) {
                        // Setting the static before finish() ensures it is already in place when
                        // the screen underneath resumes.
                        BindPhoneNextActivity.CHANGE_PHONE = phone;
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

    /**
     * 校验手机
     */
    private boolean checkPhone() {
        if (!matchPhone(phoneNumEt.getText().toString())) {
            Utils.showMessage("您输入正确手机号");
            return false;
        }
        return true;
    }

    /**
     * 是否手机格式
     */
    private boolean matchPhone(String paramString) {
        Matcher matcher = Pattern.compile("(\\d{11})|(\\+\\d{3,})").matcher(paramString);
        return matcher.matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindLayout(findViewById(R.id.rootLayout));
    }

}
