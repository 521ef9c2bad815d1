/*
 * Shows a dialog that compares the signed-in user's face with a selected user's face, using a
 * similarity score fetched from the server. The continue button starts matchFaceByNet. A
 * successful reply locks the dialog, plays a slide-in and scanning animation, and writes the score
 * into result_text. ainiTimer then ends the animation on the UI thread and reveals the share and
 * send buttons. The share paths fetch a share image once, cache its URL, and either open
 * ShareHelper or send the image as a private chat message, which is also written to the local chat
 * database. result_text holding "0" marks that no score has arrived yet, and several methods check
 * for it.
 */
package com.welvivel.citylove.find.face.galleryhead;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.WifeFaceActivity;
import com.welvivel.citylove.find.face.entity.FaceCompareResultEntity;
import com.welvivel.citylove.find.face.entity.FaceShareEntity;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.rectphoto.RectPhoto;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.CustomDialogWithPicture;
import com.welvivel.citylove.wxapi.ShareEntity;
import com.welvivel.citylove.wxapi.ShareHelper;
import com.welvivel.citylove.wxapi.WXShareOkReceiver;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * setSelectedPhoto must be called before the dialog is first shown, because onCreate reads
 * selectedPhoto's face to load the second image.
 */
public class CoupleFaceDialog extends Dialog implements View.OnClickListener {

    /**
     * Read by onKeyDown and set to false by matchFaceByNet while the scan runs. While it is false
     * the back key is consumed, so the dialog stays open until showShareButton sets it back to
     * true.
     */
    private boolean isCancelable = true;
    /**
     * Holds the confirmation dialog built in sendCoupleFaceResult, which previews the share image
     * before it is sent to the matched user.
     */
    private CustomDialogWithPicture userBlackDialog;
    /**
     * The dialog needs an Activity rather than a plain Context for runOnUiThread, isFinishing and
     * startActivity, so the constructor casts to Activity.
     */
    private Activity context;

    private ImageView imageview;
    private ImageView scanView;
    private ImageView imageview2;
    private Button continu_button;
    private Button share_button;
    private Button again_button;
    private TextView result_text;
    private LinearLayout name_text_layout;
    private Animation anim_scan_down;
    private Animation anim_scan_up;
    private Animation anim_right;
    private Animation anim_left;

    /**
     * Guards the continue button against starting a second match. It is set to true before the
     * request and cleared in endAnimation, in the null-reply branch, or when the reply has no user
     * info.
     */
    private boolean is_animation_ing = false;
    /**
     * Cache of the server-generated share image URL. The first successful fetch fills it, and both
     * share paths then reuse it without another request. The next three fields are cached with it
     * by getShareImage.
     */
    private String share_url = null;
    private String shareContent = null;
    private ShareEntity shareEntity;
    private ShareEntity completeEntity;
    private ShareHelper shareDialog;
    private FindFaceDetailEntity selectedPhoto = null;
    /**
     * Profile fields of the matched user, filled from the match reply. sendChatMsg copies them
     * into the conversation-list entry; if no user info came back, that entry keeps only its mid,
     * face and message fields.
     */
    private DBChatLstEntity chatEntity = null;
    private TextView name_text;

    /**
     * Throws ClassCastException if the context passed in is not an Activity.
     */
    public CoupleFaceDialog(Context context) {
        super(context, R.style.Theme_dialog);
        this.context = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.couple_face_dialog_layout);

