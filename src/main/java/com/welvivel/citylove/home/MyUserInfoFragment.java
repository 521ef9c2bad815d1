/*
 * Profile tab that fills thirteen menu rows with an icon, a label and a click listener, and opens
 * a matching screen when the avatar or most rows are tapped. Six rows carry a "new" badge. Its
 * initial visibility comes from static Utils flags or stored preferences. The onShow methods let
 * other code turn a badge on later, and tapping the visitor, VIP, credit, video or attention row
 * clears its flag and hides the badge. On each resume the header's avatar, nickname and ID are
 * refreshed from the application's current user info.
 */
package com.welvivel.citylove.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.visiter.VisiterActivity;
import com.welvivel.citylove.userinfo.CreditActivity;
import com.welvivel.citylove.userinfo.MyMoneyActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.blacklist.BlackListActivity;
import com.welvivel.citylove.userinfo.footprint.FootPrintActivity;
import com.welvivel.citylove.userinfo.friends.FriendsActivity;
import com.welvivel.citylove.userinfo.photos.PhotosActivity;
import com.welvivel.citylove.userinfo.profile.ProfileActivity;
import com.welvivel.citylove.userinfo.setting.FeedBackActivity;
import com.welvivel.citylove.userinfo.setting.SettingActivity;
import com.welvivel.citylove.userinfo.shoping.MyShopingActivity;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.video.UserVideoSquareActivity;

