/*
 * Panel fragment under a chat input that switches between an emoticon grid with four page dots, a
 * chat tool menu, and a room menu with a normal-user and a guest variant. Emoticon taps go to
 * `EmotionMenuListener`, chat menu clicks to `SendMsgListener` and room menu clicks to
 * `RoomSendMsgListener`. The host sets these listeners before the user can tap. The chat and
 * emoticon listeners are called without a null check, while room clicks are skipped when no room
 * listener is set. The show and hide methods work on views found in `onCreateView`, so they only
 * take effect after it has run; some of them check for null first.
 */
package com.welvivel.citylove.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.listener.EmotionMenuListener;
import com.welvivel.citylove.userinfo.view.EmoticonView;

/**
 * 表情和tab菜单FragMent
 */
public class EmtionMenuFragment extends BaseFragment implements EmoticonView.OnEmoticonTapListener, View.OnClickListener {
    // 表情
    private EmoticonView mChatToolEmoticonView;
    /**
     * `showEmtionView` and `showMenuView` each hide the other panel, so at most one of them is
     * visible through that path.
     */
    private LinearLayout emotionLayout;
    /**
     * Receives the drawable id of each tapped emoticon and must be set before the grid is used.
     */
    private EmotionMenuListener listener;
    /**
     * Page indicator dots for the emoticon pages; `onPageNum` marks exactly one of them as
     * focused.
     */
    private ImageView page0, page1, page2, page3;
    // 菜单
    private LinearLayout menuLayout, nativePhotoLayout, cameraLayout, myLocationLayout, myVideoLayout,
            questionLayout, myGiftLayout;
    /**
     * Target for every chat tool menu click; it must be set before those items can be tapped.
     */
    private SendMsgListener sendMsgListener;

    // 房间菜单，包含普通用户和嘉宾
    private LinearLayout roomMenuLayout, roomNormalUserLl, roomGuestLl;
    /**
     * Items of the normal-user room menu; the guest menu's call and red bag items are wired
     * directly in `onCreateView` without fields.
     */
    private LinearLayout callMainLl, sendRedBagLl, roomChoosePicLl, roomCameraPicLl, roomVideoRecordLl,
            roomMyPositionLl;
    /**
     * Optional; room menu clicks do nothing while it is null.
     */
    private RoomSendMsgListener roomSendMsgListener;

    public EmotionMenuListener getListener(){
        return listener;
    }

    public void setListener(EmotionMenuListener listener){
        this.listener = listener;
    }

    public void setSendMsgListener(SendMsgListener sendMsgListener){
        this.sendMsgListener = sendMsgListener;
    }

    public void setRoomSendMsgListener(RoomSendMsgListener sendMsgListener){
        this.roomSendMsgListener = sendMsgListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // No parent is given, so the view is not attached here; it is returned for the fragment to
        // attach.
        View mRootView = inflater.inflate(R.layout.emotion_menu_layout, null);

        // ----------------------------------- 表情部分
        emotionLayout = (LinearLayout)mRootView.findViewById(R.id.emotionLayout);
        mChatToolEmoticonView = (EmoticonView)mRootView.findViewById(R.id.mChatToolEmoticonView);
        mChatToolEmoticonView.setOnEmoticonTapListener(this);

        page0 = (ImageView)mRootView.findViewById(R.id.page0_select);
        page1 = (ImageView)mRootView.findViewById(R.id.page1_select);
        page2 = (ImageView)mRootView.findViewById(R.id.page2_select);
        page3 = (ImageView)mRootView.findViewById(R.id.page3_select);

        // ----------------------------------- 菜单部分
        menuLayout = (LinearLayout)mRootView.findViewById(R.id.menuLayout);
        questionLayout = (LinearLayout)mRootView.findViewById(R.id.questionLayout);
        questionLayout.setOnClickListener(this);
        nativePhotoLayout = (LinearLayout)mRootView.findViewById(R.id.nativePicLayout);
        nativePhotoLayout.setOnClickListener(this);
        cameraLayout = (LinearLayout)mRootView.findViewById(R.id.cameraLayout);
        cameraLayout.setOnClickListener(this);
        myLocationLayout = (LinearLayout)mRootView.findViewById(R.id.loactionLayout);
        // The location item is forced visible whatever the layout sets.
        myLocationLayout.setVisibility(View.VISIBLE);
        myLocationLayout.setOnClickListener(this);
        myVideoLayout = (LinearLayout)mRootView.findViewById(R.id.videoLayout);
        myVideoLayout.setOnClickListener(this);
        myGiftLayout = (LinearLayout)mRootView.findViewById(R.id.giftLayout);
        myGiftLayout.setOnClickListener(this);

        // --------------------------------------- 房间菜单部分
        roomMenuLayout = (LinearLayout)mRootView.findViewById(R.id.roomMenuLayout);
        roomNormalUserLl = (LinearLayout)mRootView.findViewById(R.id.normalUserMenuLl);
        callMainLl = (LinearLayout)mRootView.findViewById(R.id.callMainLl);
        callMainLl.setOnClickListener(this);
        // The guest call button is only wired to the click handler, which routes it like
        // `callMainLl`.
        mRootView.findViewById(R.id.guestCallMainLl).setOnClickListener(this);
        sendRedBagLl = (LinearLayout)mRootView.findViewById(R.id.redbagLl);
        sendRedBagLl.setOnClickListener(this);
        roomGuestLl = (LinearLayout)mRootView.findViewById(R.id.guestMenuLl);
        // The guest red bag button, routed in `onClick` to the same `onSendRedBag` as `redbagLl`.
        mRootView.findViewById(R.id.sendRedBagLl).setOnClickListener(this);
        roomChoosePicLl = (LinearLayout)mRootView.findViewById(R.id.roomNativePicLl);
        roomChoosePicLl.setOnClickListener(this);
        roomCameraPicLl = (LinearLayout)mRootView.findViewById(R.id.roomCameraLl);
        roomCameraPicLl.setOnClickListener(this);
        roomVideoRecordLl = (LinearLayout)mRootView.findViewById(R.id.roomVideoRecordLl);
        roomVideoRecordLl.setOnClickListener(this);
        roomMyPositionLl = (LinearLayout)mRootView.findViewById(R.id.roomMyPostionLl);
        roomMyPositionLl.setOnClickListener(this);
        return mRootView;
    }

