/*
 * Runs a single shared object that joins a live drawing session over MQTT and relays classroom
 * events both ways. Each outgoing action builds a ClassroomMessage with a numeric command string,
 * turns it into JSON and publishes it to the sys/painter topic, but only while the link reports
 * connected; otherwise it returns quietly, or returns false. Incoming payloads reach
 * dispatchMessage, which parses them back into ClassroomMessage and turns each known command into
 * a local broadcast that carries the message JSON. connect must run before the senders: it resets
 * the per-session state that dispatchMessage reads, opens the link and publishes a join message. A
 * few calls go over HTTP through a server proxy that is rebuilt when the logged-in phone changes,
 * and onResponse opens the drawing screen for one request id.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.PainterServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PersonGroupUserInfo;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * vc业务逻辑类
 */
public class PainterManager extends BaseLogic implements Response.ResponseListener, MqttManager.MqttEventListener {

    /**
     * Cancel flag set by cancelConnect and checked by connect before each join attempt, so a
     * pending connect can be abandoned between retries.
     */
    private boolean stopped;

    /**
     * Created once in the constructor and reused for every session, so connect and disconnect act
     * on the same client.
     */
    private MqttManager mqttManager;

    private static PainterManager instance;
    /**
     * Last online count reported by a command "7" message; connect resets it to 0.
     */
    private int onlineCount;

    /**
     * Phone number recorded when the server proxy was last built; getInstance compares it with the
     * current phone to decide whether to rebuild.
     */
    private static String cachedUserId;
    /**
     * Static, so the HTTP engine and proxy are shared across calls and survive until getInstance
     * replaces them.
     */
    private static IRetrofitEngineProxy retrofitProxy;
    private static PainterServer painterServer;
    /**
     * Session values captured by connect and read by dispatchMessage when a leave (command "8")
     * arrives, to decide whether to mark the local message record.
     */
    private String groupId;
    private int roleType;
    private String answerStatus;
    /**
     * Ensures the leave-time database update runs at most once per connect, even if several leave
     * messages arrive.
     */
    private boolean answerReported;
    /**
     * Runs work handed to runAsync, such as sendDoodleAsync.
     */
    private final ThreadPoolExecutor executor;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    private PainterManager(Context context) {
        super(context);
        // Bounded queue of 20: with 2 core threads busy, tasks 3 to 22 wait in the queue, tasks 23
        // to 30 each start an extra thread up to the maximum of 10, and a 31st concurrent task is
        // rejected by the executor's default policy, which throws RejectedExecutionException from
        // submit.
        LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(20);
        // Threads beyond the core two exit after 30 seconds idle.
        executor = new ThreadPoolExecutor(2, 10, 30, TimeUnit.SECONDS, blockingQueue);
        // The MQTT client is set up before the HTTP proxy, so it exists even when no HTTP engine
        // is available.
        initMqtt();
        IRetrofitEngineProxy retrofitEngine = MGApp.getRetrofitEngine(context);
        // The static proxy is overwritten even with null; cachedUserId and painterServer are set
        // only when an engine exists, leaving getPainterServer and getInstance to build the server
        // later.
        retrofitProxy = retrofitEngine;
        if (retrofitEngine != null) {
            cachedUserId = UserInfo.getInstance().getPhone();
            painterServer = retrofitEngine.createHttpServer(ApiUrls.getBaseUrl(), MGApp.buildCommonHeaders(context), PainterServer.class);
        }
    }

    /**
     * Uses the application context so the broadcast does not depend on the lifetime of whichever
     * context created the singleton.
     */
    private void sendLocalBroadcast(Intent e) {
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(e);
    }

