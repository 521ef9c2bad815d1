/*
 * Keeps the chat socket running as an Android service. On creation and on each start command it
 * starts the socket through a shared DealSocketMsg. It also registers, once, a connectivity
 * receiver and a socket-state receiver, and both call back into the listener methods here. A lost
 * network shuts the socket down and sets isNetError; the next reconnect event clears the flag and
 * restarts the socket. When a socket connects while the app-wide connected flag is false, missed
 * messages are fetched over HTTP and replayed through SocketMsgFilter on a worker thread.
 */
package com.welvivel.citylove.msg.socket.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.DealSocketMsg;
import com.welvivel.citylove.NetWorkReceiver;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.entity.ChatAllMsgEntity;
import com.welvivel.citylove.msg.socket.SocketConnectReceiver;
import com.welvivel.citylove.msg.socket.SocketListener;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.SocketMsgFilter;

import java.util.Timer;
import java.util.TimerTask;

public class ChatService extends Service implements NetWorkReceiver.NetWorkListener,
        SocketListener {

    private static final int TIME = 60 * 1000;
    private static final int START_RECONNECT = 101;
    private MyBinder myBinder = new MyBinder();
    private static final int UPDATE_FRAGMENT = 102;

    private DealSocketMsg dealSocketMsg;
    private NetWorkReceiver networkReceiver;
    private SocketConnectReceiver socketConnectReceiver;
    private Timer loginTimer = null;
    private TimerTask loginSchedule = null;
    private boolean isNetError = false;
    /**
     * Runs on the looper of the thread that constructs the service. START_RECONNECT clears the
     * network-error flag and broadcasts the shutdown action, which socketConnectReceiver is
     * registered for. UPDATE_FRAGMENT broadcasts a UI refresh action.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_RECONNECT:
                    isNetError = false;
                    ChatService.this.sendBroadcast(new Intent(
                            "com.welvivel.citylove.socket.shutdown"));
                    break;
                case UPDATE_FRAGMENT:
                    Intent intent = new Intent("com.welvivel.citylove.refresh_ui");
                    ChatService.this.sendBroadcast(intent);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Set while a sync request or its replay thread is running, so a second connect event during
     * that time does not start a duplicate fetch.
     */
    private boolean isLoadSyncData = false;

    public void MyMethod() {
        Trace.d("ChatService-->MyMethod()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Trace.d("ChatService-->onBind()");
        return myBinder;
    }

    /**
     * Lets a client bound in the same process reach this service instance directly through
     * getService1.
     */
    public class MyBinder extends Binder {
        public ChatService getService1() {
            return ChatService.this;
        }

    }

    @Override
    public void onCreate() {
        Trace.d("ChatService-->onCreate()");
        super.onCreate();
        createConn();
    }

    @Override
    public void onNetWorkReconn() {
        // Acts only after onNetWorkError has set isNetError, so repeated connectivity broadcasts
        // while online do not restart the socket. Clearing the flag first keeps later duplicates
        // out.
        if (isNetError) {
            isNetError = false;
            if (dealSocketMsg != null) {
                dealSocketMsg.startSocket();
            }
        }
    }

    @Override
    public void onNetWorkError() {
        // Only the first error in a run shuts the socket down. It also clears the app-wide
        // connected flag, so the next onSocketConnected triggers a message sync.
        if (!isNetError) {
            isNetError = true;
            Utils.isSocketConnected = false;
            SocketManager.getInstance(this).shutdown();
        }

    }

    @Override
    public void onSocketConnected() {
        // The flag is read before it is set to true below; swapping the order would stop the sync
        // after a disconnect from ever running.
        if (!Utils.isSocketConnected) {
            loadSyncData();
        }
        ChatRoomManager.getInstance().reconnSocket();
        Utils.isSocketConnected = true;
        Utils.isSocketLogin = false;
    }

    @Override
    public void onSocketInterruptConnected() {
        // Skipped while Utils.isAgainLogin is set. When the network itself is down, the restart is
        // left to onNetWorkReconn; otherwise the socket is shut down and started again at once.
        if (!Utils.isAgainLogin) {
            Utils.isSocketConnected = false;
            if (!isNetError) {
                Trace.d("chat service onSocketInterruptConnected");
                SocketManager.getInstance(ChatService.this).shutdown();
                if (dealSocketMsg != null) {
                    dealSocketMsg.startSocket();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Trace.d("ChatService-->onStartCommand()");
        // Also runs on every start command, so a new start request starts the socket again without
        // registering the receivers a second time.
        createConn();
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * Runs on creation and on every start command. The DealSocketMsg is created once and reused,
     * and the two receivers are registered once, until onDestroy.
     */
    private void createConn() {
        if (dealSocketMsg == null) {
            dealSocketMsg = new DealSocketMsg();
        }
        // The notify context is refreshed and startSocket is called on every pass, even when the
        // DealSocketMsg already existed.
        dealSocketMsg.setNotifyContext(this);
        dealSocketMsg.startSocket();
        // A non-null networkReceiver marks that both receivers are registered, since they are set
        // up together below.
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new NetWorkReceiver();
        networkReceiver.setListener(this);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter2);

        socketConnectReceiver = new SocketConnectReceiver();
        socketConnectReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        // This is also the action that the handler's START_RECONNECT case broadcasts.
        intentFilter.addAction("com.welvivel.citylove.socket.shutdown");
        intentFilter.addAction("com.welvivel.citylove.socket.connect");
        registerReceiver(socketConnectReceiver, intentFilter);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Trace.d("ChatService-->onStart()");
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Trace.d("ChatService-->onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Trace.d("ChatService-->onDestroy()");
        // Both receivers were registered together, so this one null check covers unregistering
        // both.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            unregisterReceiver(socketConnectReceiver);
        }
        super.onDestroy();
        // Leaves the foreground state and removes its notification, if one was shown.
        stopForeground(true);
    }

    private void loadSyncData() {
        // Guards against overlapping syncs; the flag is cleared in onFailure or when the replay
        // thread in dealSyncData finishes.
        if (isLoadSyncData) {
            return;
        }
        isLoadSyncData = true;
        // The last stored server time for the logged-in user's numeric uid is passed to UrlHelper
        // to build the sync URL.
        String time = DBChatLstManager.getInstance().getChatServerTime(
                Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
        String url = UrlHelper.getSyncChatMsg(time);
        RequestInformation request = new RequestInformation(url, "GET");
        request.setCallback(new JsonCallback<ChatAllMsgEntity>() {
            @Override
            public void onCallback(ChatAllMsgEntity callback) {
                dealSyncData(callback);
            }

            @Override
            public void onFailure(AppException ae) {
                isLoadSyncData = false;
            }
        }.setReturnType(ChatAllMsgEntity.class));

        request.execute();
    }

    private void dealSyncData(final ChatAllMsgEntity callback) {
        new Thread() {
            @Override
            public void run() {
                // Runs on its own thread. Replay happens only for a stat of 200 and a non-null
                // list; any other reply just clears the guard below.
                if (callback != null
                        && callback.getStat() == 200
                        && callback.getList() != null) {
                    // This is a separate DealSocketMsg from the service's own, set up with
                    // setNotification(false, batch size) before the items are fed in.
                    DealSocketMsg dealMsg = new DealSocketMsg();
                    dealMsg.setNotifyContext(ChatService.this);
                    SocketMsgFilter msgFilter = new SocketMsgFilter(null, dealMsg);
                    dealMsg.setNotification(false, callback.getList().size());
                    for (int i = 0; i < callback.getList().size(); i++) {
                        // Each item is turned back into a JSON string because filterMsg takes a
                        // string; a list of 3 makes 3 filterMsg calls in list order.
                        msgFilter.filterMsg(JsonParser.serializeToJson(callback.getList().get(i)));
                    }
                }
                // Reached after a replay and after a non-200 or empty reply, so neither outcome
                // blocks the next sync.
                isLoadSyncData = false;
            }

        }.start();
    }

}