    @Override
    public void onEmoticonTap(int drawableId){
        // Passes the tapped drawable id straight on; `listener` must already be set.
        listener.onEmotionDrawableId(drawableId);
    }

    @Override
    public void onPageNum(int pos){
        // A null `page0` means the views do not exist yet, so the call is ignored; the other three
        // dots are found together with it. Example: pos 1 focuses `page1`, and any value other
        // than 0, 1 or 2, including negative values or 4, focuses `page3`.
        if(page0 != null){
            if(pos == 0){
                page0.setBackgroundResource(R.drawable.page_focused);
                page1.setBackgroundResource(R.drawable.page_unfocused);
                page2.setBackgroundResource(R.drawable.page_unfocused);
                page3.setBackgroundResource(R.drawable.page_unfocused);
            }else if(pos == 1){
                page0.setBackgroundResource(R.drawable.page_unfocused);
                page1.setBackgroundResource(R.drawable.page_focused);
                page2.setBackgroundResource(R.drawable.page_unfocused);
                page3.setBackgroundResource(R.drawable.page_unfocused);
            }else if(pos == 2){
                page0.setBackgroundResource(R.drawable.page_unfocused);
                page1.setBackgroundResource(R.drawable.page_unfocused);
                page2.setBackgroundResource(R.drawable.page_focused);
                page3.setBackgroundResource(R.drawable.page_unfocused);
            }else{
                page0.setBackgroundResource(R.drawable.page_unfocused);
                page1.setBackgroundResource(R.drawable.page_unfocused);
                page2.setBackgroundResource(R.drawable.page_unfocused);
                page3.setBackgroundResource(R.drawable.page_focused);
            }
        }
    }

