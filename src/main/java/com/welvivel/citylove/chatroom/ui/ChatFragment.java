/*
 * Shows the room's public text messages in a ListView, read from the ChatRoomManager singleton.
 * When the view is created, the fragment loads the manager's list and registers itself as the
 * manager's public chat listener, so every onUpdateChatMsg reloads that list into one reused
 * adapter. If the list is empty, a prompt is shown instead. Touches and taps on the list are
 * reported through the hidden listener, and scroll position is reported through the scroll
 * listener. onDestroy unregisters the fragment only if it is still the registered listener.
 */
package com.welvivel.citylove.chatroom.ui;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgEntity;
import com.welvivel.citylove.chatroom.listener.ChatRoomHiddenListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomOperateListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomPublicChatListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomScrollListener;
import com.welvivel.citylove.chatroom.ui.widget.MsgTextView;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;

import java.util.ArrayList;

public class ChatFragment extends BaseFragment implements View.OnClickListener, ChatRoomPublicChatListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String NICKNAME_TAG = "_nickname";
    private static final String HEAD_TAG = "_head";

    private RelativeLayout chatLogRl;
    private ListView mFragmentChatLst;
    private TextView promptTv;
    private EnhancedQuickAdapter<ChatRoomMsgEntity> mAdapter;
    private ArrayList<ChatRoomMsgEntity> textEntities;
    /**
     * Only the first non-empty load jumps to the last message. Later reloads leave the user's
     * scroll position alone.
     */
    private boolean isFirstLoad = true;
    private ChatRoomHiddenListener listener;
    private ChatRoomScrollListener scrollListener;
    private ChatRoomOperateListener operaListener;

    /**
     * With this constructor all three listener fields stay null, so the hidden and scroll
     * callbacks are skipped, because each call site checks for null.
     */
    public ChatFragment() {

    }

    public ChatFragment(ChatRoomHiddenListener listener, ChatRoomScrollListener scrollListener, ChatRoomOperateListener listener1) {
        this.listener = listener;
        this.scrollListener = scrollListener;
        this.operaListener = listener1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // The layout is inflated with a null parent. If inflation throws, the trace is printed
            // and onCreateView returns null.
            view = inflater.inflate(R.layout.chat_room_chat_layout, null);

            chatLogRl = (RelativeLayout) view.findViewById(R.id.chatLogRl);

            promptTv = (TextView) view.findViewById(R.id.promptTv);
            promptTv.setOnClickListener(this);
            promptTv.setText(R.string.dating_theme_prompt);

            mFragmentChatLst = (ListView) view.findViewById(R.id.chatLst);
            // Returning false lets the ListView still handle the touch, so scrolling and item
            // clicks keep working while the hidden callback fires.
            mFragmentChatLst.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (listener != null) {
                        listener.onStateContentHidden();
                    }
                    return false;
                }
            });
            mFragmentChatLst.setOnItemClickListener(this);
            mFragmentChatLst.setOnScrollListener(this);

            // Must run after chatLogRl has been assigned above, because showChatUI dereferences
            // it.
            showChatUI();
            loadData();
        } catch (InflateException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onUpdateChatMsg() {
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onStateContentHidden();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            // This counts the items below the last visible row. With 20 items and the last visible
            // row at 17: 20-1-17 = 2, which is more than 1, so true is passed. At row 18 the count
            // is 1, so false is passed. The bottom indicator therefore appears only when at least
            // two items are hidden below.
            if (view.getCount() - 1 - view.getLastVisiblePosition() > 1) {
                scrollListener.onShowChatScrollBottom(true);
            } else {
                scrollListener.onShowChatScrollBottom(false);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only promptTv registers this fragment as its click listener in this class, and both
            // branches only log.
            case R.id.rootLayout:
                Trace.d("onclick rootLayout");
                break;
            case R.id.promptTv:
                Trace.d("onclick promptTv");
                break;
        }
    }

    public void showChatUI() {
        chatLogRl.setVisibility(View.VISIBLE);
        ChatRoomManager.getInstance().setGuestShow(false);
    }

    public void setChatMsg(String msg) {
    }

    public void hiddentMsgNotice() {
    }

    /**
     * Does nothing until onCreateView has set the list. Each call re-registers this fragment with
     * the manager, so later message updates come back through onUpdateChatMsg.
     */
    private void loadData() {
        if (mFragmentChatLst != null) {
            if (ChatRoomManager.getInstance().getTextEntities() != null &&
                    ChatRoomManager.getInstance().getTextEntities().size() > 0) {
                // Holds the list the manager returned. The adapter and onScrollBottom both work on
                // it.
                textEntities = ChatRoomManager.getInstance().getTextEntities();
                setViewData();
                if (isFirstLoad) {
                    isFirstLoad = false;
                    mFragmentChatLst.setSelection(textEntities.size() - 1);
                }
            } else {
                // An empty or null list hides the ListView and shows the prompt text instead.
                mFragmentChatLst.setVisibility(View.GONE);
                promptTv.setVisibility(View.VISIBLE);
            }
            ChatRoomManager.getInstance().setPublicChatListener(this);
        }
    }

    // 聊天消息列表
    private void setViewData() {
        // Reverses the empty-state layout in case an earlier load had hidden the list.
        mFragmentChatLst.setVisibility(View.VISIBLE);
        promptTv.setVisibility(View.GONE);

        // The adapter is built only once. Later loads hand the new list to replaceAll, so the
        // ListView keeps the same adapter.
        if (mAdapter == null) {
            mAdapter = new EnhancedQuickAdapter<ChatRoomMsgEntity>(getActivity(), R.layout.chat_content_item, textEntities) {
                @Override
                protected void convert(BaseAdapterHelper helper, ChatRoomMsgEntity item, boolean itemChanged) {
                    MsgTextView msgTv = (MsgTextView) helper.retrieveView(R.id.contentTv);
                    msgTv.initData(item, operaListener);
                    // 有礼物图片时显示
                    if (item.getData() != null && item.getData().getImg() != null) {
                        helper.setVisible(R.id.giftLl, true);
                        helper.setImageUrl(R.id.gift_img, item.getData().getImg());
                    } else {
                        helper.setVisible(R.id.giftLl, false);
                    }
                }
            };
            mFragmentChatLst.setAdapter(mAdapter);
        } else {
            mAdapter.replaceAll(textEntities);
        }
    }

    // 滚动到最底部
    public void onScrollBottom() {
        // Does nothing before the view exists or when there are no messages. Otherwise it selects
        // the last index.
        if (mFragmentChatLst != null && textEntities != null &&
                textEntities != null && textEntities.size() > 0) {
            mFragmentChatLst.setSelection(textEntities.size() - 1);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the listener only if the manager still points at this instance, so a newer
        // fragment's registration is not wiped.
        if (ChatRoomManager.getInstance().getPublicChatListener() == this) {
            ChatRoomManager.getInstance().setPublicChatListener(null);
        }
        super.onDestroy();
    }
}
