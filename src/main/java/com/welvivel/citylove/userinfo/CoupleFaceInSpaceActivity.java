/*
 * Runs a face-match screen between the signed-in user and a chat partner, both taken from a
 * chat-room entity passed in the intent. Tapping the continue button slides the two avatars
 * together, vibrates, loops a scan bar and requests a similarity score for the partner's uid. The
 * reply sets the result text, and a timer then slides the avatars apart and, when the text is not
 * "0", plays a sound and reveals the share, send and result controls. Sharing fetches a result
 * image URL and opens a share dialog. Sending fetches a second URL, confirms it in a dialog, then
 * records the image message in the socket, chat list and message tables before closing. The
 * matching_face flag blocks overlapping matches and is cleared by every outcome and on resume.
 */
package com.welvivel.citylove.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welvivel.citylove.ActivityStackManager;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FaceCompareResultEntity;
import com.welvivel.citylove.find.face.entity.FaceShareEntity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.rectphoto.RectPhoto;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.CustomDialogWithPicture;
import com.welvivel.citylove.wxapi.ShareEntity;
import com.welvivel.citylove.wxapi.ShareHelper;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Share, result and again taps go through onClick below, while the continue button has its own
 * listener that starts a match.
 */
public class CoupleFaceInSpaceActivity extends Activity implements View.OnClickListener {
    /**
     * The extra under this key must hold a DBChatLstEntity, because onCreate reads its mid and
     * face at once.
     */
    public static final String INTENT_CHAT_ROOM_KEY = "INTENT_CHAT_ROOM_KEY";
    private ImageView imageview, imageview2, scanView;
    private Button again_button, share_button, continu_button;
    private Animation anim_left, anim_right, anim_scan_down, anim_scan_up;
    private TextView result_text;
    /**
     * Derived from the chat room's mid. matchFaceByNet sends no request while it is null.
     */
    private String friendUid = null;
    /**
     * Cached share image URL, reused by getShareImage until dispareShareButton clears it.
     */
    private String imgUrl = null;
    /**
     * Cached chat image URL for the send path, kept apart from imgUrl because it is fetched with a
     * different type argument.
     */
    private String chatImgUrl = null;
    private String  shareContent=null;
    private ShareEntity shareEntity;
    private ShareEntity completeEntity;
    private ShareHelper shareDialog;
    private DBChatLstEntity chatRoomEntity;
    private String face_url;
    /**
     * True from a continue tap until a match outcome. While it is set, further continue taps are
     * ignored and onTouchEvent does not close the screen.
     */
    private boolean matching_face=false;
    /**
     * Both dialogs are built lazily and reused on later calls.
     */
    private CustomDialog profectCreditDialog;
    private CustomDialogWithPicture userBlackDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any Exception or OutOfMemoryError during setup finishes the activity. For example, a
        // missing chat-room extra makes getMid throw, and the screen closes.
        try {
            ActivityStackManager.getInstance().pushActivity(this);
            setContentView(R.layout.city_love_space_couple_face_new);
            chatRoomEntity = (DBChatLstEntity) getIntent()
                    .getSerializableExtra(INTENT_CHAT_ROOM_KEY);
            friendUid = Utils.getFriendUid(chatRoomEntity.getMid());
            face_url = chatRoomEntity.getFace();
            imageview = (ImageView) findViewById(R.id.View1);
            imageview2 = (ImageView) findViewById(R.id.View2);
            scanView = (ImageView) findViewById(R.id.scan);
            // Only the partner's face loads here. The user's own face loads in onResume, so it
            // refreshes each time the screen returns.
            ImageLoaderSync.getInstance().displayImage(face_url, imageview2);
            share_button = (Button) findViewById(R.id.share);
            share_button.setOnClickListener(this);
            again_button = (Button) findViewById(R.id.again);
            again_button.setOnClickListener(this);
            result_text = (TextView) findViewById(R.id.result);
            result_text.setOnClickListener(this);
            // "0" marks that no score exists yet. The timer, onFailure and both share paths
            // compare the text against it.
            result_text.setText("0");
            result_text.setVisibility(View.GONE);
            continu_button = (Button) findViewById(R.id.continute);
            continu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before the request, so a second tap during the animation
                    // does nothing.
                    if(matching_face==false){
                        matching_face=true;
                        startAnimation();
                        matchFaceByNet();
                    }
                }
            });
            // Starts in the pre-match state: continue is visible, the share controls are hidden
            // and both cached URLs are empty.
            dispareShareButton();
        } catch (OutOfMemoryError e) {
            System.gc();
            finish();
        } catch (Exception e) {
            System.gc();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here lets a new match start after returning from the photo or credit
        // screen opened by a dialog.
        matching_face=false;
        DisplayImageOptions options = CityLoveApplication.getGlobalImgOptions();
        ImageLoaderSync.getInstance().displayImage(CityLoveApplication.getUserInfo().getFace(),imageview,options);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs a one-shot task on a Timer thread after time milliseconds. The task cancels its own
     * timer and posts the UI work through runOnUiThread. The callers set the result text in the
     * same callback, so the check sees the new value. For example, stat 200 with similarity "87"
     * reveals the controls after 3000 ms. Any other stat sets "0", so after 100 ms the avatars
     * only slide back.
     */
    public void ainiTimer(int time) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                Looper.prepare();
                runOnUiThread(new Runnable() {
                    public void run() {
                        endAnimation();
                        if(!result_text.getText().equals("0")){
                            playFinishSound();
                            showShareButton();
                        }

                    }
                });
            }
        };
        timer.schedule(task, time);

    }
    /**
     * Creates a new MediaPlayer on each call and releases it when playback completes, so
     * overlapping calls each own their player.
     */
    private  void playFinishSound(){
        final MediaPlayer finishSound = MediaPlayer.create(this, R.raw.romafinal);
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
     * Sends a GET with the partner's uid. The callback's branch is chosen by entity null, stat 200
     * or another stat.
     */
    private void matchFaceByNet() {
        if(friendUid!=null){
            RequestInformation re = new RequestInformation(
                    "http://api.example/find/wifematch?user="+friendUid,
                    "GET");
            re.setCallback(new JsonCallback<FaceCompareResultEntity>() {
                @Override
                public void onCallback(FaceCompareResultEntity entity) {
                    // A null entity stops the animation, shows a message and clears the flag.
                    if(entity==null){
                        endAnimation();
                        Utils.showMessage("分析头像失败");
                        matching_face=false;
                    }
                    else if(entity.getStat()==200){
                        // The 3000 ms delay lets the scan loop keep running before the result is
                        // revealed.
                        ainiTimer(3000);
                        setCoupleFaceResult(entity.getSimilarity());
                    }
                    else{
                        // A short delay ends the animation almost at once. The "0" text keeps the
                        // timer from revealing anything.
                        ainiTimer(100);
                        setCoupleFaceResult("0");
                        // Stat 502 opens the photo-verification prompt, 510 opens the credit
                        // dialog, and any other stat shows the server message.
                        if(entity.getStat()==502){
                            //显示验证照片框;
                            showPromptDialog(entity.getMsg());
                        }
                        else if(entity.getStat()==510){
                            //信用额度不够
                            showProfectCreditDialog(entity.getMsg());
                        }else{
                            //其他错误提示
                            Utils.showMessage(entity.getMsg());
                        }
                        // Cleared only after a dialog or message is shown, so a retry is possible
                        // right away.
                        matching_face=false;
                    }
                }
                @Override
                public void onFailure(AppException result) {
                    // Unlike a non-200 answer, a request failure stops the animation at once,
                    // without the timer, and reveals nothing while there is no result.
                    endAnimation();
                    if(!result_text.getText().equals("0")){
                        playFinishSound();
                        showShareButton();
                    }
                    matching_face=false;
                    Utils.showMessage("分析头像失败");
                }

            }.setReturnType(FaceCompareResultEntity.class));
            re.execute();
        }
    }

    /**
     * Skipped while finishing, so no dialog is attached to a dying window. A positive close opens
     * CreditActivity, and other close types only dismiss. The message is replaced on every call
     * because the dialog itself is reused.
     */
    private void showProfectCreditDialog(String message) {
        if (!isFinishing()) {
            if (profectCreditDialog == null) {
                profectCreditDialog = new CustomDialog(
                        CoupleFaceInSpaceActivity.this,
                        new CustomDialogListener() {
                            @Override
                            public void onDialogClosed(int closeType) {
                                switch (closeType) {
                                    case CustomDialogListener.BUTTON_POSITIVE: {
                                        startActivity(new Intent(CoupleFaceInSpaceActivity.this, CreditActivity.class));
                                        break;
                                    }
                                }
                            }
                        });
            }
            profectCreditDialog.setCustomMessage(message);
            profectCreditDialog.setCancelable(true);
            profectCreditDialog.setType(2);
            if (profectCreditDialog != null)
                profectCreditDialog.show();
        }
    }
    /**
     * A new dialog is built on every call. A positive close opens RectPhoto with couple_face_key
     * set to true, and other close types do nothing.
     */
    private void showPromptDialog(String message) {
        if (!isFinishing()) {
            CustomDialog cd = new CustomDialog(CoupleFaceInSpaceActivity.this, new CustomDialogListener() {
                @Override
                public void onDialogClosed(int closeType) {
                    switch (closeType) {
                        case CustomDialogListener.BUTTON_POSITIVE: {
                            Intent intent = new Intent(CoupleFaceInSpaceActivity.this, RectPhoto.class);
                            intent.putExtra("couple_face_key", true);
                            startActivity(intent);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            cd.setCustomMessage(message);
            cd.setCancelable(true);
            cd.setType(2);
            cd.show();
        }
    }
    /**
     * Registers the app with the WXAPIFactory API on every call, then shares straight away if
     * imgUrl is cached. Otherwise it fetches the image (type argument 0) only when friendUid is
     * non-empty and the result text is neither empty nor "0". If not, the tap does nothing and
     * shows no message.
     */
    private void getShareImage(){
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true).registerApp("YOUR_WX_APP_ID");
        if(imgUrl==null||imgUrl.equals("")){
            if(friendUid!=null&&!friendUid.equals("")&&result_text.getText()!=null&&!result_text.getText().toString().equals("")&&!result_text.getText().toString().equals("0")){
                RequestInformation re = new RequestInformation(
                        UrlHelper.getCoupleFaceImgContent(friendUid, result_text.getText().toString(), 0),
                        "GET");
                re.setCallback(new JsonCallback<FaceShareEntity>() {
                    @Override
                    public void onCallback(FaceShareEntity entity) {
                        if(entity!=null){
                            if(entity.getStat()==200){
                                // imgUrl is reused for later shares until dispareShareButton
                                // clears it; the chat path keeps its own URL.
                                imgUrl=entity.getUrl();
                                // The memo, share and complete entities are cached with imgUrl, so
                                // a later cached share passes the same four values.
                                shareContent=entity.getMemo();
                                shareEntity=entity.getShare();
                                completeEntity=entity.getComplete();
                                doShare(imgUrl, shareContent,shareEntity,completeEntity);
                            }
                            else {
                                // A non-200 stat shows the server message and leaves imgUrl empty,
                                // so the next tap requests again. A null entity does nothing.
                                Utils.showMessage(entity.getMsg());
                            }
                        }
                    }
                    @Override
                    public void onFailure(AppException result) {
                        Utils.showMessage("获取网络数据失败");
                    }

                }.setReturnType(FaceShareEntity.class));
                re.execute();
            }
        }
        else{
            doShare(imgUrl, shareContent,shareEntity,completeEntity);
        }

    }

    /*
     * 获取匹配结果图片url，然后将图片发送给对方
     */

    private void getShareImageForCoupleFace(){
        // Mirrors getShareImage with type argument 1 and its own cache. It shows a message when no
        // score exists yet, but an empty friendUid makes the tap silently do nothing.
        if(chatImgUrl==null||chatImgUrl.equals("")){
            if(friendUid!=null&&!friendUid.equals("")){
                if(result_text.getText()!=null&&!result_text.getText().toString().equals("")&&!result_text.getText().toString().equals("0")){
                    RequestInformation re = new RequestInformation(
                            UrlHelper.getCoupleFaceImgContent(friendUid, result_text.getText().toString(),1),
                            "GET");
                    re.setCallback(new JsonCallback<FaceShareEntity>() {
                        @Override
                        public void onCallback(FaceShareEntity entity) {
                            if(entity!=null){
                                if(entity.getStat()==200){
                                    chatImgUrl=entity.getUrl();
                                    sendCoupleFaceResult(chatImgUrl);
                                }
                                else {
                                    Utils.showMessage(entity.getMsg());
                                }
                            }
                        }
                        @Override
                        public void onFailure(AppException result) {
                            Utils.showMessage("获取网络数据失败");
                        }

                    }.setReturnType(FaceShareEntity.class));
                    re.execute();
                }else{
                    Utils.showMessage("请先匹配后再分享匹配结果");
                }
            }
        }else{
            sendCoupleFaceResult(chatImgUrl);
        }

    }
    @Override
    public void onClick(View view) {
        // The fast double-click filter drops repeated taps, so one press cannot fire two share
        // requests.
        if (!BtnClickUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.back:
                    finish();
                    break;
                // Tapping the result text and the share button both run the share flow. The again
                // button sends the result into the chat instead.
                case R.id.result:
                    getShareImage();
                    break;
                case R.id.share:
                    getShareImage();
                    break;
                case R.id.again:
                    getShareImageForCoupleFace();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static helper that vibrates for the given milliseconds through the system vibrator service.
     */
    public static void doVibrate(Activity activity, long milliseconds) {

        Vibrator vib = (Vibrator) activity
                .getSystemService(Activity.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);

    }

    /**
     * Reloads all four animations on each call, so endAnimation acts on the latest set. The
     * avatars slide in over 1000 ms. When the right avatar's slide ends, the scan bar starts a
     * down/up loop of 2000 ms per leg.
     */
    private void startAnimation() {

        anim_scan_up = AnimationUtils.loadAnimation(this,
                R.anim.slide_down_in_off);

        anim_scan_up.setDuration(2000);
        anim_scan_up.setFillAfter(true);

        anim_scan_down = AnimationUtils.loadAnimation(this,
                R.anim.slide_down_in_new);

        anim_scan_down.setDuration(2000);
        anim_scan_down.setFillAfter(true);

        // Each scan leg starts the other when it ends. This makes the loop run until endAnimation
        // removes these listeners.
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
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                scanView.startAnimation(anim_scan_down);
            }
        });

        // A 500 ms vibration marks the start of a match.
        CoupleFaceInSpaceActivity.doVibrate(CoupleFaceInSpaceActivity.this, 500);

        anim_left = AnimationUtils.loadAnimation(this, R.anim.slide_right);
        anim_left.setDuration(1000);
        anim_left.setFillAfter(true);
        // setFillAfter keeps both avatars at their slid-in position until endAnimation moves them
        // back.
        imageview.startAnimation(anim_left);

        anim_right = AnimationUtils.loadAnimation(this, R.anim.slide_left);
        anim_right.setDuration(1000);
        anim_right.setFillAfter(true);
        imageview2.startAnimation(anim_right);

        anim_right.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scanView.startAnimation(anim_scan_down);

            }
        });
    }

    /**
     * Clears the flag, swaps the continue button for the share, again and result views, and fades
     * the result text in over 3000 ms.
     */
    public void showShareButton() {
        matching_face=false;
        continu_button.setVisibility(View.GONE);
        share_button.setVisibility(View.VISIBLE);
        imageview2.setClickable(true);
        again_button.setVisibility(View.VISIBLE);
        result_text.setVisibility(View.VISIBLE);
        // 渐变展示匹配结果
        Animation alpha = AnimationUtils.loadAnimation(this,
                R.anim.alpha);
        alpha.setDuration(3000); // 设置动画时间
        alpha.setFillAfter(true); // 设置动画后是否保持动画状态
        result_text.startAnimation(alpha);
    }

    /**
     * The text set here doubles as the score that the share requests send to the server.
     */
    public void setCoupleFaceResult(String result) {
        this.result_text.setText(result);
    }

    /**
     * Resets to the pre-match layout. Clearing both URLs forces the next share or send to fetch
     * fresh images.
     */
    public void dispareShareButton() {
        continu_button.setVisibility(View.VISIBLE);
        imgUrl=null;
        chatImgUrl=null;
        share_button.setVisibility(View.GONE);
        again_button.setVisibility(View.GONE);
        result_text.setVisibility(View.GONE);
        // Clearing the animation drops the faded-in state left by setFillAfter in showShareButton.
        result_text.clearAnimation();
    }

    /**
     * When no match has started, anim_scan_down is null and the scan cleanup is skipped, but the
     * avatars still slide out.
     */
    private void endAnimation() {
        if (anim_scan_down != null) {
            if(anim_scan_up!=null){
                // Dropping the listeners breaks the down/up chain, so cancelling one leg does not
                // start the other again.
                anim_scan_up.setAnimationListener(null);
                anim_scan_up.cancel();
            }
            anim_scan_down.cancel();
            anim_scan_down.setAnimationListener(null);
            scanView.clearAnimation();
        }

        // Both slide-out animations run for 1000 ms and keep their end position through
        // setFillAfter.
        Animation anim = AnimationUtils
                .loadAnimation(this, R.anim.slide_right_off);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        imageview.startAnimation(anim);

        Animation animRightOff = AnimationUtils.loadAnimation(this,
                R.anim.slide_left_off);
        animRightOff.setDuration(1000);
        animRightOff.setFillAfter(true);
        imageview2.startAnimation(animRightOff);

    }

    /**
     * Wraps the URL-encoded image URL in the share link. UTF-8 is always supported in Java, so the
     * catch branch leaves target_url null only in theory.
     */
    private void doShare(String imgUrl,String shareContent,ShareEntity shareEntity,ShareEntity completeEntity) {
        String target_url=null;
        try {
            target_url = "http://share.example/down/?url="
                    + URLEncoder.encode(imgUrl,"utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // One ShareHelper is kept and its fields are overwritten on each share. onDestroy later
        // unregisters its receiver.
        if (shareDialog == null) {
            shareDialog = new ShareHelper(this);
        }
        shareDialog.setShareUrl(target_url);
        shareDialog.setShareTitle(Utils.trans(R.string.app_name)+"-夫妻相");
        shareDialog.setShareContent(shareContent, imgUrl);
        shareDialog.setShareEntity(shareEntity);
        shareDialog.setCompleteEntity(completeEntity);
        // Shown only when it is not already showing, so repeated taps do not stack dialogs.
        if (!shareDialog.isShowing() && !isFinishing()) {
            shareDialog.show();
        }
    }
    /**
     * Builds a 280 by 280 image message whose small and big URLs are the same. The current time in
     * milliseconds serves as both the timestamp and the local id lid.
     */
    private void sendChatMsg(String url) {
        ChatContentEntity chatContentEnt = new ChatContentEntity();
        if(url!=null){
            chatContentEnt.setSmall(url);
            chatContentEnt.setBig(url);
            chatContentEnt.setWidth("280");
            chatContentEnt.setHeight("280");
        }
        String msg = JsonParser.serializeToJson(chatContentEnt);
        String msgCurrTime = System.currentTimeMillis() + "";
        String lid = msgCurrTime + "";
        // 当前socket在线，通过socket发送出去
        if (Utils.isSocketLogin && Utils.isSocketConnected) {

            SocketPrivEntity privMsgEntity = new SocketPrivEntity();
            privMsgEntity.setLid(lid);
            privMsgEntity
                    .setUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
            privMsgEntity.setType(EnumMsgType.priv);
            privMsgEntity.setData(chatContentEnt);
            // Integer.parseInt requires friendUid and the user's uid to be numeric strings, or a
            // NumberFormatException is thrown.
            privMsgEntity.setRecv(Integer.parseInt(friendUid));
            privMsgEntity.setMsg_type(1);
            SocketManager.getInstance(CoupleFaceInSpaceActivity.this).sendMsg(
                    JsonParser.serializeToJson(privMsgEntity));
        }

        if (chatRoomEntity != null) {
            chatRoomEntity.setMid(chatRoomEntity.getMid());
            chatRoomEntity
                    .setSendUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
            chatRoomEntity
                    .setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
            chatRoomEntity.setSendState(0);
            // Times are stored in seconds. For example, 1234567 ms becomes "1234".
            chatRoomEntity.setLstTime(String.valueOf(Long
                    .parseLong(msgCurrTime) / 1000));
            chatRoomEntity.setSyncNetTime(String.valueOf(Long
                    .parseLong(msgCurrTime) / 1000));
            chatRoomEntity.setMsg(Utils.getShowConversationMsg(1,
                    chatContentEnt, false));
            chatRoomEntity.setMsgType(1);
            // The updated room row is saved, then broadcast so the conversation list can refresh
            // with the new last message.
            DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);

            Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
            intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY",
                    chatRoomEntity);
            sendBroadcast(intent);
        }

        DBChatMsgEntity chatMsgEntity = new DBChatMsgEntity();
        chatMsgEntity.setAdd_time(String.valueOf(Long.parseLong(msgCurrTime) / 1000));
        chatMsgEntity.setMsg(msg);
        // A send state of 1 records that the message went out on the socket. A state of 0 records
        // that it was only stored locally.
        chatMsgEntity
                .setSendState(Utils.isSocketConnected && Utils.isSocketLogin ? 1
                        : 0);
        chatMsgEntity.setLid(lid);
        chatMsgEntity.setSend_uid(CityLoveApplication.getUserInfo().getUid());
        chatMsgEntity.setType(1);
        chatMsgEntity.setMsg_type("1");
        MsgDetailDBManager.getInstance().insertChatMsgToDb(chatMsgEntity,
                chatRoomEntity.getMid());

        // Sending closes the screen, so the user returns to the chat.
        finish();
    }
    /**
     * Skipped while finishing. The dialog is built once with the url from the first call, and that
     * url is both shown and sent on a positive close.
     */
    private void sendCoupleFaceResult(final String url) {
        if (!isFinishing()) {
            if (userBlackDialog == null) {
                userBlackDialog = new CustomDialogWithPicture(
                        CoupleFaceInSpaceActivity.this,
                        new CustomDialogListener() {
                            @Override
                            public void onDialogClosed(int closeType) {
                                switch (closeType) {
                                    case CustomDialogListener.BUTTON_POSITIVE: {
                                        sendChatMsg(url);
                                        break;
                                    }
                                }
                            }
                        },url);
                userBlackDialog.setCustomMessage("确认要把匹配结果发给对方?");

                userBlackDialog.setCancelable(true);
                userBlackDialog
                        .setType(2);
            }
            if (userBlackDialog != null) {
                userBlackDialog.show();
            }
        }
    }
    /**
     * Any touch not handled by a child view closes the screen unless a match is in progress. It
     * always returns true, so the event counts as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(matching_face==false)
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the share helper's receiver, if it has one, when the activity is destroyed.
        if(shareDialog!=null){
            if(shareDialog.getShareReceiver()!=null){
                unregisterReceiver(shareDialog.getShareReceiver());
            }

        }
    }
}
