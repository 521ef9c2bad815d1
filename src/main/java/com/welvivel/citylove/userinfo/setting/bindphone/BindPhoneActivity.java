/*
 * First step of phone binding: the user types a number, it is checked against an 11-digit or
 * plus-prefixed pattern, and only a matching number is passed as the "phone_num" extra to
 * CheckPassWordActivity for password confirmation. Both the layout's back button and the title
 * bar's back action close the screen.
 */
package com.welvivel.citylove.userinfo.setting.bindphone;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindPhoneActivity extends BaseFragmentActivity implements View.OnClickListener, TitleNavView.TitleListener {
    /**
     * Read at each bind tap rather than cached, so the text present at the tap is what gets
     * validated and forwarded.
     */
    private EditText phone_num;

    @Override
    protected void setContentView() {
        setContentView(R.layout.city_love_my_info_setting_bind_phone);
        new TitleNavView(findViewById(R.id.topLayout), "手机验证", this, false, false);
        TextView tv = (TextView) findViewById(R.id.phoneInstrTv);
        tv.setText("验证手机可以获得更多权限;未经允许，" + Utils.trans(R.string.app_name) + "将不会在任何地方泄露你的手机及其他个人信息.");
        Button btn = (Button) findViewById(R.id.topLayout).findViewById(R.id.back);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);
        Button bind_button = (Button) findViewById(R.id.bind_button);
        bind_button.setOnClickListener(this);
        phone_num = (EditText) findViewById(R.id.phone_num);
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
            case R.id.bind_button:
                // A failed check has already shown its message through Utils.showMessage inside
                // checkPhone, so nothing else happens here and the screen stays open.
                if (checkPhone()) {
                    Intent intent = new Intent(this, CheckPassWordActivity.class);
                    intent.putExtra("phone_num", phone_num.getText().toString());
                    startActivity(intent);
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

    private boolean checkPhone() {
        if (!matchPhone(phone_num.getText().toString())) {
            Utils.showMessage("您输入正确手机号");
            return false;
        }
        return true;
    }

    protected boolean matchPhone(String paramString) {
        // matches() requires the whole input to fit one alternative: "12345678901" passes as
        // eleven digits and "+861234" passes as a plus followed by three or more digits, while a
        // 10-digit "1234567890" or any number containing spaces fails.
        Matcher matcher = Pattern.compile("(\\d{11})|(\\+\\d{3,})").matcher(paramString);
        return matcher.matches();
    }
}
