/*
 * Finds a class session on the local network and relays its commands to the app. A UDP reply names
 * a group and an address; if that group exists for the current user, a TCP connection is opened.
 * Batches of TCP commands go to a client bound through ClassUtilBinder with a ClassUtilCallback,
 * or open ClassUtilActivity when no client is bound. A praxis of type 4 instead fetches a message
 * by id and opens it from onResponse. The static group number, the tcpConnecting flag and the
 * callback are shared by these paths, and onUnbind and onDestroy reset them.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.soldalix.architecture.class_util.ClassUtilActivity;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.content.ContentQueries.ContentRecord;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ClassUtilData.TcpResponse;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.IpPortInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.classutil.ClassUtilTcpManager;
import cn.soldalix.groups.utils.classutil.ClassUtilUdpManager;

import java.util.List;

public class ClassUtilsService extends Service implements
        ClassUtilUdpManager.UdpListener,ClassUtilTcpManager.TcpListener, Response.ResponseListener {

    private ClassUtilUdpManager udpManager;
    private ClassUtilTcpManager tcpManager;
    private ClassUtilCallback callback;
    /**
     * Static so other code can read, through getGroupNumber, the last group number heard over UDP;
     * onDestroy clears it.
     */
    private static String groupNumber;
    /**
     * True between onCreate and onDestroy; onResponse drops replies that arrive outside that span.
     */
    private boolean running;
    /**
     * Set from TCP state changes; while it is true, new UDP replies do not start another
     * connection.
     */
    boolean tcpConnecting;

    @Override
    public void onTcpStateChanged(int state) {
        // Any state other than 0 counts as connecting, so only state 0 lets UDP replies connect
        // again. The bound client gets finish on every state change.
        tcpConnecting=state!=0;
        if(callback!=null)
            callback.finish();
    }

    public static String getGroupNumber() {
        return groupNumber;
    }

    @Override
    public void onUdpResponse(@NonNull IpPortInfo ipPortInfo) {
        FileLogger.debug("ClassUtilsService", "Udp OnResponse :" + ipPortInfo.describe());
        if(tcpConnecting){
            FileLogger.debug("ClassUtilsService", "Tcp Connecting,Ignore This Response");
            return;
        }

        // The group number is stored before the lookup, so it changes even when the group is not
        // found and no connection is made.
        groupNumber = ipPortInfo.groupId;
        // Looks up the group by number for the current user; a group that is not found is ignored.
        GroupInfo group = GroupInfo.findByNumber(getBaseContext(), GUris.gUri, groupNumber, UserInfo.getInstance().getUserId());

        if (group != null) {
            FileLogger.debug("ClassUtilsService", "Udp response Start Connect Tcp");
            tcpManager.connect(ipPortInfo.ip, ipPortInfo.port);
        }
    }

    @Override
    public void onTcpResponses(List<TcpResponse> tcpResponses) {
        // At most one activity starts per batch, after the loop; a later cmd 0 in the same batch
        // replaces the intent that an earlier one built.
        Intent classUtilIntent = null;
        for (TcpResponse response : tcpResponses) {
            switch (response.cmd) {
                case 0:
                    // praxis type 4: open the message by its id
                    if (4 == response.praxisType) {
                        // The fetched message is handled in onResponse through the listener that
                        // wraps this service. Without a msgId nothing happens, and no activity
                        // starts for this command.
                        Long msgId = response.data.msgId;
                        if (msgId != null) {
                            MessageManager messageManager = MessageManager.getInstance(this);
                            String userId = UserInfo.getInstance().getUserId();
                            messageManager.getMessageById2(String.valueOf(msgId), response.groupId, userId, new WeakRefResponseListener(this));
                        }
                        break;
                    }
                    // With a bound client, the praxis change goes to that client and no activity
                    // starts.
                    if (callback != null) {
                        callback.onPraxisChanged(response.praxisType);
                        break;
                    }
                    // Without a client, opens ClassUtilActivity in a new task, which a service
                    // context needs, carrying the praxis type and the current group number.
                    classUtilIntent = new Intent(getBaseContext(), ClassUtilActivity.class);
                    classUtilIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    classUtilIntent.putExtra("praxis_type", response.praxisType);
                    classUtilIntent.putExtra("group_number", groupNumber);
                    break;
                case 1:
                    // Submit results go to the bound client with the sender id, or with null when
                    // the response has no data.
                    if (callback != null) {
                        Long userId=response.data!=null?response.data.userId:null;
                        callback.onSubmitResult(response.status,userId);
                        break;
                    }
                    // Without a client, the result is attached only if an earlier cmd 0 in this
                    // batch built an intent. For example, the batch [cmd 0 type 2, cmd 1] opens
                    // one activity with praxis_type 2 and the cmd 1 response as data, while a cmd
                    // 1 alone is dropped.
                    if (classUtilIntent != null) {
                        classUtilIntent.putExtra("data", response);
                    }
                    break;
            }
        }
        if (classUtilIntent != null) {
            getBaseContext().startActivity(classUtilIntent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        FileLogger.debug("ClassUtilsService", "Service onBind");
        // Each bind gets a new binder, but every binder sets the same callback field of this
        // service.
        return new ClassUtilBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileLogger.debug("ClassUtilsService", "Service onCreate");
        udpManager = ClassUtilUdpManager.getInstance();
        udpManager.setListener(this);
        // UDP listening starts with the service; TCP waits for a UDP reply that matches a known
        // group.
        udpManager.startReceiving();

        tcpManager = ClassUtilTcpManager.getInstance();
        tcpManager.setListener(this);
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLogger.debug("ClassUtilsService", "Service onDestroy");
        running = false;
        // Both managers are torn down through their static destroy methods, and after that
        // getGroupNumber returns null.
        ClassUtilUdpManager.destroy();
        ClassUtilTcpManager.destroy();
        groupNumber = null;
    }

    @Override
    public void onResponse(Response response) {
        // Through running, replies that arrive after onDestroy are ignored.
        if (response == null || !running) {
            return;
        }
        Request request = response.getRequestInfo();
        BaseResp result = (BaseResp) response.getData();
        if (result == null) {
            return;
        }
        // The base code must be 1 before the request id is checked. The same data is then cast to
        // MessageResp and its code is checked again.
        int code = result.getCode();
        if (code != 1) {
            return;
        }
        int requestId = request.getRequestId();
        if (requestId == 1034) {
            MessageResp resp = (MessageResp) response.getData();
            if (resp == null) {
                return;
            }
            code = resp.getCode();
            if (code == 1) {
                // The request data is a MessageBundle. The message is looked up in the local
                // content store by id and sender under its group's message URI, and nothing opens
                // if the message is not stored locally or its group is missing.
                Message data = ((MessageManager.MessageBundle) request.getData()).getMessage();
                android.net.Uri msgUri = MessageManager.buildMessageUri(data.getGroupIdAlias());
                ContentRecord record = ContentRecord.findById(getBaseContext(), msgUri, String.valueOf(data.getId()), String.valueOf(data.getFromUserId()));
                if (record != null) {
                    GroupInfo groupInfo = GroupInfo.findByNumber(getBaseContext(), GUris.gUri, data.getGroupIdAlias(), String.valueOf(data.getFromUserId()));
                    if (groupInfo == null) {
                        return;
                    }
                    Intent intent = NormalActivity.buildCourseMessageIntent(getBaseContext(), record.getMsgId(), record.getMsgType(),
                            false, record.getCategoryId(), record.getTitle(), record.getSummary(), 11,
                            groupInfo.getNumber(), groupInfo.getGroupId(), groupInfo.isInvite(),
                            null, "1073");
                    // The new-task flag is needed to start an activity from the service's base
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getBaseContext().startActivity(intent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default start behaviour; the real work comes from binding and from the manager
        // listeners.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FileLogger.debug("ClassUtilsService", "Service UnbindService");
        // Clearing the callback makes later TCP commands open ClassUtilActivity instead. The TCP
        // connection is released if the manager instance exists, while UDP listening goes on until
        // onDestroy.
        callback=null;
        if(ClassUtilTcpManager.instance!=null)
          ClassUtilTcpManager.instance.release();
        return super.onUnbind(intent);
    }

    /**
     * Given to bound clients so they can register a callback and send answer JSON over the current
     * TCP connection.
     */
    public class ClassUtilBinder extends Binder {
        public void setCallback(ClassUtilCallback callback) {
            ClassUtilsService.this.callback = callback;
        }

        public void submitAnswer(String json) {
            FileLogger.debug("ClassUtilsService", "Service SubmitAnswer:" + json);
            tcpManager.send(json);
        }
    }

    /**
     * Implemented by the bound client: it receives praxis changes, submit results, and a finish
     * signal on every TCP state change.
     */
    public interface ClassUtilCallback {
        void onPraxisChanged(int praxisType);
        void onSubmitResult(String status,Long userId);
        void finish();
    }
}
