/*
 * Bridges the live room's MQTT channel and the shared reply presenter through one process-wide
 * instance. Creating it starts a background connect. Success reaches the main-thread handler
 * either directly or through a connection-status broadcast; if neither arrives within 5.1 seconds,
 * a timeout message fires onTimeout. Incoming payloads enter through dispatchMessage, are parsed
 * on the main thread and routed by action code to text replies, presence updates or the command
 * listener. Outgoing messages go through onRequestError, which publishes on an IO thread, and
 * clearListener tears the instance down so a later getInstance with a config builds a fresh one.
 */
package cn.soldalix.groups.trtc_live.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.MessageDispatcher;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.trtc.BaseReplyPresenter;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * MQTT请求 处理器
 */
public class MqttMsgHandler extends BaseReplyPresenter implements MqttManager.MqttEventListener, Response.ResponseListener {
    /**
     * Shared singleton; it is set by getInstance and cleared by clearListener.
     */
    private static MqttMsgHandler instance;
    private final MqttManager mqttManager;
    /**
     * Non-null exactly while the status receiver is registered, which also keeps a second
     * registration from happening.
     */
    private MqttInitChangeReceive initChangeReceiver;
    /**
     * May be null, so every call through it is guarded.
     */
    private ConnectionListener listener3;

    /**
     * Set by clearListener, after which queued handler messages and late broadcasts are ignored.
     */
    public boolean destroyed = false;
    /**
     * Becomes true only on the main thread when message 2 is handled; it stops the timeout from
     * firing and blocks re-arming the receiver.
     */
    public boolean connected;

    private MqttMsgHandler(Context context, ConnectionConfig config, ConnectionListener listener3) {
        super(context, config);
        new AtomicInteger();
        this.listener3 = listener3;
        MessageDispatcher messageDispatcher = new MessageDispatcher(MGApp.getInstance().getApplicationContext());
        mqttManager = new MqttManager(getContext(), this, messageDispatcher, null, "cn.soldalix.classtree.action.TRTC_PING");
        // The manager is put into state 2 before the first connect attempt below.
        mqttManager.setState(2);

        // connect4 posts to messageHandler. Field initializers run right after super(), before the
        // rest of this constructor body, so the handler already exists at this point.
        connect4();
    }

    /**
     * A null config only looks up the current instance and may return null; a non-null config
     * creates the instance if needed. The config and listener are used only on that first creation
     * and ignored afterwards.
     */
    public static MqttMsgHandler getInstance(@Nullable ConnectionConfig config, ConnectionListener listener3) {
        if (null == config) {
            return instance;
        }

        if (instance == null) {
            synchronized (MqttMsgHandler.class) {
                if (instance == null) {
                    instance = new MqttMsgHandler(MGApp.getInstance(), config, listener3);
                }
            }
        }
        return instance;
    }

    /**
     * Maps action codes to labels used in log text. Codes not listed, such as 11, return null,
     * which string concatenation prints as "null".
     */
    private String getActionName(Integer action) {
        switch (action) {
            case 0:
                return "IM";
            case 1:
                return "同步屏幕";
            case 2:
                return "踢出";
            case 3:
                return "是否可以发言";
            case 4:
                return "举手";
            case 5:
                return "加入";
            case 6:
                return "退出";
            case 7:
                return "直播状态改变";
            case 8:
                return "是否可以举手";
            case 9:
                return "是否允许弹幕";
            case 15:
                return "是否允许连麦";
            case 16:
                return "连麦申请";
            case 17:
                return "是否允许分享";
            case 18:
                return "是否允许成员列表";
            case 19:
                return "全部断开连麦";
            case 12:
                return "房间信息初始化";
            case 13:
                return "拉取在线用户信息";
            case 14:
                return "用户退出/加入指令";
            case 10:
                return "是否允许评论";
            default:
                break;
        }
        return null;
    }

    private void notifyConnectStatus(boolean isConnected) {
        if (null == listener3) {
            return;
        }
        listener3.onConnectStatusChanged(isConnected);
    }

    private void logMessage(String message) {
    }