    /**
     * Chooses which drawing screen to open for a message; the shared vc-screen preference is
     * switched to disabled before any screen starts.
     */
    private void startPainterActivity(String groupNumber, String id, int allowVcScreenBottom, String groupId, String userId) {
        AppPrefs.setVcScreen(getContext(), Constants.ToggleFlag.DISABLED.intValue());
        // groupNumber is passed for both of the last two lookup arguments.
        String latestUserType = ContentQueries.GroupMember.getLatestUserType(getContext(), groupId, groupNumber, groupNumber);
        // A stored user type of "2" always gets the member screen, whatever allowVcScreenBottom
        // says.
        if ("2".equals(latestUserType)) {
            getContext().startActivity(NormalActivity.buildVcMemberIntent(getContext(), id, groupId));
        } else {
            // Any value other than ENABLED opens the standard screen; note that buildVcIntent
            // takes groupId before id, while the other two builders take id first.
            if (Constants.ToggleFlag.ENABLED.intValue() != allowVcScreenBottom) {
                getContext().startActivity(NormalActivity.buildVcIntent(getContext(), groupId, id, userId));
            } else {
                getContext().startActivity(NormalActivity.buildVcBottomScreenIntent(getContext(), id, groupId));
            }
        }
    }

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return PainterManager
     */
    public static PainterManager getInstance(Context context) {
        // Double-checked creation: only the first caller's context is used to build the instance;
        // later contexts are used only when the server proxy is rebuilt below.
        if (instance == null) {
            synchronized (PainterManager.class) {
                if (instance == null) {
                    instance = new PainterManager(context);
                }
            }
        }
        // Read on every call so a change of logged-in phone is noticed without recreating the
        // singleton.
        String user_id = UserInfo.getInstance().getPhone();
        // Rebuilds the server proxy when none exists or when the logged-in phone differs from the
        // one recorded at the last build. The common headers are built again with it.
        // cachedUserId is recorded when the constructor or this method builds the proxy.
        if ((painterServer == null) || (cachedUserId != null && !cachedUserId.equals(user_id))) {
            synchronized (PainterManager.class) {
                if ((painterServer == null) || (cachedUserId != null && !cachedUserId.equals(user_id))) {
                    IRetrofitEngineProxy retrofitEngine = MGApp.getRetrofitEngine(context);
                    // When the engine is unavailable nothing changes and the old server, possibly
                    // null, stays in place.
                    if (retrofitEngine != null) {
                        retrofitProxy = retrofitEngine;
                        cachedUserId = user_id;
                        painterServer = retrofitEngine.createHttpServer(ApiUrls.getBaseUrl(), MGApp.buildCommonHeaders(context), PainterServer.class);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Lazily builds the server if neither the constructor nor getInstance managed to; unlike
     * getInstance it does not record cachedUserId, and it can still return null when no engine
     * exists.
     */
    private PainterServer getPainterServer() {
        if (painterServer == null) {
            synchronized (PainterManager.class) {
                if (painterServer == null) {
                    IRetrofitEngineProxy retrofitEngine = MGApp.getRetrofitEngine(getContext());
                    if (retrofitEngine != null) {
                        painterServer = retrofitEngine.createHttpServer(ApiUrls.getBaseUrl(), MGApp.buildCommonHeaders(getContext()), PainterServer.class);
                    }
                }
            }
        }
        return painterServer;
    }

    private void initMqtt() {
        MessageDispatcher messageDispatcher = new MessageDispatcher(MGApp.getInstance().getApplicationContext());
        // This object is registered as the event listener, and incoming messages go through a
        // MessageDispatcher built on the application context.
        mqttManager = new MqttManager(getContext(), this, messageDispatcher, null, "cn.soldalix.classtree.action.VC_PING");
        mqttManager.setState(1);
    }

    /**
     * 发送分数给其他人
     * @param singlePoint 单选分数
     * @param multiplePoints 多选分数
     * @param msgId 对应的 msgID
     */
    public void sendTeamScore(int singlePoint, int multiplePoints, String msgId) {
        // Same guard as every MQTT sender here: without a live connection the call does nothing.
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        // The message id travels in the canvas field for this command.
        message.setCanvas(msgId);
        message.setCommand("25");
        // Two entries keyed by the selection-mode constants; Gson writes integer map keys as JSON
        // strings, so receivers see string keys in the extension JSON.
        Map<Integer, Integer> map = new HashMap<>(2);
        map.put(Constants.SelectionMode.SINGLE, singlePoint);
        map.put(Constants.SelectionMode.MULTIPLE, multiplePoints);
        message.setExtensionJson(GsonUtil.getGson().toJson(map));
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * 发送涂鸦
     *
     * @param containId 画布id
     * @param backgroundIndex 背景图的编号
     * @param taskId 文件id（关联）
     * @param screenWidth 手机宽度
     * @param screenHeight 手机高度
     */
    public void sendDoodle(int backgroundIndex, String containId, String taskId, int screenWidth, int screenHeight) {
        // A clean (command "4") is published first, so receivers clear the canvas before the new
        // background arrives in the command "3" message.
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        sendCleanDefault(containId, taskId);
        ClassroomMessage message = new ClassroomMessage();
        ClassroomMessage.Background background = new ClassroomMessage.Background();
        background.setIndex(backgroundIndex);
        // Background carries only an index here; sendDoodleAsync sends a picture URL instead.
        message.setBackground(background);
        message.setScreenWidth(screenWidth);
        message.setScreenHeight(screenHeight);
        // The task id travels in the role field, as in most senders.
        message.setRole(taskId);
        message.setCommand("3");
        message.setCanvas(containId);
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * 异步线程任务
     */
    public void runAsync(Runnable task) {
        // submit wraps the task, so an exception thrown inside it is kept in the returned Future
        // rather than reaching the thread; the Future is discarded here.
        executor.submit(task);
    }

    /**
     * Publishes the given string unchanged; the caller is responsible for it being a valid
     * message.
     */
    public void publishRaw(String data) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        mqttManager.publish("sys/painter", data.getBytes(), null, null, null);
    }

    public void sendStartAnswer(String containId, int backgroundIndex) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        ClassroomMessage.Background background = new ClassroomMessage.Background();
        background.setIndex(backgroundIndex);
        message.setBackground(background);
        // Only canvas, background index and command are sent; no task id is included.
        message.setCommand("27");
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public void sendShowExplain(String containId, int backgroundIndex, boolean openAnswer, boolean openAnalysis) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        ClassroomMessage.Background background = new ClassroomMessage.Background();
        background.setIndex(backgroundIndex);
        message.setBackground(background);
        message.setCommand("24");

        // The two flags are sent as a JSON object inside the extension field.
        PushContent.AnswerSettings answerSettings = new PushContent.AnswerSettings();
        answerSettings.openAnalysis = openAnalysis;
        answerSettings.openAnswer = openAnswer;

        message.setExtensionJson(GsonUtil.getGson().toJson(answerSettings));
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public void sendPraxisResult(String containId, PushContent.ScoreStats scoreStats) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        // scoreStats must not be null, since its toJson is called directly.
        message.setExtensionJson(scoreStats.toJson());
        message.setCommand("28");
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * 发送 模式改变
     */
    public void sendModifyFlag(String data, MessageWrapper messageWrapper, Response.ResponseListener listener) {
        // Goes over HTTP rather than MQTT, so it does not need a live MQTT connection.
        Request request = new Request();
        // onResponse does nothing for this id; this object is passed along with the caller's
        // listener.
        request.setRequestId(7432);
        request.setData(data);
        // Uses getPainterServer so the server is built on demand; retrofitProxy must already be
        // non-null.
        retrofitProxy.enqueue(getPainterServer().vcModifyFlag(messageWrapper), getContext(), request, this, listener);
    }

    /**
     * 发送清屏
     */
    public void sendCleanDefault(String containId, String taskId) {
        // Null userId means the clean message carries no user id.
        sendClean(containId, taskId, null);
    }

    public void queryClassroomPlaceIp(String data, String schoolId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(7429);
        request.setData(data);
        Map<String, String> map = new HashMap<>();
        // An empty or null schoolId sends an empty query map.
        if (!StringUtils.isEmpty(schoolId)) {
            map.put("groupId", schoolId);
        }
        // Reads painterServer directly rather than through getPainterServer, so it relies on the
        // server having been built by the constructor or getInstance.
        retrofitProxy.enqueue(painterServer.queryClassroomPlaceIpAddress(map), getContext(), request, this, listener);
    }

    /**
     * 发送清屏
     * @param containId 画布id
     * @param taskId 文件id
     * @param userId 用户id
     */
    public void sendClean(String containId, String taskId, String userId) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("4");
        message.setRole(taskId);
        // The user id is included only when non-empty, which lets the same command clear for
        // everyone or name one user.
        if (!StringUtils.isEmpty(userId)) {
            message.setUserId(userId);
        }
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * 异步发送涂鸦
     *
     * @param url 服务器存储路径， 图片url
     * @param containId 画布id， 唯一
     * @param taskId 作业id, 唯一
     * @param screenWidth 屏幕宽度
     * @param screenHeight 屏幕高度
     */
    public void sendDoodleAsync(final String url, final String containId, final String taskId, final int screenWidth, final int screenHeight) {
        // The connection check runs on the worker thread at execution time, so a link that drops
        // while the task waits in the queue causes it to do nothing.
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (null == mqttManager || !mqttManager.isConnected3()) {
                    return;
                }
                // Clean before the new background, same order as sendDoodle.
                sendCleanDefault(containId, taskId);
                ClassroomMessage message = new ClassroomMessage();
                ClassroomMessage.Background background = new ClassroomMessage.Background();
                // Background is set by picture URL instead of by index.
                background.setPicture(url);
                message.setBackground(background);
                message.setScreenWidth(screenWidth);
                message.setScreenHeight(screenHeight);
                message.setRole(taskId);
                message.setCommand("3");
                message.setCanvas(containId);
                String toJson = message.toJson();
                mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
            }
        });
    }

    /**
     * Generic sender for commands that need only canvas, role and an extension JSON.
     */
    public void sendTypedMessage(String containId, String taskId, String extensionJson, String command, int team) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand(command);
        message.setRole(taskId);
        message.setExtensionJson(extensionJson);
        // -1 means no team: the team field is left unset instead of being sent as -1.
        if (team != -1) {
            message.setTeam(team);
        }
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * 分发消息
     */
    public synchronized void dispatchMessage(String callback, byte[] payload, String topic) {
        // Synchronized so messages are handled one at a time and the session fields it reads and
        // writes stay consistent.
        if (payload == null || payload.length < 1) {
            return;
        }
        ClassroomMessage message = null;
        try {
            // Parses with the platform default charset; any parse exception is logged and leads to
            // the null check below.
            message = GsonUtil.getGson().fromJson(new InputStreamReader(
                            new ByteArrayInputStream(payload)),
                    ClassroomMessage.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("PainterEvent", "processMessage fromJson error", e);
        }

        // Also reached when the JSON is valid but empty, since Gson can return null then.
        if (message == null) {
            // 消息格式错误
            return;
        }
        Intent intent = null;
        String command = message.getCommand();
        // Each branch either sets intent for the shared broadcast at the end or sends its own
        // broadcast and returns; unknown commands are dropped.
        if ("7".equals(command)) {
            Integer userId = message.getOnlineCount();
            // A missing count is stored as 0.
            onlineCount = userId != null ? userId : 0;
            intent = new Intent("cn.soldalix.classtree.action.VC_ONLINE_PERSON");
        } else if ("3".equals(command)) {
            ClassroomMessage.Background background = message.getBackground();
            ClassroomMessage.Question question = message.getQuestion();
            if (background != null) {
                background.getIndex();
            }

            // A command "3" that carries a background or question index goes to VC_DISPATCH and
            // stops here, so it is never treated as a stroke.
            if ((background != null && background.getIndex() != null) || (question != null && question.getIndex() != null)) {
                Intent intent1 = new Intent("cn.soldalix.classtree.action.VC_DISPATCH");
                intent1.putExtra("text", message.toJson());
                sendLocalBroadcast(intent1);
                return;
            }

            ClassroomMessage.Paint paint = message.getPaint();
            List<ClassroomMessage.Point> points = message.getPoints();
            // A stroke needs both paint settings and at least one point; otherwise nothing is
            // broadcast.
            if (paint == null || points == null || points.isEmpty()) {
                return;
            }
            intent = new Intent("cn.soldalix.classtree.action.VC_DOODLE");
        } else if ("8".equals(command)) {
            // The leave broadcast is always sent, before the optional database update.
            Intent intent1 = new Intent("cn.soldalix.classtree.action.VC_LEAVE");
            intent1.putExtra("text", message.toJson());
            sendLocalBroadcast(intent1);

            // The update runs only once per connect, only when the status captured by connect is
            // "0", and only when a group id is known.
            if (!answerReported && "0".equals(answerStatus) && !StringUtils.isEmpty(groupId)) {
                answerReported = true;
                ContentValues values = new ContentValues(1);
                values.put("et", "1");
                ContentResolver resolver = getContext().getContentResolver();
                // Role type 3 additionally updates a second table with the same values and
                // selection.
                if (3 == roleType) {
                    resolver.update(ClassTreeContract.McUris.mcSUri,
                            values,
                            "msgId=? AND userId=?",
                            new String[]{message.getCanvas(), UserInfo.getInstance().getUserId()});
                }
                // Both updates set et to "1" on rows whose msgId matches the message's canvas and
                // whose userId is the current user.
                resolver.update(MessageManager.buildMessageUri(groupId),
                        values,
                        "msgId=? AND userId=?",
                        new String[]{message.getCanvas(), UserInfo.getInstance().getUserId()});
            }
            return;
        } else if ("5".equals(command)) {
            List<ClassroomMessage.Person> persons = message.getPersons();
            // Answer and un-answer messages without persons are ignored.
            if (persons == null || persons.isEmpty()) {
                return;
            }
            intent = new Intent("cn.soldalix.classtree.action.VC_ANSWER");
        } else if ("6".equals(command)) {
            List<ClassroomMessage.Person> persons = message.getPersons();
            if (persons == null || persons.isEmpty()) {
                return;
            }
            intent = new Intent("cn.soldalix.classtree.action.VC_UN_ANSWER");
        } else if ("4".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.VC_CLEAN");
        } else if ("9".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.VC_ROLL_CALL");
        } else if ("12".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.PAISE_HAND");
        } else if ("11".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ACTION_EVALUATION_OF_THE_MEDAL");
        } else if ("16".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ACTION_CONTROL_SCREEN");
        } else if ("19".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ACTION_INSERT_PHOTO");
        } else if ("17".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ACTION_VC_PUSH_SCREEN");
        } else if ("18".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ACTION_EXIT_VC_PUSH_SCREEN");
        } else if ("20".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ACTION_ATTENDANCE");
        } else if ("21".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ACTION_SELECT_STU_PUSH");
        } else if ("23".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.SYNCHRONIZATION_ANSWER_LIST");
        }else if ("25".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.SYNCHRONIZATION_TEAM_SCORE");
        } else if ("24".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.SHOW_EXPLAIN");
        } else if ("26".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.SYNCHRONIZATION_QUESTION_INFO");
        } else if ("28".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.DISPLAY_PRAXIS_RESULT");
        } else if ("27".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.START_ANSWER");
        } else if ("31".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.CHANGE_DISPLAY_LINE");
        } else if ("32".equals(command)) {
            intent = new Intent("cn.soldalix.classtree.action.ONLINE_CHECK");
        } else {
            return;
        }
        // The extra holds the parsed message serialized again, not the raw payload bytes.
        intent.putExtra("text", message.toJson());
        sendLocalBroadcast(intent);
    }

    /**
     * Forwards to disableConnect only while connected; when disconnected the call has no effect.
     */
    public void setReconnect(boolean reConnect) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        mqttManager.disableConnect(reConnect);
    }

    /**
     * Announces a recorded video as a command "3" message; fields are assigned as they stand
     * (duration into the video id, size as a string into location, name into status, path into
     * name), so receivers must read them the same way.
     */
    public boolean sendDoodleRecord(String id,
                                    int width,
                                    int height,
                                    Long duration,
                                    String taskId,
                                    String name,
                                    Long size,
                                    String path,
                                    String containId) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setScreenWidth(width);
        message.setScreenHeight(height);
        message.setRole(id);
        message.setCanvas(containId);
        message.setCommand("3");
        ClassroomMessage.Video video = new ClassroomMessage.Video();
        video.setFileId(taskId);
        video.setId(duration);
        // String.valueOf turns a null size into the text "null" rather than throwing.
        video.setLocation(String.valueOf(size));
        video.setStatus(name);
        video.setName(path);
        message.setVideo(video);
        String toJson = message.toJson();
        // Returns whatever publish reports, so callers can tell whether the message was handed
        // off.
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Sends a one-person list under command "6", the command dispatchMessage turns into
     * VC_UN_ANSWER.
     */
    public boolean sendUnAnswer(String containId, String taskId, GroupRelationInfo info) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setRole(taskId);
        message.setCommand("6");
        ClassroomMessage.Person person = new ClassroomMessage.Person();
        // The user id is converted to Long before sending, so the receiver gets a number.
        person.setUserId(Long.valueOf(info.getUserId()));
        person.setName(info.getName());
        List<ClassroomMessage.Person> persions = new ArrayList<>();
        persions.add(person);
        message.setPersons(persions);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Rolls call for a single person placed in the person field, not in the persons list.
     */
    public boolean sendRollCall(String containId, String taskId, ClassroomMessage.Person person) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("9");
        message.setPerson(person);
        message.setRole(taskId);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Returns true only when the link opens and a join is published within three attempts.
     */
    public boolean connect(String serverIp, String groupId, String containId, String taskId, int roleType, String role, String taskType) {
        // mqttManager is used without a null check, unlike the senders.
        if (mqttManager.isConnected3()) {
            // 可能已经在自动连接中，先停止一下
            mqttManager.disableConnect(false);
        }

        // Session state is reset before the server address is checked, so it changes even when
        // connect then returns false.
        stopped = false;
        onlineCount = 0;
        answerReported = false;
        this.groupId = groupId;
        this.roleType = roleType;
        // The taskId argument is stored as answerStatus, which dispatchMessage compares with "0"
        // on leave.
        this.answerStatus = taskId;

        String serverUri = serverIp;
        if (StringUtils.isEmpty(serverUri)) {
            // 无效URI地址
            FileLogger.warn("PainterEvent", "connected but mqttServerURI is NULL.");
            return false;
        }
        if (!serverUri.startsWith("tcp://")) {
            serverUri = "tcp://" + serverUri;
        }
        UserInfo userInfo = UserInfo.getInstance();
        String userId = userInfo.getUserId();
        String userName = userInfo.getUserName();
        // Falls back to the raw user name when decode returns null.
        String userName2 = AppConfig.FeatureFlags.decode(userName);
        String deviceId = userInfo.getAlias();
        String phone = userInfo.getPhone();
        int re = mqttManager.connect3(serverUri, deviceId, userName2 == null ? userName : userName2, phone, userId);
        // Only a result of 100 leads to joining; any other result returns false without disabling
        // the client.
        if (100 == re) {
            // Up to three immediate join attempts with no delay; a cancel request is honoured
            // before each one, and the link is disabled if the session is cancelled or all
            // attempts fail.
            for (int i = 0; i < 3; i++) {
                if (stopped) {
                    mqttManager.disableConnect(false);
                    return false;
                }
                if (sendJoin(containId, taskId, groupId, role, taskType)) {
                    return true;
                }
            }
            mqttManager.disableConnect(false);
            return false;
        }
        return false;
    }

    /**
     * The appType and userType parameters are sent as they are; connect passes its role and
     * taskType arguments here.
     */
    public boolean sendJoin(String containId, String taskId, String groupId, String appType, String userType) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("1");
        message.setRole(taskId);
        message.groupId = groupId;
        message.appType = appType;

        PersonGroupUserInfo personGroupInfo = PersonGroupUserInfo.getInstance();
        String userAvatar;
        // Identity comes from the per-group profile when one exists; otherwise the name is taken
        // from getRoleName and the avatar from getDepartmentName of UserInfo.
        if (personGroupInfo != null) {
            message.setUserId(personGroupInfo.getUserId());
            message.setUserName(personGroupInfo.getUserName());
            userAvatar = personGroupInfo.getAvatar();
        } else {

            UserInfo userInfo = UserInfo.getInstance();
            message.setUserId(userInfo.getUserId());
            message.setUserName(userInfo.getRoleName());
            userAvatar = userInfo.getDepartmentName();
        }

        message.setUserAvatar(userAvatar);
        message.setUserType(userType);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public boolean sendSelectStudents(String containId, String taskId, ArrayList<String> userIds) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setRole(taskId);
        message.setCommand("21");
        message.setUserIds(userIds);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public boolean sendPushScreen(String containId, String taskId, List<ClassroomMessage.Person> userIds, String jsonText) {
        // An empty or null person list fails just like a missing connection.
        if (null == mqttManager || !mqttManager.isConnected3() || userIds == null || userIds.isEmpty()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setRole(taskId);
        message.setCommand("17");
        message.setPersons(userIds);

        // The extension JSON is attached only when non-empty.
        if (!StringUtils.isEmpty(jsonText)) {
            message.setExtensionJson(jsonText);
        }
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Sends a stroke: paint settings plus points under command "3"; dispatchMessage on the
     * receiving side needs both to be present and the point list non-empty.
     */
    public boolean sendDoodleList(List<ClassroomMessage.Point> pointList, ClassroomMessage.Paint doodle, String containId, String taskId, int screenWidth, int screenHeight) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setScreenWidth(screenWidth);
        message.setScreenHeight(screenHeight);
        message.setRole(taskId);
        message.setCommand("3");
        message.setCanvas(containId);
        message.setPaint(doodle);
        message.setPoints(pointList);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public boolean sendDoodleListWithGroup(List<ClassroomMessage.Point> pointList, ClassroomMessage.Paint doodle, String containId, String taskId, int screenWidth, int screenHeight, String role) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setScreenWidth(screenWidth);
        message.setScreenHeight(screenHeight);
        message.setRole(taskId);
        message.setCommand("3");
        message.setCanvas(containId);
        message.setPaint(doodle);
        message.setPoints(pointList);
        // The role argument is placed in the userId field.
        message.setUserId(role);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Stops automatic reconnection only; session fields keep their values until the next connect.
     */
    public void disconnect() {
        if (mqttManager != null) {
            mqttManager.stopAutoConnect();
        }
    }

    public void publishMessage(String json) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        mqttManager.publish("sys/painter", json.getBytes(), null, null, null);
    }

    public void sendQuestionInfo(String containId, int index) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("26");
        // Uses the index-taking Background constructor instead of setIndex.
        ClassroomMessage.Background background = new ClassroomMessage.Background(index);
        message.setBackground(background);
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public void sendControlScreen(String containId, String taskId, String jsonText) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("16");
        message.setRole(taskId);
        // The JSON text goes into the content text field, not the extension field.
        message.setContentTxt(jsonText);
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Publishes command "8", the command dispatchMessage treats as a leave.
     */
    public boolean sendLeaveNotice(String containId, String taskId) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("8");
        message.setRole(taskId);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public boolean sendAnswer(String containId, String taskId, GroupRelationInfo info) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setRole(taskId);
        message.setCommand("5");
        ClassroomMessage.Person person = new ClassroomMessage.Person();
        person.setUserId(Long.valueOf(info.getUserId()));
        person.setName(info.getName());
        List<ClassroomMessage.Person> persions = new ArrayList<>();
        persions.add(person);
        message.setPersons(persions);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Reflects the last command "7" message received, or 0 after connect.
     */
    public int getOnlineCount() {
        return onlineCount;
    }

    /**
     * Sends command "7"; replies carrying the same command update onlineCount in dispatchMessage.
     */
    public void sendOnlinePersons(String containId, String taskId) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("7");
        message.setRole(taskId);
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public boolean sendExitPushScreen(String containId, String taskId, String userId) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return false;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setRole(taskId);
        message.setCommand("18");
        message.setUserId(userId);
        String toJson = message.toJson();
        return mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    /**
     * Only sets the flag; connect checks it before each join attempt, so a connect already past
     * its last check is not interrupted.
     */
    public void cancelConnect() {
        stopped = true;
    }

    public void sendBroadcastEvent(String containId, String taskId) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        // Command "2" has no case in dispatchMessage, so such messages received here are dropped.
        message.setCommand("2");
        message.setRole(taskId);
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public void sendInsertPhoto(String containId, String taskId, String urlJson) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("19");
        message.setRole(taskId);
        // The URL JSON goes into the extension field.
        message.setExtensionJson(urlJson);
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public void sendRaiseHand(String containId, String taskId, String id) {
        if (null == mqttManager || !mqttManager.isConnected3()) {
            return;
        }
        ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(containId);
        message.setCommand("12");
        message.setRole(taskId);
        // The given id is sent as the raising user's id.
        message.setUserId(id);
        String toJson = message.toJson();
        mqttManager.publish("sys/painter", toJson.getBytes(), null, null, null);
    }

    public boolean isConnected() {
        return mqttManager != null && mqttManager.isConnected3();
    }

    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        // Acts only on request id 1034; the request data must be a MessageBundle and the response
        // data a MessageResp, or the casts throw.
        if (requestInfo.getRequestId() == 1034) {
            MessageManager.MessageBundle data = (MessageManager.MessageBundle) requestInfo.getData();
            MessageResp data1 = (MessageResp) response.getData();
            // Any code other than 1, or a missing body, is ignored.
            if (data1 == null || data1.getCode() != 1) {
                return;
            }
            Message messageItem = data1.getMessageItem();
            // A status of "d" skips opening the screen.
            if (messageItem == null || "d".equals(messageItem.getStatus())) {
                return;
            }
            // A null read value is passed as 0, which startPainterActivity compares with ENABLED
            // to pick between the standard and bottom-screen drawing activities.
            startPainterActivity(data.getKey(), String.valueOf(messageItem.getId()), messageItem.getReaded() == null ? 0 : messageItem.getReaded(), messageItem.getGroupIdAlias(), StringUtils.asString(messageItem.getType()));
        }
    }
}
