/*
 * Wraps a shared TRTC cloud instance for one group's live room and relays its events to a weakly
 * held ConnectionConfig listener. join stores the room id, role and room type, registers this
 * object as the SDK listener, requests an SDK token and picks a reply presenter. When the token
 * reply reaches onResponse, enterRoom applies encoder, QoS, mirror and beauty settings and enters
 * the room; a successful onEnterRoom then records the local user in MemberManager. Methods that
 * touch the SDK do nothing while trtcCloud is null, which is before join and after release.
 */
package cn.soldalix.groups.trtc;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.trtc_live.util.MemberManager;
import cn.soldalix.groups.trtc_live.util.MqttMsgHandler;
import cn.soldalix.groups.trtc_live.util.TrtcMsgHandler;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as TRTC SDK listener, HTTP response listener and MQTT connection listener at once, so one
 * object receives all three event streams and shares the fields below between them.
 */
public class TrtcLiveRoom extends TRTCCloudListener implements TrtcListener,
        Response.ResponseListener, MqttMsgHandler.ConnectionListener{

    /**
     * Group whose token is requested in join and whose member name is looked up when sending a
     * reply.
     */
    private final String groupId;

    /**
     * Application context, so holding it for the room's lifetime does not pin the caller's
     * context.
     */
    private final Context appContext;

    /**
     * Null until join assigns the shared instance, and set back to null by release; every SDK call
     * is guarded by a null check on it.
     */
    private TRTCCloud trtcCloud;

    /**
     * Weak reference, so the listener can be collected; each use reads it and checks for null
     * before calling.
     */
    private WeakReference<ConnectionConfig> listenerRef;

    private TRTCCloudDef.TRTCParams roomParams;

    /**
     * Chosen by join from videoType; stays null until join runs.
     */
    private BaseReplyPresenter replyPresenter;

    /**
     * Matched as a substring of user ids in onUserEnter and onUserExit; while null, anchor
     * presence is never reported.
     */
    private String anchorId;

    /**
     * The videoType given to join; passed to enterRoom as the SDK scene and used to choose between
     * member tracking (0) and anchor presence (any other value).
     */
    private int roomType;

    private int roomId;

    /**
     * Role given to join; sent in roomParams and compared with the anchor and audience constants
     * in the callbacks.
     */
    private int role;

    private final VideoMeetingLogic videoMeetingLogic;

    private final MemberManager memberManager;

    /**
     * Atomic so each trace line gets a distinct, increasing number even if trace is called
     * concurrently.
     */
    private final AtomicInteger traceCounter = new AtomicInteger();

    /**
     * The member manager is taken as a shared instance built with the same listener that is
     * wrapped in listenerRef.
     */
    public TrtcLiveRoom(Context context, ConnectionConfig listener, String groupId){
        this.appContext = context.getApplicationContext();
        this.groupId = groupId;
        this.listenerRef = new WeakReference<>(listener);
        videoMeetingLogic = VideoMeetingLogic.getInstance(appContext);
        memberManager = MemberManager.getInstance(appContext, listener);
    }

    /**
     * Called only from onResponse once the token arrives; if release already cleared trtcCloud,
     * the room is not entered. Encoder, QoS, mirror and beauty settings are all applied before
     * enterRoom.
     */
    private void enterRoom(String userSig, int sdkAppId) {
        if (null == trtcCloud) {
            return;
        }

        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoResolutionMode = 0;
        encParam.videoResolution = 108;
        encParam.videoFps = 15;
        encParam.videoBitrate = 900;
        trtcCloud.setVideoEncoderParam(encParam);

        TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
        qosParam.controlMode = TRTCCloudDef.VIDEO_QOS_CONTROL_SERVER;
        qosParam.preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH;
        trtcCloud.setNetworkQosParam(qosParam);

        // trtcCloud is non-null here, so the encoder mirror takes effect.
        setMirror(true);

        roomParams = new TRTCCloudDef.TRTCParams();
        // Same user tag that registerParticipant and startLocalPreview use, so the SDK user id
        // matches the member map key.
        roomParams.userId = getUserTag();
        roomParams.sdkAppId = sdkAppId;
        roomParams.roomId = roomId;
        roomParams.userSig = userSig;
        roomParams.role = role;
        trtcCloud.setBeautyStyle(0, 9, 6, 9);
        trtcCloud.enterRoom(roomParams, roomType);
    }

    /**
     * For example, the third call logs "TraceNum：3 " followed by the text, under the MLIVE_SDK
     * tag.
     */
    private void trace(String text) {
        int i = traceCounter.addAndGet(1);
        String log = String.format("TraceNum：%s %s",i, text);
        FileLogger.debug("MLIVE_SDK", log);
    }


    /**
     * Binding happens only when trtcCloud is the TrtcCloudSingleton subclass. Start methods pass
     * the shown user's id, and stop methods pass null.
     */
    private <T extends TXCloudVideoView> void bindView(@NonNull T view, String clientId) {
        if (trtcCloud instanceof TrtcCloudSingleton){
            TrtcCloudSingleton cloudSingleton = (TrtcCloudSingleton) trtcCloud;
            cloudSingleton.bindUserView(view, clientId);
        }
    }

    private String getUserTag() {
        return VideoMeetingLogic.getUserTag();
    }

    private Context getAppContext() {
        return appContext;
    }

    /**
     * Returns null once the listener has been collected.
     */
    private ConnectionConfig getListener(){
        return listenerRef.get();
    }

    /**
     * Builds the local participant from UserInfo, keys it by the user tag, marks it online, and
     * then tells the listener the local user entered.
     */
    private void registerParticipant() {
        ConnectionConfig listener = getListener();
        LiveRoomResp.LiveParticipant participant = new LiveRoomResp.LiveParticipant();
        participant.userId = getUserTag();
        UserInfo userInfo = UserInfo.getInstance();
        participant.userName = userInfo.getRoleName();
        participant.clientId = userInfo.getAlias();
        participant.avatar = userInfo.getDepartmentName();
        participant.userType = userInfo.getSchool();
        participant.isOnline = true;
        memberManager.updateOnlineMember(getUserTag(), participant);
        if (null != listener){
            listener.onLocalUserEntered();
        }
    }

    @Deprecated
    public LiveRoomResp.LiveParticipant getOnlineMember( String userId) {
        return memberManager.getOnlineMember(userId);
    }

    /**
     * Forwards the MQTT connection timeout to the listener, if one is still present.
     */
    @Override
    public void onTimeout() {
        ConnectionConfig listener = getListener();
        if (listener != null){
            listener.onConnectionTimeout();
        }
    }

    /**
     * Changes only the SDK role; the role field keeps the value from join, so the callbacks below
     * still compare against the original role.
     */
    public void switchRole(int role) {
        trace("switchRole() role:" + role + "【" + (role == TRTCCloudDef.TRTCRoleAnchor ? "主播" : "观众") + "】" + " ## 「切换角色」");
        if (trtcCloud !=null){
            trtcCloud.switchRole(role);
        }
    }

    /**
     * The cloud and its listener are set before the token request, so enterRoom has a cloud to use
     * when the response comes back. For example, videoType 0 builds a new TrtcMsgHandler, and any
     * other value uses the shared MqttMsgHandler with this as its connection listener.
     */
    public void join(int roomId, int videoType, int roleType) {
        trace(String.format("join(): roomId:%s, videoType:%s, roleType:%s ## 「加入直播」",roomId, videoType, roleType));
        this.roomId = roomId;
        this.role = roleType;
        this.roomType = videoType;
        trtcCloud = TrtcCloudSingleton.sharedInstance(getAppContext());
        trtcCloud.setListener(this);
        // The response listener holds this room weakly.
        videoMeetingLogic.requestTrtcToken(groupId, new WeakRefResponseListener(this));
        if (videoType == 0) {
            replyPresenter = new TrtcMsgHandler(appContext, getListener());
        }else{
            replyPresenter = MqttMsgHandler.getInstance(getListener() ,this);
        }
    }

    /**
     * Routes a payload through the presenter's onRequestError with an action code: sendReply uses
     * 1 and onConnectStatusChanged uses 2. Does nothing before join.
     */
    public void notifyPresenter(int action, String data){
        if (null != replyPresenter){
            replyPresenter.onRequestError(action, data);
        }
    }

    public <T extends TXCloudVideoView> void stopLocalPreview(@NonNull T view){
        trace("stopLocalPreview()  ## 「停止显示摄像头到View上」");
        if(null != trtcCloud){
            trtcCloud.stopLocalPreview();
            bindView(view, null);
        }
    }

    /**
     * type is passed straight to the SDK as the local fill mode; true selects the front camera.
     */
    public <T extends TXCloudVideoView> void startLocalPreview(@NonNull T view, int type){
        trace("startLocalPreview()  ## 「显示摄像头到View上」");
        if(null != trtcCloud){
            trtcCloud.setLocalViewFillMode(type);
            trtcCloud.startLocalPreview(true, view);
            bindView(view, getUserTag());
        }
    }

    /**
     * Remote camera views use fill mode 0, while sub-stream views use 1.
     */
    public <T extends TXCloudVideoView> void startRemoteVideo(@NonNull T view, String userId){
        trace("startRemoteVideo() clientId:" + userId +" ## 「开始显示远端视频画面」");
        if (null != trtcCloud){
            trtcCloud.setRemoteViewFillMode(userId, 0);
            trtcCloud.startRemoteView(userId, view);
            bindView(view, userId);
        }
    }

    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
        if(null != trtcCloud){
            trtcCloud.setMixTranscodingConfig(config);
        }
    }

    /**
     * Forwards to the presenter; does nothing before join.
     */
    public void requestData(String action, String data){
        if (null != replyPresenter ){
            replyPresenter.requestData(action, data);
        }
    }

    /**
     * Runs the same way for both values of isConnect. It sends room info built from the code 5 and
     * the room id, flagged admin when joined as anchor, then reports the room as closed.
     */
    @Override
    public void onConnectStatusChanged(boolean isConnect) {
        LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(
                5, String.valueOf(roomId));
        if (role == TRTCCloudDef.TRTCRoleAnchor){
            info.isAdmin = true;
        }
        notifyPresenter(2, info.toJsonString());
        ConnectionConfig listener = getListener();
        if (listener != null){
            listener.onRoomClosed();
        }
    }

    public MemberManager getMemberManager(){
        return memberManager;
    }

    public <T extends TXCloudVideoView> void startSubRemoteVideo(@NonNull T view, String userId){
        trace("startSubRemoteVideo() clientId:" + userId +" ## 「开始屏幕分享 【显示辅路画面】」");
        if (null != trtcCloud){
            trtcCloud.setRemoteSubStreamViewFillMode(userId, 1);
            trtcCloud.startRemoteSubStreamView(userId, view);
            bindView(view, userId);
        }
    }

    /**
     * Always loads starting from 0L.
     */
    public void loadMembers(String name) {
        memberManager.loadMembers(name, 0L);
    }

    /**
     * 回复消息
     */
    public void sendReply(String text, String parentId) {
        UserInfo userInfo = UserInfo.getInstance();
        String fromUserName = ContentQueries.GroupMember.getLatestName(getAppContext(), groupId, userInfo.getUserId(), userInfo.getUserId());
        final Reply reply = new Reply();
        long currentTime = System.currentTimeMillis();
        reply.setId(currentTime);
        reply.msgId =Long.valueOf(parentId);
        reply.setContent(text);
        reply.setFromUserId(Long.valueOf(userInfo.getUserId()));
        reply.setFromUserName(StringUtil.isEmpty(fromUserName) ? userInfo.getRoleName() : fromUserName);
        reply.setFromUserAvatar(userInfo.getDepartmentName());
        reply.setCreateTime(TimeFormatUtil.formatGmtDateTime(getAppContext(), new Date()));
        reply.setParentId(Long.valueOf(parentId));
        reply.setFromClientId(getUserTag());
        reply.setMsgType(String.valueOf(1));
        reply.setAction(0);
        reply.ts = currentTime;

        String json = reply.toJson();
        if (json != null) {
            notifyPresenter(1, json);
        }
        replyPresenter.dispatchReply(reply);
    }

    public void muteLocalVideo(boolean mute) {
        trace("muteLocalVideo() mute:" + mute + " ## 「" + (mute ? "屏蔽" : "开启") +"自己的视频画面」");
        if (null != trtcCloud){
            trtcCloud.muteLocalVideo(mute);
        }
    }

    public <T extends TXCloudVideoView> void stopRemoteVideo(@NonNull T view, String userId){
        trace("stopRemoteVideo() clientId:" + userId + " ## 「停止显示远端视频画面」");
        if (null != trtcCloud){
            trtcCloud.stopRemoteView(userId);
            bindView(view, null);
        }
    }

    /**
     * Must be set before the anchor's onUserEnter or onUserExit arrives for an audience member to
     * get presence updates.
     */
    public void setAnchorId(String anchorId){
        this.anchorId = anchorId;
    }

    /**
     * Sets the encoder mirror, which is what remote viewers receive; does nothing before join.
     */
    public void setMirror(boolean value) {
        if (trtcCloud != null) {
            trtcCloud.setVideoEncoderMirror(value);
        }
    }

    /**
     * False before join, when there is no presenter.
     */
    public boolean isReplyActive() {
        return null != replyPresenter && replyPresenter.isActive();
    }

    /**
     * Exits the room before detaching the listener and dropping the reference, then releases the
     * presenter's listener and both shared singletons. The memberManager and videoMeetingLogic
     * fields still point to the instances taken in the constructor after this.
     */
    public void release() {
        if (null != trtcCloud){
            trtcCloud.exitRoom();
            trtcCloud.setListener(null);
            trtcCloud = null;
        }
        if (null != replyPresenter){
            replyPresenter.clearListener();
        }
        MemberManager.release();
        VideoMeetingLogic.release();
    }

    public <T extends TXCloudVideoView> void stopSubRemoteVideo(@NonNull T view, String userId) {
        trace("stopSubRemoteVideo() userId:" + userId +" ## 「停止屏幕分享 【关闭辅路画面】」");
        if (null != trtcCloud){
            trtcCloud.stopRemoteSubStreamView(userId);
            bindView(view, null);
        }
    }

    /**
     * Starts local audio capture and upload; does nothing before join.
     */
    public void startRecordAudio() {
        trace("startRecordAudio()  ## 「开启本地音频的采集和上行」");
        if(null != trtcCloud){
            trtcCloud.startLocalAudio();
        }
    }

    public void stopRecordAudio() {
        trace("stopRecordAudio()  ## 「关闭本地音频的采集和上行」");
        if(null != trtcCloud){
            trtcCloud.stopLocalAudio();
        }
    }

    public void switchCamera() {
        trace("switchCamera()  ## 「切换摄像头」");
        if (null != trtcCloud){
            trtcCloud.switchCamera();
        }
    }

    @Override
    public void onEnterRoom(long result) {
        super.onEnterRoom(result);
        // registerParticipant runs only when the result is not a negative error code.
        trace("onEnterRoom() result：" + result + " ## 「已加入房间的回调」");
        if (result < 0) {
            return;
        }
        registerParticipant();

    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
        super.onError(errCode, errMsg, extraInfo);
        trace("onError()  ##  「错误回调」错误信息：" + errMsg);
    }

    @Override
    public void onExitRoom(int reason) {
        super.onExitRoom(reason);
        trace("onExitRoom() reason：" + reason +" ## 「离开房间的事件回调」");
    }

    @Override
    public void onFirstAudioFrame(String userId) {
        super.onFirstAudioFrame(userId);
    }

    /**
     * Only the client id and stream type reach the listener; the frame size is logged.
     */
    @Override
    public void onFirstVideoFrame(String clientId, int streamType, int width, int height) {
        super.onFirstVideoFrame(clientId, streamType, width, height);
        trace("onFirstVideoFrame() clientId: " + clientId + " streamType: " + streamType + " size:" + width + "x" + height + "  ## 「开始渲染本地或远程用户的首帧画面」");
        if (getListener() != null){
            getListener().onFirstVideoFrame(clientId, streamType);
        }
    }

    /**
     * Passes local and remote quality straight to the listener.
     */
    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
        super.onNetworkQuality(trtcQuality, arrayList);
        ConnectionConfig listener = getListener();
        if (listener != null){
            listener.onNetworkQuality(trtcQuality, arrayList);
        }

    }

    /**
     * cmdID becomes the presenter action and the payload is decoded with the platform default
     * charset. replyPresenter must already be set by join.
     */
    @Override
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
        super.onRecvCustomCmdMsg(userId, cmdID, seq, message);
        replyPresenter.onRequestResult(cmdID, new String(message), userId);
    }

    @Override
    public void onRemoteUserEnterRoom(String clientId) {
        super.onRemoteUserEnterRoom(clientId);
        trace("onRemoteUserEnterRoom() clientId：" + clientId + " ## 「有用户加入当前房间」");
    }

    @Override
    public void onRemoteUserLeaveRoom(String clientId, int reason) {
        super.onRemoteUserLeaveRoom(clientId, reason);
        trace("onRemoteUserLeaveRoom() clientId：" + clientId + " ## 「有用户离开当前房间」");

    }

    /**
     * A null response, null data or any code other than 1 is ignored. Data is cast to BaseResp,
     * and then to LiveRoomResp for the token request.
     */
    @Override
    public void onResponse(Response response) {
        if (response == null) return;
        Request request = response.getRequestInfo();
        Object object = response.getData();
        if (object == null) return;

        BaseResp baseResp = (BaseResp) object;
        int code = baseResp.getCode();
        if (code != 1) return;

        // SDK token request
        if (request.getRequestId() == 73729) {
            LiveRoomResp info = (LiveRoomResp) baseResp;
            // Without a userSig the failure is only logged and the room is never entered.
            if (info.userSig != null) {
                enterRoom(info.userSig.userSig, info.userSig.appId);
            }else{
                trace("获取sdk token err");
            }
        }
    }


    @Override
    public void onSetMixTranscodingConfig(int err, String errMsg) {
        super.onSetMixTranscodingConfig(err, errMsg);
        trace("onSetMixTranscodingConfig--" + err +"---" + errMsg + " ## 「设置云端的混流转码参数的回调」");
    }

    /**
     * Forwards SDK statistics unchanged to the listener.
     */
    @Override
    public void onStatistics(TRTCStatistics trtcStatistics) {
        super.onStatistics(trtcStatistics);
        ConnectionConfig listener = getListener();
        if (listener != null){
            listener.onStatistics(trtcStatistics);
        }
    }

    /**
     * The available flag is only logged; the listener receives the client id in both cases.
     */
    @Override
    public void onUserAudioAvailable(String clientId, boolean available) {
        super.onUserAudioAvailable(clientId, available);
        trace("onUserAudioAvailable() clientId: " + clientId +" available: " + available + "  ## 「用户是否开启音频上行」");
        if (getListener() != null){
            getListener().onUserAudioAvailable(clientId);
        }
    }

    /**
     * Room type 0 marks the user online. Otherwise only an audience member with anchorId set
     * reports presence, by substring match: anchorId "77" matches both "u_77" and "177".
     */
    @Override
    public void onUserEnter(String userId) {
        super.onUserEnter(userId);
        trace("onUserEnter() clientId：" + userId +" ## 「有主播加入当前房间【废弃接口】」");
        if (roomType == 0){
            memberManager.setOnline(userId);
        }else {
            if (null != anchorId && TRTCCloudDef.TRTCRoleAudience == role && userId.contains(anchorId)){
                ConnectionConfig listener = getListener();
                if (listener != null){
                    listener.onAnchorPresenceChanged(true);
                }
            }
        }
    }

    /**
     * Mirrors onUserEnter: room type 0 marks the user offline, and otherwise a matching anchor
     * reports absence to an audience member.
     */
    @Override
    public void onUserExit(String userId, int reason) {
        super.onUserExit(userId, reason);
        trace("onUserExit() clientId：" + userId + " ## 「有主播离开当前房间【废弃接口】」");
        if (roomType == 0){
            memberManager.setOffline(userId);
        }else {
            if (null != anchorId && TRTCCloudDef.TRTCRoleAudience == role && userId.contains(anchorId)){
                ConnectionConfig listener = getListener();
                if (listener != null){
                    listener.onAnchorPresenceChanged(false);
                }
            }
        }
    }

    /**
     * Forwards screen-share availability and its flag to the listener.
     */
    @Override
    public void onUserSubStreamAvailable(String clientId, boolean available) {
        super.onUserSubStreamAvailable(clientId, available);
        trace("onUserSubStreamAvailable()   clientId：" +clientId + " available:" + available + " ## 「用户是否开启屏幕分享」");
        ConnectionConfig listener = getListener();
        if (listener != null){
            listener.onUserSubStreamAvailable(clientId, available);
        }
    }

    @Override
    public void onUserVideoAvailable(String clientId, boolean available) {
        super.onUserVideoAvailable(clientId, available);
        trace("onUserVideoAvailable() clientId: " + clientId + " available: " + available + "  ## 「用户是否开启摄像头视频」");
        if (getListener() != null){
            getListener().onUserVideoAvailable(clientId, available);
        }
    }

    @Override
    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
        super.onWarning(warningCode, warningMsg, extraInfo);
    }
}