public class MyUserInfoFragment extends BaseFragment implements
        TitleNavView.TitleListener, View.OnClickListener {

    /**
     * Root inflated in onCreateView. Every view lookup in this fragment, including the ones made
     * on resume, goes through it.
     */
    private View view;
    private RoundImageView my_image;
    private RelativeLayout imageLayout;
    /**
     * Holds whichever row setListItemValue handled last; each call overwrites it.
     */
    private LinearLayout layout;
    /**
     * Row ids in the same order as the images array and the labels passed in initializeData.
     */
    private int[] listItems;
    /**
     * Badge views for rows whose badge can change after setup. Each stays null until
     * setListItemValue reaches its row.
     */
    private TextView hasVistorTv, hasCreditTv, hasVipNewTv, hasAttentTv, hasPublishVideoTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // the container.
        view = inflater.inflate(R.layout.city_love_my_info_layout, null);
        new TitleNavView(view.findViewById(R.id.topLayout), "我的", this, false, false);
        // An InflateException from row setup only prints a stack trace, and the partly set-up view
        // is still returned.
        try {
            initializeData();
        } catch (InflateException e) {
            e.printStackTrace();
        }
        return view;
    }

    protected void initializeData() {
        imageLayout = (RelativeLayout) view.findViewById(R.id.imageLayout);
        imageLayout.setOnClickListener(this);
        my_image = (RoundImageView) view.findViewById(R.id.my_image);

        listItems = new int[]{
                R.id.album,
                R.id.vipCenterLayout,
                R.id.creditLayout,
                R.id.my_attention,
                R.id.footprint,
                R.id.visiter,
                R.id.black_list,
                R.id.adviseLayout,
                R.id.setting,
                R.id.myWalletLayout,
                R.id.myVideoLayout,
                R.id.myTest,
                R.id.myShopLayout};
        // Must stay index-aligned with listItems, because entry i of each array is passed together
        // below.
        int[] images = {
                R.drawable.icon_my_photo,
                R.drawable.icon_vip_center,
                R.drawable.icon_credit,
                R.drawable.icon_attent,
                R.drawable.icon_my_footer,
                R.drawable.icon_visitor,
                R.drawable.icon_black,
                R.drawable.icon_advise,
                R.drawable.icon_setting,
                R.drawable.icon_my_money,
                R.drawable.icon_my_video,
                R.drawable.icon_voice_room,
                R.drawable.my_shop_icon};

        setListItemValue(listItems[0], images[0], "我的相册");
        setListItemValue(listItems[1], images[1], "会员中心");
        setListItemValue(listItems[2], images[2], "诚信度");
        setListItemValue(listItems[3], images[3], "我的关注");
        setListItemValue(listItems[4], images[4], "我的足迹");
        setListItemValue(listItems[5], images[5], "来访者");
        setListItemValue(listItems[6], images[6], "黑名单");
        setListItemValue(listItems[7], images[7], "意见反馈");
        setListItemValue(listItems[8], images[8], "设置");
        setListItemValue(listItems[9], images[9], "我的钱包");
        setListItemValue(listItems[10], images[10], "我的视频");
        setListItemValue(listItems[11], images[11], "打开秀场");
        setListItemValue(listItems[12], images[12], "我的商城");

    }

    /**
     * Finds the row by id, sets its icon as the background and its label as the text, and makes it
     * clickable. It hides the divider for the black list, setting and credit rows. Each row layout
     * is expected to contain itemHeadImg, item_value, lineLayout and, for badged rows, hasNewTv.
     */
    private void setListItemValue(int id, int imageId, String str) {

        layout = (LinearLayout) view.findViewById(id);
        ImageView imageView = (ImageView) layout.findViewById(R.id.itemHeadImg);
        imageView.setBackgroundResource(imageId);
        TextView text = (TextView) layout.findViewById(R.id.item_value);
        text.setText(str);
        layout.setOnClickListener(this);
        LinearLayout lineLayout = (LinearLayout) layout.findViewById(R.id.lineLayout);
        if (id == R.id.black_list || id == R.id.setting || id == R.id.creditLayout) {
            lineLayout.setVisibility(View.GONE);
        } else {
            lineLayout.setVisibility(View.VISIBLE);
        }

        // The setting badge reads is_has_new_app (default false). The video badge reads
        // PUBISH_MY_VIDEO (default true, so it shows until the row is first tapped). The others
        // read static Utils flags. Badges are only ever made visible here, so when a flag is off
        // the row keeps the badge state from its layout.
        if (id == R.id.setting) {
            TextView hasNew = (TextView) layout.findViewById(R.id.hasNewTv);
            if (SharedPreferenceTool.getInstance().getBoolean("is_has_new_app", false)) {
                hasNew.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.visiter) {
            hasVistorTv = (TextView) layout.findViewById(R.id.hasNewTv);
            if (Utils.isShowNewVistor) {
                hasVistorTv.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.vipCenterLayout) {
            hasVipNewTv = (TextView) layout.findViewById(R.id.hasNewTv);
            if (Utils.isShowVIP) {
                hasVipNewTv.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.creditLayout) {
            hasCreditTv = (TextView) layout.findViewById(R.id.hasNewTv);
            if (Utils.isShowCredit) {
                hasCreditTv.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.myVideoLayout) {
            hasPublishVideoTv = (TextView) layout.findViewById(R.id.hasNewTv);
            if (SharedPreferenceTool.getInstance().getBoolean("PUBISH_MY_VIDEO", true)) {
                hasPublishVideoTv.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.my_attention) {
            hasAttentTv = (TextView) layout.findViewById(R.id.hasNewTv);
            if (Utils.isAttentState) {
                hasAttentTv.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onBack() {

    }

    @Override
    public void onTopRightEvent() {

    }

    /**
     * Shows the visitor badge if its row has been set up; before that it only logs. isVistorUI is
     * logged but does not affect the result.
     */
    public void onShowVisotr() {
        Trace.d("onShowVisotr() isVistorUI:" + Utils.isVistorUI);
        if (hasVistorTv != null) {
            hasVistorTv.setVisibility(View.VISIBLE);
        } else {
            if (hasVistorTv == null) {
                Trace.d("hasVistorTv is null");
            }
        }
    }

    /**
     * Same pattern as the visitor badge, applied to the VIP row.
     */
    public void onShowVipNew() {
        Trace.d("onShowVipNew() isVistorUI:" + Utils.isVistorUI);
        if (hasVipNewTv != null) {
            hasVipNewTv.setVisibility(View.VISIBLE);
        } else {
            if (hasVipNewTv == null) {
                Trace.d("hasVipNewTv is null");
            }
        }
    }

    /**
     * Same pattern as the visitor badge, applied to the credit row.
     */
    public void onShowCreditNew() {
        Trace.d("onShowCreditNew() isVistorUI:" + Utils.isVistorUI);
        if (hasCreditTv != null) {
            hasCreditTv.setVisibility(View.VISIBLE);
        } else {
            if (hasCreditTv == null) {
                Trace.d("hasCreditTv is null");
            }
        }
    }

    /**
     * Unlike the other onShow methods, a missing view is ignored silently.
     */
    public void onShowAttentNew() {
        if (hasAttentTv != null) {
            hasAttentTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // A second tap that BtnClickUtils reports as a fast double click is dropped, so only one
        // screen opens.
        if (BtnClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.imageLayout:
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                break;
            case R.id.visiter:
                // Clearing the static flag keeps the badge off when the row is set up again in a
                // later onCreateView.
                Utils.isShowNewVistor = false;
                hasVistorTv.setVisibility(View.GONE);
                startActivity(new Intent(getActivity(), VisiterActivity.class));
                break;
            case R.id.myVideoLayout:
                // Storing false keeps the video badge off on later setups. The screen opens with
                // INTENT_MY_VIDEO_KEY set to true.
                SharedPreferenceTool.getInstance().saveBoolean("PUBISH_MY_VIDEO", false);
                if (hasPublishVideoTv != null) {
                    hasPublishVideoTv.setVisibility(View.GONE);
                }
                Intent intent = new Intent(getActivity(), UserVideoSquareActivity.class);
                intent.putExtra("INTENT_MY_VIDEO_KEY", true);
                startActivity(intent);

                break;
            case R.id.album:
                startActivity(new Intent(getActivity(), PhotosActivity.class));
                break;
            case R.id.my_attention:
                // The attention badge view is checked for null before it is hidden.
                Utils.isAttentState = false;
                if (hasAttentTv != null) {
                    hasAttentTv.setVisibility(View.GONE);
                }
                startActivity(new Intent(getActivity(), FriendsActivity.class));
                break;
            case R.id.footprint:
                startActivity(new Intent(getActivity(), FootPrintActivity.class));
                break;
            case R.id.black_list:
                startActivity(new Intent(getActivity(), BlackListActivity.class));
                break;
            case R.id.myWalletLayout:
                startActivity(new Intent(getActivity(), MyMoneyActivity.class));
                break;
            case R.id.myShopLayout:
                startActivity(new Intent(getActivity(), MyShopingActivity.class));
                break;
            case R.id.vipCenterLayout:
                // Clearing the VIP flag keeps its badge off on later setups, as with visitors.
                Utils.isShowVIP = false;
                hasVipNewTv.setVisibility(View.GONE);
                startActivity(new Intent(getActivity(), VipCenterActivity.class));
                break;
            case R.id.creditLayout:
                // The credit flag is cleared the same way before CreditActivity opens.
                Utils.isShowCredit = false;
                hasCreditTv.setVisibility(View.GONE);
                startActivity(new Intent(getActivity(), CreditActivity.class));
                break;
            case R.id.adviseLayout:
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.id.setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so user info replaced while the tab was hidden shows on return.
        initUserData();
    }

    private void initUserData() {
        // With no user info loaded, the header keeps what it showed before. Otherwise the ID line
        // is "ID:" followed by the uid, for example ID:1024.
        if (CityLoveApplication.getUserInfo() != null) {

            ImageLoaderSync.getInstance().displayImage(
                    CityLoveApplication.getUserInfo().getFace(),
                    my_image,
                    CityLoveApplication.getGlobalImgOptions());

            TextView name = (TextView) view.findViewById(R.id.id_name);
            name.setText(CityLoveApplication.getUserInfo().getNickname());

            TextView id = (TextView) view.findViewById(R.id.id_value);
            id.setText("ID:" + CityLoveApplication.getUserInfo().getUid());
        }

    }

}