    @Override
    public void onClick(View v){
        // Dispatches on the clicked view's id: chat menu ids go to `sendMsgListener` unguarded,
        // and room ids go to `roomSendMsgListener` only when it is set.
        switch(v.getId()){
        case R.id.videoLayout:
            sendMsgListener.onUploadVideo();
            break;
        case R.id.questionLayout:
            sendMsgListener.onSendQuestion();
            break;
        case R.id.giftLayout:
            sendMsgListener.onSendGift();
            break;
        case R.id.nativePicLayout:
            // 选择本地图片
            sendMsgListener.onUploadNativePhoto();
            break;
        case R.id.cameraLayout:
            // 拍摄照片
            sendMsgListener.onUploadCameraPhoto();
            break;
        case R.id.loactionLayout:
            sendMsgListener.onUploadPosition();
            break;
        case R.id.callMainLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onCallOpenRoom();
            }
            break;
        case R.id.redbagLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onSendRedBag();
            }
            break;
        case R.id.roomNativePicLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onChoosePic();
            }
            break;
        case R.id.roomCameraLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onCameraPic();
            }
            break;
        case R.id.roomVideoRecordLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onVideoRecord();
            }
            break;
        case R.id.roomMyPostionLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onMyPosition();
            }
            break;
        // Guest items reuse the normal-user callbacks, so the listener cannot tell which variant
        // was clicked.
        case R.id.guestCallMainLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onCallOpenRoom();
            }
            break;
        case R.id.sendRedBagLl:
            if(roomSendMsgListener != null){
                roomSendMsgListener.onSendRedBag();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 显示表情界面
     */
    public void showEmtionView(){
        // Shows the emoticons and hides the tool menu, so the two panels never overlap through
        // this method.
        emotionLayout.setVisibility(View.VISIBLE);
        if(menuLayout.getVisibility() == View.VISIBLE){
            menuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示菜单
     */
    public void showMenuView(){
        // Mirror of `showEmtionView`: shows the menu and hides the emoticons.
        menuLayout.setVisibility(View.VISIBLE);
        if(emotionLayout.getVisibility() == View.VISIBLE){
            emotionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 房间的菜单
     * 
     * @param isGuest
     */
    public void showRoomMenuView(boolean isGuest){
        // `roomNormalUserLl` being non-null means `onCreateView` has run; `roomMenuLayout` and
        // `roomGuestLl` are found in the same call.
        if(roomNormalUserLl != null){
            roomMenuLayout.setVisibility(View.VISIBLE);
            // Exactly one variant is made visible inside the shown container.
            if(isGuest){
                roomNormalUserLl.setVisibility(View.GONE);
                roomGuestLl.setVisibility(View.VISIBLE);
            }else{
                roomNormalUserLl.setVisibility(View.VISIBLE);
                roomGuestLl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike `showEmtionView`, this leaves the tool menu as it is and has no null check, so it
     * must follow `onCreateView`.
     */
    public void setEmotionAnimationVisible(){
        emotionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Safe to call before `onCreateView`; it then does nothing.
     */
    public void setEmotionAnimationGone(){
        if(emotionLayout != null){
            emotionLayout.setVisibility(View.GONE);
        }
    }

    public void setMenuGone(){
        if(menuLayout != null){
            if(menuLayout.getVisibility() == View.VISIBLE){
                menuLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 隐藏房间的菜单
     */
    public void setRoomMenuGone(){
        if(roomNormalUserLl != null){
            // Hides the container and both variants, so `isRoomMenuVisble` reports false for
            // either role afterwards.
            roomMenuLayout.setVisibility(View.GONE);
            if(roomNormalUserLl.getVisibility() == View.VISIBLE){
                roomNormalUserLl.setVisibility(View.GONE);
            }
            if(roomGuestLl.getVisibility() == View.VISIBLE){
                roomGuestLl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 表情是否显示
     */
    public boolean isEmotionVisible(){
        // Only GONE counts as hidden; INVISIBLE is reported as visible.
        return emotionLayout.getVisibility() == View.GONE ? false : true;
    }

    /**
     * 菜单是否显示
     */
    public boolean isToolMenuVisible(){
        // Null-guarded, so it reports false before `onCreateView`.
        return menuLayout != null && menuLayout.getVisibility() != View.GONE;
    }

    /**
     * Checks only the variant matching `isGuest`, and returns false before `onCreateView`.
     */
    public boolean isRoomMenuVisble(boolean isGuest){
        if(roomNormalUserLl != null){
            if(isGuest){
                return roomGuestLl.getVisibility() != View.GONE;
            }else{
                return roomNormalUserLl.getVisibility() != View.GONE;
            }
        }
        return false;
    }

    /**
     * Callbacks for the chat tool menu, one per item, all called from `onClick`.
     */
    public interface SendMsgListener {
        // 拍照上传
        void onUploadCameraPhoto();

        // 上传本地图片
        void onUploadNativePhoto();

        // 视频
        void onUploadVideo();

        // 位置
        void onUploadPosition();

        // 送礼物
        void onSendGift();

        // 问答
        void onSendQuestion();
    }

    /**
     * Callbacks for the room menu; normal-user and guest items that share a purpose call the same
     * method.
     */
    public interface RoomSendMsgListener {
        // 召入麦上
        void onCallOpenRoom();

        // 发送红包
        void onSendRedBag();

        // 选择图片
        void onChoosePic();

        // 拍照
        void onCameraPic();

        // 视频录制
        void onVideoRecord();

        // 我的位置
        void onMyPosition();
    }
}
