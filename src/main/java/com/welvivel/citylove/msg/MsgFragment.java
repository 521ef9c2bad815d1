/*
 * Shows the signed-in user's conversation list from the local chat cache, with a banner that
 * rotates through top message-hall entries every three seconds. Pull-to-refresh callbacks go
 * through loadData, which reads cached rows for the current user's uid and keeps them sorted by
 * ConversaCompare in showConversationEntities, the list handed to the adapter. A broadcast
 * receiver registered in onCreateView feeds socket updates back through the
 * UpdateMsgFragmentListener methods, which replace or patch rows in that same list. Deleting one
 * conversation or clearing all first asks the server, then removes local cache rows and broadcasts
 * a total-count update. onDestroy unregisters the receiver and stops the banner timer started in
 * onCreateView.
 */
package com.welvivel.citylove.msg;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.UpdateMsgFragmentReciever;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.adapter.ConversationAdapter;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ConversaCompare;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.listener.UpdateMsgFragmentListener;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class MsgFragment extends BaseFragment implements TitleNavView.TitleListener, PullToRefreshView.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UpdateMsgFragmentListener,
        View.OnClickListener
{
    private TitleNavView titleView;
    private PullToRefreshView mFragmentMsgLst;
    private ConversationAdapter adapter;
    /**
     * Time bound passed to the cache query; on the first load it is the newest stored time plus
     * 10, on later loads the time of the last row shown.
     */
    private String lastTime = null;
    private LinearLayout loadingLayout;
    private TextView msgInfoTv;

    /**
     * Rows currently shown, one per conversation mid; every load, update and delete edits this
     * list and then hands it to the adapter again.
     */
    private ArrayList<DBChatLstEntity> showConversationEntities = new ArrayList<DBChatLstEntity>();

    private UpdateMsgFragmentReciever updateReceiver;

    private Timer msgHallTimer;
    /**
     * Message code the timer task posts to mHandler to move the banner to its next entry.
     */
    private static final int CHANGE_MSG = 1;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the fragment, so the
     * TimerTask's messages update the views there rather than on the Timer thread.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case CHANGE_MSG:
                    // Re-reads the shared list on each tick because its size can change between
                    // ticks; an empty or null list leaves the banner as it is.
                    if (Utils.getTopMsgHallEntities() != null && Utils.getTopMsgHallEntities().size() > 0)
                    {
                        if (pos == Utils.getTopMsgHallEntities().size())
                        {
                            pos = 0;
                        }
                        // With a single entry there is nothing to rotate, so the banner text is
                        // left unchanged.
                        if (Utils.getTopMsgHallEntities().size() == 1)
                        {
                            return;
                        }

                        // The cap at 3 limits rotation to the first three entries: with five
                        // entries pos runs 0, 1, 2, then resets to 0; with two entries the size
                        // check above resets it after 0, 1.
                        if (pos == 3)
                            pos = 0;

                        SocketBroadcaseEntity entity = Utils.getTopMsgHallEntities().get(pos);
                        if (nickNameTv != null && entity.getUserinfo() !=null )
                        {
                            nickNameTv.setText(entity.getUserinfo().getNickname());
                        }

                        if (msgTopTv != null && entity.getData()!=null)
                        {
                            // Voice messages have no displayable text, so a fixed label is shown
                            // instead of getMsg().
                            if (entity.getData().getMsg_type().equals("voice"))
                            {
                                msgTopTv.setText("语音");
                            }
                            else
                            {
                                msgTopTv.setText(entity.getData().getMsg());
                            }
                        }

                        // pos is advanced only after a display, so the next tick shows the
                        // following entry.
                        pos++;

                    }

                    break;

            }
            super.handleMessage(msg);
        }
    };

    private TextView nickNameTv, msgTopTv;

    private TimerTask msgHallTimerTask;
    /**
     * Index of the next banner entry; only the handler reads or changes it.
     */
    private int pos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.city_love_msg_layout, null);
        titleView = new TitleNavView(view.findViewById(R.id.topLayout), "消息", this, false, false);
        titleView.setRightBtnText("清空");
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        msgInfoTv = (TextView) view.findViewById(R.id.msgInfoTv);
        view.setVisibility(View.VISIBLE);

        mFragmentMsgLst = (PullToRefreshView) view.findViewById(R.id.mConversationMsgLst);
        mFragmentMsgLst.setOnRefreshListener(this);
        mFragmentMsgLst.setOnItemClickListener(this);
        mFragmentMsgLst.setOnItemLongClickListener(this);

        adapter = new ConversationAdapter(getActivity(), mFragmentMsgLst);
        mFragmentMsgLst.setAdapter(adapter);

        // 设置不从网络更新数据
        CityLoveApplication.isRequestConverationNetData = false;
        mFragmentMsgLst.initRefresh(0);

        RelativeLayout msgHallRl = (RelativeLayout) view.findViewById(R.id.msgHallRl);
        msgHallRl.setOnClickListener(this);

        // 注册更新消息fragment界面
        updateReceiver = new UpdateMsgFragmentReciever();
        updateReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welvivel.citylove.update.fragment_ui");
        intentFilter.addAction("com.welvivel.citylove.update.read_state_fragment");
        intentFilter.addAction("com.welvivel.citylove.refresh_ui");
        intentFilter.addAction("com.welvivel.citylove.msgfragment.newmsgtotal.ui");
        // Paired with the unregisterReceiver call in onDestroy; the four actions cover row
        // updates, read-state updates, full refreshes and new-message totals.
        getActivity().registerReceiver(updateReceiver, intentFilter);

        nickNameTv = (TextView) view.findViewById(R.id.nickNameTv);
        msgTopTv = (TextView) view.findViewById(R.id.lstContentTv);

        // Rows and banner views are found before the timer starts, so the first tick after three
        // seconds can write to them.
        startBannerTimer();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Global flag read elsewhere to know the conversation list is on screen; it is set here
        // and cleared in onStop.
        CityLoveApplication.isCurrConversaUI = true;
    }

    @Override
    public void onClick(View v)
    {
        startActivity(new Intent(getActivity(), MsgHallActivity.class));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CityLoveApplication.isCurrConversaUI = false;
    }

    @Override
    public void onBack()
    {
    }

    @Override
    public void onTopRightEvent()
    {
        showClearConversationDialog();
    }

    /**
     * The title doubles as the connection indicator: the plain title when the socket is connected,
     * a "receiving" title otherwise.
     */
    public void onUpdateReciverMsgState(boolean isSocketConnectSucc)
    {
        if (titleView != null)
        {
            if (isSocketConnectSucc)
            {
                titleView.setTitle("消息");
            }
            else
            {
                titleView.setTitle("消息接收中...");
            }
        }

    }

    @Override
    public void onUpdateMsgFragment(final DBChatLstEntity entity)
    {
        // Called when a conversation gets a new message; the row with the same mid is replaced by
        // the incoming entity and the list is re-sorted.
        Trace.d("onUpdateMsgFragment 更新  msg:" + entity.getMsg() + " sendstate:" + entity.getSendState());
        if (msgInfoTv.getVisibility() == View.VISIBLE)
        {
            msgInfoTv.setVisibility(View.GONE);
        }
        ArrayList<DBChatLstEntity> tempLst = new ArrayList<DBChatLstEntity>();
        if (entity != null && showConversationEntities != null && showConversationEntities.size() > 0)
        {
            for (DBChatLstEntity showentity : showConversationEntities)
            {
                // Dropping any row with the same mid before appending keeps one row per
                // conversation, so a repeated update moves the row instead of duplicating it.
                if (!showentity.getMid().equals(entity.getMid()))
                    tempLst.add(showentity);
            }
        }
        showConversationEntities.clear();
        tempLst.add(entity);
        showConversationEntities.addAll(tempLst);

        // 截取 java.util.Arrays.sort 优化
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(showConversationEntities, new ConversaCompare());
        mFragmentMsgLst.setAdapter(adapter);
        adapter.setEntities(showConversationEntities);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateSendState(DBChatLstEntity entity)
    {
        // Patches an existing row in place rather than re-sorting; only the first row with a
        // matching mid is changed, and a missing row is ignored.
        if (msgInfoTv != null)
        {
            if (entity == null || entity.getMsg() == null)
                return;
            if (msgInfoTv.getVisibility() == View.VISIBLE)
            {
                msgInfoTv.setVisibility(View.GONE);
            }
            if (entity != null && showConversationEntities != null && showConversationEntities.size() > 0)
            {
                for (DBChatLstEntity showentity : showConversationEntities)
                {
                    if (showentity.getMid().equals(entity.getMid()))
                    {
                        // Send state 2 is written whatever state the incoming entity carries; the
                        // other fields are copied from it so the row shows the latest message,
                        // counts and times.
                        showentity.setSendState(2);
                        Trace.d("已经读取的状态：" + entity.getIs_read());
                        showentity.setIs_read(entity.getIs_read());
                        showentity.setMsg(entity.getMsg());
                        showentity.setMsgType(entity.getMsgType());
                        showentity.setNewMsgTotal(entity.getNewMsgTotal());
                        showentity.setSyncNetTime(entity.getSyncNetTime());
                        showentity.setLstTime(entity.getLstTime());
                        adapter.updateMsgReadState(showentity);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onRefreshFragmentUI()
    {
        Trace.d("onRefreshFragmentUI 更新");
        // loadData's mode 0 only reads the cache when the list is empty, so clearing first lets
        // the following mode-0 load rebuild it from scratch.
        showConversationEntities.clear();
        mFragmentMsgLst.initRefresh(0);
    }

    @Override
    public void onUpdateNewMsgTotalUI(DBChatLstEntity entity)
    {
    }

    @Override
    public void onRefresh(int mode)
    {
        loadData(mode);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Adapter positions are offset by one from the list index: position 1 opens the first
        // entry.
        DBChatLstEntity entity = showConversationEntities.get(position - 1);
        if (entity != null)
        {
            ChatMsgActivity.startChatMsgActivity(getActivity(), entity.getMid(), entity);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        final DBChatLstEntity entity = showConversationEntities.get(position - 1);
        if (entity != null)
        {
            // The dialog only acts on the positive button; any other close leaves the conversation
            // untouched.
            showDelConversationDialog(entity);
        }
        // Returning true consumes the long-press so no item click follows.
        return true;
    }

    private void showDelConversationDialog(final DBChatLstEntity entity)
    {
        CustomDialog customDialog = new CustomDialog(getActivity(), new CustomDialogListener()
        {

            @Override
            public void onDialogClosed(int closeType)
            {
                switch (closeType)
                {
                    case CustomDialogListener.BUTTON_POSITIVE:
                        onDelConversation(entity);
                        break;
                }
            }
        });

        customDialog.setCustomMessage("是否删除该会话？");
        customDialog.setCancelable(true);
        customDialog.setType(2);
        if (customDialog != null)
        {
            customDialog.show();
        }
    }

    private void onDelConversation(final DBChatLstEntity entity)
    {
        showProgressDialog("正在删除该会话，请稍候...");
        // The server is asked first; local cache rows are removed only after a 200 status comes
        // back.
        RequestInformation request = new RequestInformation(UrlHelper.getDelConversationUrl(entity.getMid()), "GET");
        request.setCallback(new JsonCallback<BaseEntity>()
        {

            @Override
            public void onCallback(BaseEntity callback)
            {
                cancelProgressDialog();
                if (callback != null)
                {
                    if (callback.getStat() == 200)
                    {
                        // 删除成功
                        String mid = entity.getMid();

                        // 删除数据库
                        DBChatLstManager.getInstance().delCacheLstDB(entity.getMid(), entity.getOwnerUid());
                        // Both the conversation-list cache and the per-conversation message cache
                        // are removed so neither reappears on the next load.
                        MsgDetailDBManager.getInstance().delCacheConversation(mid);

                        // 从列表中删除
                        showConversationEntities.remove(entity);
                        // 更新消息计数
                        CityLoveApplication.mContext.sendBroadcast(new Intent("com.welvivel.citylove.update.chatmsg.total.msg"));

                        adapter.setEntities(showConversationEntities);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // Any non-200 status shows the server's message and leaves both the list
                        // and the cache as they were.
                        Utils.showMessage(callback.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(AppException e)
            {
                // A network failure only dismisses the progress dialog; nothing is removed
                // locally.
                cancelProgressDialog();
            }

        }.setReturnType(BaseEntity.class));
        request.execute();
    }

    private void showClearConversationDialog()
    {
        CustomDialog customDialog = new CustomDialog(getActivity(), new CustomDialogListener()
        {

            @Override
            public void onDialogClosed(int closeType)
            {
                switch (closeType)
                {
                    case CustomDialogListener.BUTTON_POSITIVE:
                        clearMsgLst();
                        break;
                }
            }
        });

        customDialog.setCustomMessage("是否清空所有会话？");
        customDialog.setCancelable(true);
        customDialog.setType(2);
        if (customDialog != null)
        {
            customDialog.show();
        }
    }

    private void clearMsgLst()
    {
        showProgressDialog("正在清空，请稍候...");
        // Clears all conversations on the server; only on a 200 status are the local caches
        // cleared for the rows loaded in memory.
        RequestInformation request = new RequestInformation(UrlHelper.getCleanMsgUrl(), "GET");
        request.setCallback(new JsonCallback<BaseEntity>()
        {

            @Override
            public void onCallback(BaseEntity callback)
            {
                cancelProgressDialog();
                if (callback != null)
                {
                    if (callback.getStat() == 200)
                    {
                        // 删除成功

                        for (DBChatLstEntity entity : showConversationEntities)
                        {
                            String mid = entity.getMid();
                            DBChatLstManager.getInstance().delCacheLstDB(entity.getMid(), entity.getOwnerUid());
                            MsgDetailDBManager.getInstance().delCacheConversation(mid);
                        }

                        // 更新消息计数
                        CityLoveApplication.mContext.sendBroadcast(new Intent("com.welvivel.citylove.update.chatmsg.total.msg"));
                        // 清除内存
                        showConversationEntities.clear();
                        adapter.setEntities(showConversationEntities);
                        adapter.notifyDataSetChanged();
                        msgInfoTv.setText("暂无聊天消息");
                        msgInfoTv.setVisibility(View.GONE);

                    }
                    else
                    {
                        Utils.showMessage(callback.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(AppException e)
            {
                cancelProgressDialog();
            }

        }.setReturnType(BaseEntity.class));
        request.execute();
    }

    /**
     * mode 0 is the first load and mode 1 loads further cached rows after the last one shown; the
     * refresh indicator and loading layout are dismissed before the read.
     */
    private void loadData(int mode)
    {
        Trace.d("update msgFragment ");
        // Completed up front because the cache reads below are synchronous, so the spinner never
        // waits on them.
        mFragmentMsgLst.onRefreshComplete(mode);
        loadingLayout.setVisibility(View.GONE);
        // 初始加载
        if (mode == 0 && showConversationEntities.size() <= 0)
        {
            // 获取最近的一条记录时间
            lastTime = DBChatLstManager.getInstance().getRecentChatLstTime(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
            // 如果有最近记录，将时间+10
            if (lastTime != null && lastTime.trim().length() > 0)
            {
                // Raising the bound by 10 gives the query room past the newest stored time, e.g. a
                // stored "1000" is passed as "1010".
                lastTime = String.valueOf((Long.parseLong(lastTime) + 10));
            }
            Trace.d("select lastTime:" + lastTime);

            ArrayList<DBChatLstEntity> cacheData = DBChatLstManager.getInstance().getCacheLst(CityLoveApplication.getUserInfo().getUid(), lastTime);
            // 获取数据库缓存记录
            if (cacheData != null && cacheData.size() > 0)
            {
                // 更新未读消息数
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    // Guarded because the fragment may be detached or its activity finishing when
                    // this load runs.
                    getActivity().sendBroadcast(new Intent("com.welvivel.citylove.update.chatmsg.total.msg"));
                }

                msgInfoTv.setVisibility(View.GONE);
                mFragmentMsgLst.setVisibility(View.VISIBLE);
                showConversationEntities.addAll(cacheData);
                // 截取 java.util.Arrays.sort 优化
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                Collections.sort(showConversationEntities, new ConversaCompare());
                adapter.setEntities(showConversationEntities);
                adapter.notifyDataSetChanged();
            }
            else
            {
                // No cached rows means nothing more to page in, so the load-more footer is turned
                // off.
                mFragmentMsgLst.enableFooter(false);
                msgInfoTv.setText("暂无聊天消息");
                msgInfoTv.setVisibility(View.GONE);
            }
        }
        else if (mode == 1)
        {
            if (showConversationEntities != null && showConversationEntities.size() > 0)
            {
                // The list is kept sorted, so the last row's time is the cursor for the next page
                // of cached rows.
                lastTime = showConversationEntities.get(showConversationEntities.size() - 1).getLstTime();
                ArrayList<DBChatLstEntity> cacheData = DBChatLstManager.getInstance().getCacheLst(CityLoveApplication.getUserInfo().getUid(), lastTime);
                // 获取数据库缓存记录
                if (cacheData != null && cacheData.size() > 0)
                {
                    // 更新未读消息数
                    getActivity().sendBroadcast(new Intent("com.welvivel.citylove.update.chatmsg.total.msg"));

                    showConversationEntities.addAll(cacheData);
                    // Sorting again after appending keeps the last row valid as the next cursor.
                    Collections.sort(showConversationEntities, new ConversaCompare());
                    adapter.setEntities(showConversationEntities);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    mFragmentMsgLst.enableFooter(false);
                }
            }
            else
            {
                // With an empty list there is no cursor to page from, so loading more is disabled.
                mFragmentMsgLst.enableFooter(false);
            }
        }

    }

    private void startBannerTimer()
    {
        // 定时器
        if (msgHallTimerTask == null)
        {
            msgHallTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // The task runs on the Timer's own thread, so it only posts a message and
                    // leaves view changes to mHandler.
                    mHandler.sendEmptyMessage(CHANGE_MSG);
                }
            };
            msgHallTimer = new Timer();
            // 延时3秒后每隔3秒执行一次
            msgHallTimer.schedule(msgHallTimerTask, 3000, 3000);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Trace.d("ondestroy 销毁 fragment");
        // 释放
        getActivity().unregisterReceiver(updateReceiver);
        if (msgHallTimer != null)
        {
            // Cancelling stops further ticks, and removing the queued CHANGE_MSG below drops any
            // tick already posted before the cancel.
            msgHallTimer.cancel();
            msgHallTimer = null;
        }
        msgHallTimerTask = null;
        mHandler.removeMessages(CHANGE_MSG);
    }

}
