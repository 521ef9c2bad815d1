/*
 * Screen for choosing a chat room theme, which is the room name. It runs in one of two modes,
 * picked by a boolean intent extra. The editor is prefilled with the current room name, or with
 * the user's nickname when the manager has no room. A GET request loads suggested themes into a
 * list, and tapping one copies it into the editor. The title's right button either renames the
 * current room or creates a new room. A successful rename updates the cached room entity and sets
 * the static IS_EDIT_THEME flag. A successful create opens ChatRoomActivity with the user's own
 * uid as the room gid. Status 502 offers a dialog that leads to the purchase screen.
 */
package com.welvivel.citylove.chatroom.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomRecomendThemeEntity;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

import java.util.ArrayList;

public class ChatRoomThemeActivity extends BaseFragmentActivity implements
        TitleNavView.TitleListener, AdapterView.OnItemClickListener {

    private EnhancedQuickAdapter<String> mAdapter;
    private ArrayList<String> themeLst;
    private EditText themeEt;
    private ListView themeListView;
    /**
     * A static flag that this class only ever sets to true, after a successful rename.
     */
    public static boolean IS_EDIT_THEME = false;

    /**
     * Boolean extra. When it is true the screen creates a room; when it is absent or false the
     * screen renames the current one.
     */
    public static final String INTENT_CREATE_ROOM_KEY = "INTENT_CREATE_ROOM_KEY";
    private boolean isCreateRoom;

    @Override
    protected void setContentView() {
        // initializeViews uses this to pick the button label, and onTopRightEvent uses it to pick
        // the request.
        isCreateRoom = getIntent().getBooleanExtra(INTENT_CREATE_ROOM_KEY, false);
        setContentView(R.layout.chat_room_edit_theme_layout);
    }

    @Override
    protected void initializeViews() {

        TitleNavView titleView = new TitleNavView(findViewById(R.id.topLayout), "主题编辑", this, true, true);
        if (isCreateRoom) {
            titleView.setRightBtnText("创建");
        } else {
            titleView.setRightBtnText("确定");
        }

        themeEt = (EditText) findViewById(R.id.themeEt);
        themeListView = (ListView) findViewById(R.id.themeLst);
        themeListView.setOnItemClickListener(this);

        // Prefers the existing room name. Without a room entity, the current user's nickname is
        // used.
        if (ChatRoomManager.getInstance().getRoomInfoEntity() != null) {
            themeEt.setText(ChatRoomManager.getInstance().getRoomInfoEntity().getName());
        } else {
            themeEt.setText(CityLoveApplication.getUserInfo().getNickname());
        }
        // Puts the caret after the prefilled text.
        themeEt.setSelection(themeEt.getText().toString().length());
    }

    @Override
    protected void initializeData() {
        requestThemeTips();
    }

    // 主题提示
    private void requestThemeTips() {
        RequestInformation request = new RequestInformation("http://api.app.example/chat/hitup", "GET");
        request.setCallback(new JsonCallback<ChatRoomRecomendThemeEntity>() {

            @Override
            public void onCallback(ChatRoomRecomendThemeEntity callback) {
                // A null response is ignored. Only stat 200 fills the list; any other stat shows
                // the server's message.
                if (callback != null) {
                    if (callback.getStat() == 200) {
                        themeLst = callback.getList();
                        setViewData();
                    } else {
                        Utils.showMessage(callback.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(AppException e) {
                Utils.requestErrorTips();
            }

        }.setReturnType(ChatRoomRecomendThemeEntity.class));
        request.execute();
    }

    // 推荐主题列表
    private void setViewData() {
        // The adapter is created on the first response and refilled with replaceAll after that.
        if (mAdapter == null) {
            mAdapter = new EnhancedQuickAdapter<String>(this,
                    R.layout.chat_room_theme_item, themeLst) {
                @Override
                protected void convert(BaseAdapterHelper helper, String item, boolean itemChanged) {
                    helper.setText(R.id.roomThemeTv, item);
                }
            };
            themeListView.setAdapter(mAdapter);
        } else {
            mAdapter.replaceAll(themeLst);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes themeLst, the same list the adapter shows, so the tapped suggestion
        // replaces the editor text.
        themeEt.setText(themeLst.get(position));
        themeEt.setSelection(themeEt.getText().toString().length());
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onTopRightEvent() {
        if (isCreateRoom) {
            openVoiceRoom(themeEt.getText().toString());
        } else {
            updateRoomName();
        }
    }

    // 主题编辑
    private void updateRoomName() {
        // Uri.encode percent-encodes the name for the query string. For example, "a b" is sent as
        // "a%20b".
        RequestInformation request = new RequestInformation("http://api.app.example/chat/modify?name=" + Uri.encode(themeEt.getText().toString()), "GET");
        request.setCallback(new JsonCallback<BaseEntity>() {

            @Override
            public void onCallback(BaseEntity callback) {
                if (callback != null) {
                    if (callback.getStat() == 200) {
                        // Updates the cached room entity so other screens see the new name. In
                        // rename mode this expects the manager to hold a room entity.
                        ChatRoomManager.getInstance().getRoomInfoEntity().setName(themeEt.getText().toString());
                        IS_EDIT_THEME = true;
                        ChatRoomThemeActivity.this.finish();
                    } else {
                        Utils.showMessage(callback.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(AppException e) {
                Utils.requestErrorTips();
            }

        }.setReturnType(BaseEntity.class));
        request.execute();
    }

    // 开启语音聊房间
    private void openVoiceRoom(String name) {
        RequestInformation request = new RequestInformation("http://api.app.example/chat/create?name=" + Uri.encode(name), "GET");
        request.setCallback(new JsonCallback<BaseEntity>() {

            @Override
            public void onCallback(BaseEntity callback) {
                if (callback != null) {
                    if (callback.getStat() == 200) {
                        // 自己聊则自己为群id
                        Intent intent = new Intent(ChatRoomThemeActivity.this,
                                ChatRoomActivity.class);
                        // The creator's own uid, parsed from its string form to an int, serves as
                        // the new room's group id.
                        intent.putExtra("INTENT_ROOM_GID_KEY",
                                Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
                        ChatRoomThemeActivity.this.startActivity(intent);
                        if (isCreateRoom) {
                            Utils.showMessage(callback.getMsg());
                        }
                        ChatRoomThemeActivity.this.finish();
                    } else if (callback.getStat() == 502) {
                        showBuyDiamondDialog(callback.getMsg());
                    } else {
                        Utils.showMessage(callback.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(AppException e) {
                Utils.requestErrorTips();
            }

        }.setReturnType(BaseEntity.class));
        request.execute();
    }

    private void showBuyDiamondDialog(String msg) {
        CustomDialog customDialog = new CustomDialog(ChatRoomThemeActivity.this,
                new CustomDialogListener() {
                    @Override
                    public void onDialogClosed(int closeType) {
                        switch (closeType) {
                            // Only the positive button opens MyMoneyActivity. Every other close
                            // type just dismisses the dialog.
                            case CustomDialogListener.BUTTON_POSITIVE:
                                ChatRoomThemeActivity.this.startActivity(new Intent(ChatRoomThemeActivity.this, MyMoneyActivity.class));
                                break;
                            default:
                                break;
                        }
                    }
                });
        customDialog.setCancelable(true);
        customDialog.setType(2);
        customDialog.setCustomMessage(msg);
        // Skips showing the dialog when the activity is already finishing, since a dialog cannot
        // be attached to a window that is going away.
        if (!customDialog.isShowing() && !isFinishing()) {
            customDialog.show();
        }
    }
}