        imageview = (ImageView) findViewById(R.id.View1);
        imageview2 = (ImageView) findViewById(R.id.View2);
        imageview2.setOnClickListener(this);
        scanView = (ImageView) findViewById(R.id.scan);
        result_text = (TextView) findViewById(R.id.result);
        result_text.setOnClickListener(this);
        // "0" is the initial placeholder score. The share methods, ainiTimer and endAnimation all
        // compare against it to tell whether a match has finished.
        result_text.setText("0");
        result_text.setVisibility(View.GONE);
        name_text_layout = (LinearLayout) findViewById(R.id.name_text_layout);
        name_text_layout.setVisibility(View.GONE);
        name_text = (TextView) findViewById(R.id.name_text);
        continu_button = (Button) findViewById(R.id.continute);
        // The continue button skips the fast-double-click check that onClick uses;
        // is_animation_ing is its only guard against repeat taps.
        continu_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (is_animation_ing) {
                    Utils.showMessage("人脸数据分析中,请稍后再试");
                } else {
                    is_animation_ing = true;
                    matchFaceByNet();
                }
            }
        });
        share_button = (Button) findViewById(R.id.share);
        share_button.setOnClickListener(this);
        again_button = (Button) findViewById(R.id.again);
        again_button.setOnClickListener(this);

        // The left image is the signed-in user's own face and the right image is the selected
        // user's face.
        ImageLoaderSync.getInstance().displayImage(Utils.getImgUrl(CityLoveApplication.getUserInfo().getFace()),
                imageview, CityLoveApplication.getGlobalImgOptions());
        Trace.d("show img:" + selectedPhoto.getFace());

        ImageLoaderSync.getInstance().displayImage(Utils.getImgUrl(selectedPhoto.getFace()), imageview2,
                CityLoveApplication.getGlobalImgOptions());

        setCanceledOnTouchOutside(true);
    }

    public void setSelectedPhoto(FindFaceDetailEntity selectedPhoto) {
        this.selectedPhoto = selectedPhoto;
    }

    @Override
    public void onClick(View v) {
        // Every click routed here is dropped when BtnClickUtils reports a fast double tap, so one
        // tap cannot start two share requests or two dismissals.
        if (BtnClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.View2:
            // 查看资料详情
            if (selectedPhoto != null) {
                UserSpaceActivity.startUserSpaceUI(context, selectedPhoto.getUid(), "");
                dismiss();
            }
            break;
        case R.id.result:
            // Tapping the score opens sharing but leaves this dialog open, unlike the share button
            // below.
            getShareImage();
            // 查看分析结果
            break;
        case R.id.share:
            getShareImage();
            dismiss();
            break;
        case R.id.again:
            // 把匹配结果发给对方
            getShareImageForCoupleFace();
            dismiss();
            break;
        }
    }

    /**
     * Replaces the framework setter and only stores the flag. The framework's own cancelable state
     * is not updated here; onKeyDown reads the flag instead.
     */
    public void setCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (isCancelable) {
                    dismiss();
                    return false;
                }
            } else {
                if (isCancelable) {
                    return super.onKeyDown(keyCode, event);
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Sends the match image to the selected user. If share_url is already cached it goes straight
     * to the confirmation step. Otherwise it requests a share image for this uid and score,
     * passing 1 as the last argument where getShareImage passes 0. If the uid is empty nothing
     * happens; if no score exists yet, only a hint is shown.
     */
    private void getShareImageForCoupleFace() {
        if (share_url != null && !share_url.equals("")) {
            Trace.d("already have url :" + share_url);
            sendCoupleFaceResult(share_url);
        } else {
            if (selectedPhoto.getUid() != null && !selectedPhoto.getUid().equals("")) {

                // A score of "" or "0" means matching has not completed, so there is nothing to
                // share yet.
                if (result_text.getText() != null && !result_text.getText().toString().equals("")
                        && !result_text.getText().toString().equals("0")) {
                    RequestInformation request = new RequestInformation(UrlHelper.getCoupleFaceImgContent(selectedPhoto
                            .getUid(), result_text.getText().toString(), 1), "GET");
                    request.setCallback(new JsonCallback<FaceShareEntity>() {

                        @Override
                        public void onCallback(FaceShareEntity callback) {
                            if (callback != null) {
                                if (callback.getStat() == 200) {
                                    // The URL is cached here, so a later share reuses it. That
                                    // cached copy was produced with the send variant of the
                                    // request.
                                    share_url = callback.getUrl();
                                    Trace.d("no have url :" + share_url);
                                    sendCoupleFaceResult(share_url);
                                } else {
                                    Utils.showMessage(callback.getMsg());
                                }
                            }
                        }

                        @Override
                        public void onFailure(AppException t) {
                            Utils.showMessage("获取网络数据失败");
                        }
                    }.setReturnType(FaceShareEntity.class));
                    request.execute();
                } else {
                    Utils.showMessage("请先匹配后再分享匹配结果");
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog that previews the image at url. Only the positive button sends
     * the chat message; any other close type does nothing. This dialog is dismissed as soon as the
     * confirmation appears.
     */
    private void sendCoupleFaceResult(String url) {
        userBlackDialog = new CustomDialogWithPicture(context, new CustomDialogListener() {

            @Override
            public void onDialogClosed(int closeType) {
                switch (closeType) {
                case CustomDialogListener.BUTTON_POSITIVE:
                    sendChatMsg(url);
                    break;
                default:
                    break;
                }

            }
        }, url);
        userBlackDialog.setCustomMessage("确认要把匹配结果发给对方?");
        userBlackDialog.setCancelable(true);
        userBlackDialog.setType(2);
        if (userBlackDialog != null) {
            userBlackDialog.show();
        }
        dismiss();

    }

    /**
     * Sends url as an image message to selectedPhoto's user and records it locally. The message
     * goes over the socket only when it is connected and logged in. Either way, the
     * conversation-list row and the message row are written to the database, with sendState 1 if
     * it was sent now and 0 if it was not. Both uids must be numeric strings, because they are
     * passed to Integer.parseInt.
     */
    private void sendChatMsg(String url) {
        ChatContentEntity entity = new ChatContentEntity();
        // The same URL is used for the small and the big image, with a fixed 280 by 280 size.
        if (url != null) {
            entity.setSmall(url);
            entity.setBig(url);
            entity.setWidth("280");
            entity.setHeight("280");
        }
        String msg = JsonParser.serializeToJson(entity);

        // One millisecond timestamp serves as the local id of both the socket message and the
        // stored message row, which ties the two records together.
        String msgCurrTime = String.valueOf(System.currentTimeMillis());// 发送消息时间
        String lid = msgCurrTime;
        if (Utils.isSocketConnected && Utils.isSocketLogin) {
            SocketPrivEntity privMsgEntity = new SocketPrivEntity();
            privMsgEntity.setLid(lid);
            privMsgEntity.setUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
            privMsgEntity.setType(EnumMsgType.priv);
            privMsgEntity.setData(entity);
            privMsgEntity.setRecv(Integer.parseInt(selectedPhoto.getUid()));
            privMsgEntity.setMsg_type(1);
            SocketManager.getInstance(context).sendMsg(JsonParser.serializeToJson(privMsgEntity));
        }

        DBChatLstEntity chatRoomEntity = null;
        // The conversation key comes from Utils.getChatMid on the two uids. An existing cached row
        // for that key is updated; otherwise a new row is created.
        if (DBChatLstManager.getInstance().getCacheEntity(
                Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()),
                CityLoveApplication.getUserInfo().getUid()) != null) {
            chatRoomEntity = DBChatLstManager.getInstance().getCacheEntity(
                    Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()),
                    CityLoveApplication.getUserInfo().getUid());
        } else {
            chatRoomEntity = new DBChatLstEntity();
        }

        chatRoomEntity.setMid(Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()));
        chatRoomEntity.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
        chatRoomEntity.setSendUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
        // Stored in seconds: for example, msgCurrTime "12345678" becomes "12345".
        chatRoomEntity.setLstTime(String.valueOf(Long.parseLong(msgCurrTime) / 1000));
        chatRoomEntity.setSyncNetTime(String.valueOf(Long.parseLong(msgCurrTime) / 1000));
        chatRoomEntity.setSendState(Utils.isSocketConnected && Utils.isSocketLogin ? 1 : 0);
        chatRoomEntity.setMsg(Utils.getShowConversationMsg(1, entity, false));
        chatRoomEntity.setMsgType(1);
        chatRoomEntity.setFace(selectedPhoto.getFace());
        if (chatEntity != null) {
            chatRoomEntity.setNickname(chatEntity.getNickname());
            chatRoomEntity.setSex(chatEntity.getSex());
            chatRoomEntity.setAge(chatEntity.getAge());
            chatRoomEntity.setDistance(chatEntity.getDistance());
            chatRoomEntity.setHeight(chatEntity.getHeight());
            chatRoomEntity.setVip(chatEntity.getVip() + "");
            chatRoomEntity.setCredit(chatEntity.getCredit());
        }
        // 插入至数据库和缓存
        DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);
        // Broadcasts the updated conversation row so that whichever receiver listens for this
        // action can refresh its list.
        Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
        intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatRoomEntity);
        context.sendBroadcast(intent);

        // This local variable hides the chatEntity field. From here on the name refers to the
        // stored message row, not the profile data.
        DBChatMsgEntity chatEntity = new DBChatMsgEntity();
        chatEntity.setAdd_time(String.valueOf(System.currentTimeMillis() / 1000));
        chatEntity.setMsg(msg);
        chatEntity.setSendState(Utils.isSocketConnected && Utils.isSocketLogin ? 1 : 0);
        chatEntity.setLid(lid);
        chatEntity.setSend_uid(CityLoveApplication.getUserInfo().getUid());
        chatEntity.setType(1);
        MsgDetailDBManager.getInstance().insertChatMsgToDb(chatEntity,
                Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()));
    };

    /**
     * Requests a similarity score for the selected uid. The reply decides the dialog state. Status
     * 200 locks the dialog, starts the animation, schedules its end after 3000 ms, and stores the
     * score and profile. Any other status ends the animation after 100 ms and shows the message;
     * for 502 it shows the prompt dialog instead. A network failure ends it after 1000 ms.
     */
    private void matchFaceByNet() {
        if (selectedPhoto != null) {
            RequestInformation request = new RequestInformation("http://phone.app.example/find/wifematch?user="
                    + selectedPhoto.getUid(), "GET");
            request.setCallback(new JsonCallback<FaceCompareResultEntity>() {

                @Override
                public void onCallback(FaceCompareResultEntity callback) {
                    // With no reply object, only the busy flag is reset so the button can be
                    // pressed again.
                    if (callback == null) {
                        is_animation_ing = false;
                        return;
                    } else {
                        Trace.d("匹配用户的信息：" + JsonParser.serializeToJson(callback));
                    }

                    if (callback.getStat() == 200) {
                        isCancelable = false;
                        setCanceledOnTouchOutside(false);
                        continu_button.setText("匹配中...");
                        startAnimation();
                        ainiTimer(3000);
                        // The score is written before the timer fires, so ainiTimer and
                        // endAnimation see the new value rather than "0".
                        setCoupleFaceResult(callback.getSimilarity());
                        if (callback.getUserinfo() != null) {
                            name_text.setText(callback.getUserinfo().getNickname());
                            Trace.d(JsonParser.serializeToJson(callback.getUserinfo()));
                            chatEntity = new DBChatLstEntity();
                            chatEntity.setHeight(callback.getUserinfo().getHeight());
                            chatEntity.setAge(callback.getUserinfo().getAge() + "");
                            chatEntity.setDistance(callback.getUserinfo().getDistance());
                            chatEntity.setSex(callback.getUserinfo().getSex());
                            chatEntity.setNickname(callback.getUserinfo().getNickname());
                            chatEntity.setVip(callback.getUserinfo().getVip() + "");
                            chatEntity.setCredit(callback.getUserinfo().getCredit() + "");
                        } else {
                            is_animation_ing = false;
                            Trace.d("callback is null");
                        }
                    } else {
                        ainiTimer(100);
                        if (callback.getStat() == 502) {
                            showPromptDialog(callback.getMsg());
                        } else {
                            Utils.showMessage(callback.getMsg());
                        }

                    }
                }

                @Override
                public void onFailure(AppException t) {
                    ainiTimer(1000);
                    Utils.showMessage("分析头像失败");
                    name_text_layout.setVisibility(View.GONE);
                }
            }.setReturnType(FaceCompareResultEntity.class));
            request.execute();
        }
    }

    /**
     * Shows the server message with an option to take a new face photo. It returns early if the
     * Activity is finishing, so no dialog is added to a closing window. The positive button sets a
     * static flag on WifeFaceActivity and opens RectPhoto with couple_face_key set.
     */
    private void showPromptDialog(String msg) {
        if (context.isFinishing()) {
            return;
        }
        CustomDialog customDialog = new CustomDialog(context, new CustomDialogListener() {

            @Override
            public void onDialogClosed(int closeType) {
                switch (closeType) {
                case CustomDialogListener.BUTTON_POSITIVE:
                    WifeFaceActivity.IS_AGAIN_UPFACE = true;
                    Intent intent = new Intent(context, RectPhoto.class);
                    intent.putExtra("couple_face_key", true);
                    context.startActivity(intent);
                    break;

                default:
                    break;
                }
            }
        });
        customDialog.setCustomMessage(msg);
        customDialog.setCancelable(true);
        customDialog.setType(2);
        customDialog.show();
        dismiss();

    }

    /**
     * Opens the share helper. It reuses the cached URL, memo and share entities when share_url is
     * set. Otherwise it requests them, passing 0 as the last argument, but only when a selected
     * user and a non-placeholder score exist. It registers the IWXAPI app every time it is called.
     */
    private void getShareImage() {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        if (share_url != null && !share_url.equals("")) {
            doShare(share_url, shareContent, shareEntity, completeEntity);
        } else if (selectedPhoto != null && !selectedPhoto.getUid().equals("")
                && result_text.getText() != null && !result_text.getText().toString().equals("")
                && !result_text.getText().toString().equals("0")) {

            RequestInformation request = new RequestInformation(UrlHelper.getCoupleFaceImgContent(selectedPhoto.getUid(),
                    result_text.getText().toString(), 0), "GET");
            request.setCallback(new JsonCallback<FaceShareEntity>() {

                @Override
                public void onCallback(FaceShareEntity callback) {
                    if (callback != null) {
                        if (callback.getStat() == 200) {
                            share_url = callback.getUrl();
                            shareContent = callback.getMemo();
                            shareEntity = callback.getShare();
                            completeEntity = callback.getComplete();
                            doShare(share_url, callback.getMemo(), shareEntity, completeEntity);
                        } else {
                            Utils.showMessage(callback.getMsg());
                        }
                    }
                }

                @Override
                public void onFailure(AppException t) {
                    Utils.showMessage("获取网络数据失败");
                }
            }.setReturnType(FaceShareEntity.class));
            request.execute();
        }
    }

    /**
     * Points the share link at a download page whose query parameter is the URL-encoded image URL.
     * UTF-8 is always supported, so the catch branch is not reached in practice. ShareHelper is
     * created once and reused, and show is called only when it is not already showing.
     */
    private void doShare(String imgUrl, String shareContent, ShareEntity shareEntity, ShareEntity completeEntity) {

        String target_url = null;
        try {
            target_url = "http://www.app.example/down/?url=" + URLEncoder.encode(imgUrl, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        if (shareDialog == null) {
            shareDialog = new ShareHelper(context);
        }
        shareDialog.setShareUrl(target_url);
        shareDialog.setShareTitle(Utils.trans(R.string.app_name) + "-夫妻相");
        shareDialog.setShareContent(shareContent, imgUrl);
        shareDialog.setShareEntity(shareEntity);
        shareDialog.setCompleteEntity(completeEntity);
        if (!shareDialog.isShowing()) {
            shareDialog.show();
        }
    }

    private void setCoupleFaceResult(String result) {
        result_text.setText(result);
    }

    /**
     * Runs the end of the match once, after time milliseconds. The TimerTask runs on the Timer's
     * background thread, so the view work is posted with runOnUiThread. The timer is then
     * cancelled so its thread ends. The finish sound and share buttons are gated on the result
     * text compared against "0".
     */
    private void ainiTimer(int time) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Looper.prepare();
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        endAnimation();
                        if (!result_text.getText().equals("0")) {
                            playFinishSound();
                            showShareButton();
                        }
                    }
                });
                timer.cancel();
            }
        };
        timer.schedule(task, time);
    }

    /**
     * Returns the dialog to a dismissable state and swaps the continue button for the share and
     * send buttons. It then fades the score in over 3000 ms; fillAfter keeps the final state.
     */
    private void showShareButton() {
        isCancelable = true;
        setCanceledOnTouchOutside(true);
        continu_button.setText("开始匹配");
        continu_button.setVisibility(View.GONE);
        share_button.setVisibility(View.VISIBLE);
        imageview2.setClickable(true);
        again_button.setVisibility(View.VISIBLE);
        result_text.setVisibility(View.VISIBLE);

        Animation alpha = AnimationUtils.loadAnimation(context, R.anim.alpha);
        alpha.setDuration(3000);
        alpha.setFillAfter(true);

        result_text.startAnimation(alpha);

    }

    /**
     * Stops the scan loop started in startAnimation. The listeners are removed so the up and down
     * animations stop re-arming each other, and clearAnimation detaches whatever is running on the
     * scan view. It then slides both faces off over 1000 ms. The busy flag is cleared right away,
     * before the slide finishes.
     */
    private void endAnimation() {
        if (anim_scan_down != null) {
            if (anim_scan_up != null) {
                anim_scan_up.setAnimationListener(null);
                anim_scan_up.cancel();
            }
            anim_scan_down.cancel();
            anim_scan_down.setAnimationListener(null);

            scanView.clearAnimation();
        }
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_right_off);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        imageview.startAnimation(anim);

        Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.slide_left_off);
        anim1.setDuration(1000);
        anim1.setFillAfter(true);
        imageview2.startAnimation(anim1);

        anim1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            // The matched user's name is shown only after the right-hand face has slid off, and
            // only when a score is present.
            @Override
            public void onAnimationEnd(Animation arg0) {
                if (!result_text.getText().equals("0")) {
                    name_text_layout.setVisibility(View.VISIBLE);
                }
            }
        });
        is_animation_ing = false;
    }

    /**
     * Plays the matching sequence. Both faces slide in over 1000 ms, and the device vibrates for
     * 500 ms. When the right-hand face finishes, the scan line starts moving. The down and up
     * animations then start each other on completion, 2000 ms each, so they loop until
     * endAnimation removes the listeners.
     */
    private void startAnimation() {
        is_animation_ing = true;
        anim_scan_up = AnimationUtils.loadAnimation(context, R.anim.slide_down_in_off);
        anim_scan_up.setDuration(2000);
        anim_scan_up.setFillAfter(true);

        anim_scan_down = AnimationUtils.loadAnimation(context, R.anim.slide_down_in_new);
        anim_scan_down.setDuration(2000);
        anim_scan_down.setFillAfter(true);

        anim_scan_down.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                scanView.startAnimation(anim_scan_up);
            }
        });

        anim_scan_up.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                scanView.startAnimation(anim_scan_down);
            }
        });

        doVibrate(context, 500);

        anim_left = AnimationUtils.loadAnimation(context, R.anim.slide_right);
        anim_left.setDuration(1000);
        anim_left.setFillAfter(true);
        imageview.startAnimation(anim_left);

        anim_right = AnimationUtils.loadAnimation(context, R.anim.slide_left);
        anim_right.setDuration(1000);
        anim_right.setFillAfter(true);
        imageview2.startAnimation(anim_right);

        anim_right.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                scanView.startAnimation(anim_scan_down);
            }
        });

    }

    /**
     * Needs the VIBRATE permission declared for the app.
     */
    private void doVibrate(Activity activity, long milliseconds) {
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    /**
     * Each call creates a new MediaPlayer, which stops and releases itself when playback
     * completes, so repeated matches do not keep players alive.
     */
    private void playFinishSound() {
        final MediaPlayer finishSound = MediaPlayer.create(context, R.raw.romafinal);
        finishSound.start();
        finishSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                finishSound.stop();
                finishSound.release();
            }
        });
    }

    /**
     * Returns null until a share has created the ShareHelper, or when the helper has no receiver,
     * so callers must handle null.
     */
    public WXShareOkReceiver getShareReciver() {
        if (shareDialog != null && shareDialog.getShareReceiver() != null) {
            return shareDialog.getShareReceiver();
        } else {
            return null;
        }

    }
}
