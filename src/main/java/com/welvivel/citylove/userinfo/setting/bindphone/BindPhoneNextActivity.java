/*
 * Final step of binding or changing a phone: requests an SMS code from the sendsms endpoint, runs
 * a 60-second countdown on the code button, and submits the typed code to the verify endpoint. The
 * static CHANGE_PHONE is the shared state: ChangePhoneActivity sets it after the server accepts a
 * new number, onResume then shows that number and sends a code once per distinct value, and a
 * successful verify saves it as "login_phone" and clears it. The Handler created in setContentView
 * drives the countdown and must exist before onResume or onDestroy use it.
 */
package com.welvivel.citylove.userinfo.setting.bindphone;

import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;

public class BindPhoneNextActivity extends BaseFragmentActivity implements View.OnClickListener, TitleNavView.TitleListener {
    private TextView email_adress_text;
    private Button code_button;
    private EditText messagecode;

    @Override
    protected void setContentView() {
        setContentView(R.layout.city_love_my_info_setting_bind_phone_next);
        new TitleNavView(findViewById(R.id.topLayout), "手机绑定", this, false, false);
        Button btn = (Button) findViewById(R.id.topLayout).findViewById(R.id.back);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);
        email_adress_text = (TextView) findViewById(R.id.tips_text);
        code_button = (Button) findViewById(R.id.code);
        code_button.setOnClickListener(this);
        messagecode = (EditText) findViewById(R.id.messagecode);
        Button finish_button = (Button) findViewById(R.id.finish_button);
        finish_button.setOnClickListener(this);
        findViewById(R.id.changePhoneBtn).setOnClickListener(this);
        handler = new Handler();
    }

    @Override
    protected void initializeViews() {

    }

    @Override
    protected void initializeData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CHANGE_PHONE != null && CHANGE_PHONE.trim().length() > 0) {
            email_adress_text.setText(Html.fromHtml("验证码已发送<font color=\"#ff0000\">" + CHANGE_PHONE
                    + "</font>请填写获取验证码后,点击验证."));
            // sentPhone guards against resending: returning to this screen with the same
            // CHANGE_PHONE, for example after a pause, only refreshes the text, while a different
            // new number triggers one fresh send.
            if (!CHANGE_PHONE.equals(sentPhone)) {
                sentPhone = CHANGE_PHONE;
                code_button.setEnabled(false);
                sendCode();
            }
        } else {
            // With no pending change the stored "login_phone" is shown, or an empty string if it
            // is unset, and no code is sent until the user taps the code button.
            email_adress_text.setText(Html.fromHtml("验证码已发送<font color=\"#ff0000\">"
                    + SharedPreferenceTool.getInstance().getString("login_phone", "") + "</font>请填写获取验证码后,点击验证."));
        }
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
            case R.id.finish_button:
                verify();
                break;
            case R.id.code:
                // Disabled before the request so repeated taps cannot start parallel sends; the
                // callback decides whether it stays disabled.
                code_button.setEnabled(false);
                sendCode();
                break;
            case R.id.changePhoneBtn:
                startActivity(new Intent(this, ChangePhoneConfirmAcivity.class));
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Removing pending ticks stops the runnable from updating the button and re-posting itself
        // after the activity is gone.
        handler.removeCallbacks(timeback);
        super.onDestroy();
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onTopRightEvent() {
    }

    private Handler handler;
    /**
     * Seconds left in the countdown; reset to 60 on every successful send and decremented after
     * each displayed tick.
     */
    private int handlerTime = 60;
    // 验证码倒计时，每秒刷新一次按钮文字
    private Runnable timeback = new Runnable() {

        @Override
        public void run() {
            // Starting from 60 the button shows 60, 59 and so on down to 0, one value per second
            // for 61 values; the run after 0 sees -1, stops re-posting, and restores the resend
            // text and the enabled state.
            if (handlerTime >= 0) {
                code_button.setText("验证码(" + handlerTime + ")");
                handler.postDelayed(this, 1000);
                handlerTime--;
            } else {
                code_button.setText("重新发送");
                code_button.setEnabled(true);
            }
        }
    };
    // 更改后的新手机号，由 ChangePhoneActivity 设置
    public static String CHANGE_PHONE = null;
    /**
     * Number for which onResume last sent a code automatically; it starts null, so the first
     * non-empty CHANGE_PHONE always triggers a send.
     */
    private String sentPhone = null;

    private void sendCode() {
        String url = "http://phone.app.example/profile/sendsms";
        RequestInformation request = new RequestInformation(url, "GET");
        request.setCallback(new JsonCallback<BaseEntity>() {

            @Override
            public void onCallback(BaseEntity callback) {
                // Re-enabled first so that a null or non-200 response leaves the user able to
                // retry; only the success branch disables it again for the countdown.
                code_button.setEnabled(true);

                if (callback != null) {
                    if (callback.getStat() == 200) {
                        code_button.setEnabled(false);
                        Utils.showMessage(callback.getMsg());
                        handlerTime = 60;
                        // Removing any running tick before posting keeps a single countdown alive;
                        // two posted runnables would each decrement handlerTime, so the count
                        // would drop by two every second.
                        handler.removeCallbacks(timeback);
                        handler.post(timeback);
                    } else {
                        Utils.showMessage(callback.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(AppException exception) {
                code_button.setEnabled(true);
                Utils.showMessage("获取网络数据失败");
            }
        }.setReturnType(BaseEntity.class));
        request.execute();
    }

    private void verify() {
        if (messagecode.getText().toString() == null || "".equals(messagecode.getText().toString())) {
            Utils.showMessage("验证码不正确，请重新输入");
            return;
        }
        String url = "http://phone.app.example/profile/verify?code=" + messagecode.getText().toString();
        RequestInformation request = new RequestInformation(url, "GET");
        request.setCallback(new JsonCallback<BaseEntity>() {

            @Override
            public void onCallback(BaseEntity callback) {
                if (callback != null) {
                    if (callback.getStat() == 200) {
                        Utils.showMessage(callback.getMsg());
                        // Saving and clearing CHANGE_PHONE here means later visits fall back to
                        // the stored "login_phone", and onResume no longer sends to the old
                        // pending number.
                        if (CHANGE_PHONE != null && CHANGE_PHONE.length() > 0) {
                            SharedPreferenceTool.getInstance().saveString("login_phone", CHANGE_PHONE);
                            CHANGE_PHONE = null;
                        }
                        finish();
                    } else {
                        Utils.showMessage(callback.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(AppException exception) {
                Utils.showMessage("获取网络数据失败");
            }
        }.setReturnType(BaseEntity.class));
        request.execute();

    }

}