    /**
     * Waits for the manager's connection-status broadcast after a connect attempt that did not
     * report success immediately.
     */
    public class MqttInitChangeReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (destroyed) {
                return;
            }

            if (null != mqttManager) {
                // Only a broadcast that finds the manager connected counts. The receiver then
                // posts message 2 and removes itself, so later status changes are not heard here.
                if (mqttManager.isConnected3()) {
                    messageHandler.sendEmptyMessage(2);
                    unregisterStatusReceiver();
                    return;
                }
            }
        }
    }

    /**
     * Registered with the presenter's context; the null check keeps a single receiver even if
     * connect4 runs again.
     */
    private void registerStatusReceiver() {
        if (null == initChangeReceiver) {
            this.initChangeReceiver = new MqttInitChangeReceive();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");
            getContext().registerReceiver(initChangeReceiver, filter);
        }
    }

    /**
     * Clearing the field after unregistering lets a later failed connect register a new receiver.
     */
    private void unregisterStatusReceiver() {
        if (null != initChangeReceiver) {
            Context arg = getContext();
            if (null != arg) {
                arg.unregisterReceiver(initChangeReceiver);
            }
            initChangeReceiver = null;
        }
    }

    /**
     * Serves as the outgoing send path. The payload is parsed only to name its action in the log,
     * and the raw string is published unchanged.
     */
    @Override
    public void onRequestError(final int messageType, final String msg) {
        io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                LiveRoomResp.LiveRoomInfo liveRoomInfo = LiveRoomResp.LiveRoomInfo.parseJson(msg);
                if (null != liveRoomInfo) {
                    logMessage("sendMessage() messageType:" + messageType + " ## 「发送" + getActionName(liveRoomInfo.action) + "消息」" + msg);
                }
                // When the client is not connected, the message is dropped without retry or error.
                if (mqttManager.isConnected3()) {
                    // String.getBytes() here uses the platform default charset.
                    mqttManager.publish("sys/streaming", msg.getBytes(), null, null, null);
                }
            }
        });
    }

    @Override
    public void onRequestResult(int messageType, String msgJson, String fromClientId) {
        // When reached through message 3, messageType is the payload's own action field, so action
        // 0 (IM) becomes a text reply and every other action is treated as a command.
        if (messageType == 0) {
            dispatchTextReply(msgJson);
        } else {
            handleCommand(msgJson, fromClientId);
        }
    }

    /**
     * Safe to call from any thread: the payload is handed to the main-looper handler as message 3
     * and parsed there.
     */
    public void dispatchMessage(String payload) {
        Message message = Message.obtain();
        message.what = 3;
        message.obj = payload;
        messageHandler.sendMessage(message);
    }

    public void handleCommand(String msgJsonStr, String fromClientId) {
        if (null == listener) {
            return;
        }

        LiveRoomResp.LiveRoomInfo subJsonObject = LiveRoomResp.LiveRoomInfo.parseJson(msgJsonStr);

        Integer action = subJsonObject.action;

        String desc = getActionName(action);
        logMessage("「直播MQTT指令【" + desc + "】」## fromClientId：" + fromClientId + "; msgJsonStr: " + msgJsonStr);
        // Action 14 is the user join/leave instruction and updates presence locally; every other
        // action goes to the command listener.
        if (action != 14) {
            listener.onCommand(action, subJsonObject, fromClientId);
        } else {
            if (null == liveHelper) {
                return;
            }
            LiveRoomResp.LiveParticipant userInfo = subJsonObject.user;
            if (null != userInfo) {
                // Status "d" marks the client offline. Any other status, including null, stores
                // the participant record first and then marks the client online.
                if ("d".equals(userInfo.status)) {
                    liveHelper.setOffline(userInfo.clientId);
                } else {
                    liveHelper.updateOnlineMember(userInfo.clientId, userInfo);
                    liveHelper.setOnline(userInfo.clientId);
                }
            }
        }
    }

    @Override
    public boolean isActive() {
        // Reports the live MQTT link state rather than the connected flag, so it turns false again
        // if the link drops.
        return mqttManager != null && mqttManager.isConnected3();
    }

    @Override
    public void clearListener() {
        unregisterStatusReceiver();
        // Marked destroyed before anything else so that handler messages still queued are dropped.
        destroyed = true;
        // Clearing the singleton means the next getInstance call with a config creates a new
        // handler and connection.
        instance = null;
        if (null == mqttManager) {
            return;
        }
        // super.clearListener runs only when a manager exists.
        mqttManager.disableConnect(false);
        super.clearListener();
    }

    public interface ConnectionListener {
        void onConnectStatusChanged(boolean isConnected);
        void onTimeout();
    }

    /**
     * Runs on the RxJava IO scheduler because it sleeps and connects in a blocking way.
     */
    public void connect4() {
        io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (mqttManager != null) {
                    // Any previous connection is shut down, and the 200 ms pause gives it time
                    // before a new one opens.
                    mqttManager.disableConnect(false);
                    Utility.sleepQuietly(200L);
                }

                // The server address comes from getRoleType(); an empty value aborts without
                // posting a timeout, so onTimeout is not called in that case.
                String serverURI = UserInfo.getInstance().getRoleType();
                if (StringUtils.isEmpty(serverURI)) {
                    FileLogger.warn("CoreServiceEvent", "connected but mqttServerURI is NULL.");
                    return;
                }
                if (!serverURI.startsWith("tcp://")) {
                    serverURI = "tcp://" + serverURI;
                }
                UserInfo userInfo = UserInfo.getInstance();
                String userId = userInfo.getUserId();
                String userName = userInfo.getUserName();

                String clientName;
                // An alias from the feature flags replaces the user name when one resolves;
                // otherwise the plain user name is used.
                String resolveMqttClientName = AppConfig2.FeatureFlags.resolveAlias(userName);

                if (resolveMqttClientName != null) {
                    clientName = resolveMqttClientName;
                } else {
                    clientName = userName;
                }

                String clientId = VideoMeetingLogic.getUserTag();

                String phone = userInfo.getPhone();
                // A return of 100 is treated as an immediate successful connection; any other
                // value means waiting for the status broadcast.
                int messageType = mqttManager.connect3(serverURI, clientId, clientName, phone, userId);

                if (100 != messageType) {
                    // The watcher and timeout are armed only once per wait: not while a receiver
                    // is already registered and not after success.
                    if (null == initChangeReceiver && !connected) {
                        registerStatusReceiver();
                        // Any pending timeout is replaced, so the 5100 ms window always restarts
                        // from this attempt.
                        if (messageHandler.hasMessages(4)) {
                            messageHandler.removeMessages(4);
                        }
                        messageHandler.sendEmptyMessageDelayed(4, 5100);
                    }
                    return;
                }
                messageHandler.sendEmptyMessage(2);
            }
        });
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
    }

    // 在主线程处理连接成功、收到的指令和连接超时
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so connected and the listener callbacks are always touched on
        // the main thread.
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            String msgJson;
            switch (msg.what) {
                case 2: // 连接成功，重置失败状态
                    connected = true;
                    notifyConnectStatus(true);
                    // A success cancels the pending timeout so onTimeout cannot follow it.
                    if (messageHandler.hasMessages(4)) {
                        messageHandler.removeMessages(4);
                    }

                    break;
                case 3: // 处理IM推送的消息
                    msgJson = (String) msg.obj;
                    int action;
                    String fromClientId;
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(msgJson).getAsJsonObject();
                        action = jsonObject.get("action").getAsInt();
                        // When the payload has no sender field, this client's own user tag is
                        // used.
                        fromClientId = jsonObject.has("fromClientId") ? jsonObject.get("fromClientId").getAsString() : VideoMeetingLogic.getUserTag();
                        onRequestResult(action, msgJson, fromClientId);
                    } catch (Exception e) {
                        logMessage("「警告！指令处理出错」" + "## processMessage fromJson error" + e.getMessage());
                        break;
                    }
                    break;
                case 4: // 连接超时
                    // A timeout that arrives after success is ignored.
                    if (connected) {
                        return;
                    }
                    logMessage("「警告！MQ 连接超时」## ");

                    if (null != listener3) {
                        listener3.onTimeout();
                    }
                    break;
            }
        }
    };
}
