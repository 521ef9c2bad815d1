/*
 * Launch screen that saves any invite code from the launching intent, clears the file cache, and
 * then on each resume syncs device and location details with the server to learn the account step.
 * A successful sync reply sets step, stores the message-notice flag and user info, and starts push
 * work. It then either prepares the gesture guide, when the stored guide version is below the
 * installed version code, or calls doAction, which opens login, registration, the home screen or
 * the old login screen and finishes this activity. The guide calls back through onGuideOver,
 * loginApp and regApp, which reuse step and addReg. The isReg and isRequest flags keep at most one
 * request of each kind in flight.
 */
package com.welvivel.citylove.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.android.pushservice.PushManager;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.LoadAddress;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.entity.UserInfo;
import com.welvivel.citylove.login.LoginActivity;
import com.welvivel.citylove.login.OldLoginActivity;
import com.welvivel.citylove.register.RegisterActivity;
import com.welvivel.citylove.register.RegisterNextActivity;
import com.welvivel.citylove.userinfo.view.AppGuideGallery;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnTouchListener,
        AppGuideGallery.DetectorEventListener, View.OnClickListener {

    /**
     * 推广邀请码的参数
     */
    public static final String INTENT_INVITE_CODE_KEY = "INTENT_INVITE_CODE_KEY";
    /**
     * 第一次使用app
     */
    public static final String first_time_use = "first_time_use";

    /**
     * 第二次使用app
     */
    public static final String second_time_string = "second_time";
    // 版本更新
    private RelativeLayout versionUpdateLayout = null;
    // 手势引导页
    private AppGuideGallery appGuideGallery = null;

    /**
     * True while the addReg request is pending. Both callbacks clear it, so repeated taps or guide
     * calls are ignored until a reply or failure arrives.
     */
    private boolean isReg = false;
    /**
     * Account step. A stored REG_FINISH_FIRST flag can preset it to 2, and a sync reply with stat
     * 200 overwrites it. doAction maps 1 and 4 to login, 2 to the next registration screen, 3 and
     * 5 to the home screen, and any other value, including the default 0, to the old login screen.
     */
    private int step;
    // 引导页是否已结束
    private boolean isGuideOver = false;
    /**
     * Read fresh in each requestStep to supply the device fields of the sync query.
     */
    private MobileConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An invite code can come from the data URI's id query parameter or from the
        // INTENT_INVITE_CODE_KEY extra. The extra is read second, so it wins when both are
        // present.
        String url = getIntent().getDataString();
        String inviteCodeStr = null;
        if (url != null) {
            inviteCodeStr = getIntent().getData().getQueryParameter("id");
        }
        if (getIntent().getStringExtra(INTENT_INVITE_CODE_KEY) != null) {
            inviteCodeStr = getIntent().getStringExtra(INTENT_INVITE_CODE_KEY);
        }

        // Blank or whitespace-only codes are not saved, so any code stored earlier stays in place.
        if (inviteCodeStr != null && inviteCodeStr.trim().length() > 0) {
            SharedPreferenceTool.getInstance().saveString(
                    "INVITE_CODE_KEY", inviteCodeStr);
        }
        // Fetches the location singleton before the sync in onResume reads its address and
        // coordinates.
        LoadAddress.getInstance();
        setContentView(R.layout.activity_main);
        // 清空缓存
        checkFileSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume so the guide's end event can route again after the user returns.
        isGuideOver = false;
        // This preset only lasts until a sync reply with stat 200 replaces step.
        if (SharedPreferenceTool.getInstance().getBoolean(
                "REG_FINISH_FIRST", false)) {
            step = 2;
        }
        requestStep();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While a guide exists, touches go to it; otherwise the activity's normal touch handling
        // runs.
        if (appGuideGallery != null) {
            return appGuideGallery.onTouch(v, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (BtnClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.loginBtn: {

                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.regBtn:
                addReg();
                break;
            default:
                break;
        }
    }

    private void addReg() {
        if (isReg) {
            return;
        }
        isReg = true;
        // Asks the server for a registration uid. On stat 200 the uid is stored under reg_uid and
        // RegisterActivity opens; otherwise the server's msg is shown.
        RequestInformation request = new RequestInformation(
                UrlHelper.ADD_REG_URL,
                "GET");
        request.setCallback(new StringCallback() {

            @Override
            public void onFailure(AppException ex) {
                isReg = false;
            }

            @Override
            public void onCallback(String content) {
                isReg = false;
                try {
                    JSONObject json = new JSONObject(content);
                    if (json.optInt("stat") == 200) {
                        SharedPreferenceTool.getInstance().saveString("reg_uid", json.optString("uid"));
                        Intent regIntent = new Intent(MainActivity.this, RegisterActivity.class);
                        startActivity(regIntent);
                    } else {// 有错误提示
                        Utils.showMessage(json.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed only prints a stack trace, and the user sees
                    // no message.
                    e.printStackTrace();
                }

            }
        });
        request.execute();
    }

    // 同步数据
    private boolean isRequest;

    /**
     * Builds a GET sync URL from OS, OS version, model, carrier, device id, version code and
     * channel. Model, carrier and address are URL-encoded as UTF-8 because they can contain spaces
     * or non-ASCII text.
     */
    private void requestStep() {
        if (isRequest) {
            return;
        }
        isRequest = true;
        RequestInformation request = null;
        config = MobileConfig.getMobileConfig(this);
        try {
            StringBuilder sb = new StringBuilder(
                    "http://api.example/index/sync?system_name="
                            + config.getOS()
                            + "&system_version="
                            + config.getMobileOsVersion()
                            + "&platform="
                            + URLEncoder.encode(config.getMobileModel(), "utf-8")
                            + "&carrier="
                            + URLEncoder.encode(config.getSimOperatorName(),
                            "utf-8") + "&udid=" + config.getIemi()
                            + "&app_version=" + config.getPkgVerCode()
                            + "&app_channel=" + config.getCurrMarketName());
            // Location is added only when an address exists and neither coordinate is exactly 0.
            if (LoadAddress.getInstance().getAddress() != null
                    && LoadAddress.getInstance().getLongitude() != 0
                    && LoadAddress.getInstance().getLatitude() != 0) {
                sb.append("&");
                sb.append("longitude=");
                sb.append(LoadAddress.getInstance().getLongitude());
                sb.append("&");
                sb.append("latitude=");
                sb.append(LoadAddress.getInstance().getLatitude());
                sb.append("&");
                sb.append("address=");
                sb.append(URLEncoder.encode(
                        LoadAddress.getInstance().getAddress(), "utf-8"));
                // Location updates stop once a usable position has been sent.
                LoadAddress.getInstance().stopLoadPosition();
            }
            request = new RequestInformation(sb.toString(), "GET");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        request.setCallback(new JsonCallback<UserInfo>() {

            @Override
            public void onCallback(UserInfo content) {
                isRequest = false;
                // A null parsed reply gets the same failure message as onFailure.
                if (content == null) {
                    Utils.showMessage(Utils.trans(R.string.get_info_fail));
                    return;
                }
                // On stat 200, is_push equal to 1 turns message notices on, and any other value
                // turns them off.
                if (content.getStat() == 200) {
                    step = content.getStep();
                    SharedPreferenceTool.getInstance().saveBoolean(
                            "RECIVER_MSG_NOTICE_KEY",
                            (content.getIs_push() == 1) ? true : false);
                    if (content.getUserinfo() != null) {
                        CityLoveApplication.setUserInfo(content.getUserinfo());
                    }
                    // If the installed version is newer than the last guide version, guide setup
                    // runs and routing is left to onGuideOver. Otherwise routing happens at once.
                    // Push work starts in both cases.
                    if (isVersionUpdate()) {
                        showGuideView();
                    } else {
                        doAction();
                    }
                    PushManager.startWork(getApplicationContext(),
                            0,
                            Utils.getMetaValue(MainActivity.this, "api_key"));
                } else {
                    // A non-200 stat clears cookies and blanks a stored string before showing the
                    // server message. step keeps its previous value.
                    CityLoveApplication.removeAllCookie();
                    SharedPreferenceTool.getInstance().saveString(
                            "phone.app100646015.twsapp.com", "");
                    Utils.showMessage(content.getMsg());
                }
            }

            @Override
            public void onFailure(AppException ex) {
                isRequest = false;
                Utils.showMessage(Utils.trans(R.string.get_info_fail));
            }

        }.setReturnType(UserInfo.class));
        request.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 关闭自动定位
        LoadAddress.getInstance().stopLoadPosition();
    }

    // 不同的状态执行不同的操作
    private void doAction() {
        // Every branch starts the next screen and then finishes this one. Steps 1 and 2 and the
        // fallback branch also switch message notices on. Step 4 and the fallback pass
        // first_time=true.
        if (step == 1) {
            SharedPreferenceTool.getInstance().saveBoolean(
                    "RECIVER_MSG_NOTICE_KEY",
                    true);
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();

        } else if (step == 2) {
            SharedPreferenceTool.getInstance().saveBoolean(
                    "RECIVER_MSG_NOTICE_KEY",
                    true);
            startActivity(new Intent(this, RegisterNextActivity.class));
            finish();

        } else if (step == 4) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("first_time", true);
            startActivity(intent);
            finish();
        } else if (step == 5 || step == 3) {
            Intent intent = new Intent(this, CityLoveHomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Any step outside 1 to 5 clears cookies and blanks the same stored string as a
            // non-200 sync reply does.
            CityLoveApplication.removeAllCookie();
            SharedPreferenceTool.getInstance().saveString(
                    "phone.app100646015.twsapp.com", "");
            SharedPreferenceTool.getInstance().saveBoolean(
                    "RECIVER_MSG_NOTICE_KEY",
                    true);
            Intent intent = new Intent(this, OldLoginActivity.class);
            intent.putExtra("first_time", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Compares the stored CITYLOVE_LAST_GUIDE_VERSION (default 0) with the installed version code.
     * For example, stored 3 and installed 5 give true, while stored 5 and installed 5 give false.
     */
    private boolean isVersionUpdate() {
        int currentVersionCode = MobileConfig.getMobileConfig(this)
                .getPkgVerCode();
        int lastGuideVersion = SharedPreferenceTool.getInstance().getInt(
                "CITYLOVE_LAST_GUIDE_VERSION", 0);
        return lastGuideVersion < currentVersionCode;
    }

    private void showGuideView() {
        // Both buttons get their listeners here, so login and register taps work while the guide
        // layout is showing.
        versionUpdateLayout = (RelativeLayout) findViewById(R.id.versionUpdateLayout);
        findViewById(R.id.loginBtn).setOnClickListener(this);
        findViewById(R.id.regBtn).setOnClickListener(this);
        // The guide is built only when the version is newer and AppGuideGallery also reports that
        // update guides are enabled.
        if (isVersionUpdate() && AppGuideGallery.getIsShowUpdateGuide()) {
            // 步骤3和5不显示事件按钮
            boolean isShowEventBtn = true;
            if ((step == 3) || (step == 5)) {
                isShowEventBtn = false;
            }
            appGuideGallery = new AppGuideGallery(this, versionUpdateLayout,
                    this, isShowEventBtn);
            if (versionUpdateLayout != null) {
                versionUpdateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onGuideOver() {
        // isGuideOver makes routing happen at most once per resume. Only steps 2, 3 and 5 route
        // from here; other steps wait for the user to pick login or register.
        if (isGuideOver) {
            return;
        }
        isGuideOver = true;
        if (step == 2 || step == 3 || step == 5) {
            doAction();
        }
    }

    @Override
    public void loginApp() {
        // 登录
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void regApp() {
        // At step 2, doAction continues to RegisterNextActivity. At any other step, a new
        // registration request starts.
        if (step == 2) {
            doAction();
        } else {
            addReg();
        }
    }

    private void checkFileSize() {
        // 清空缓存
        FileUtil.clearCache();
    }

    // 引导用户创建桌面快捷方式
    public void createShut() {

// 创建快捷方式的Intent
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
// 不允许重复创建
        shortcut.putExtra("duplicate", false);
// 需要现实的名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

// 点击快捷图片，运行的程序主入口
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The shortcut's target is this activity, launched as a MAIN/LAUNCHER intent.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, MainActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
// 快捷图片
        Parcelable icon = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.app_icon);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

// 发送广播
        sendBroadcast(shortcut);
        // Records that the shortcut broadcast has been sent.
        SharedPreferenceTool.getInstance().saveBoolean("IS_CREATE_SHUT_APP", true);


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
