package cn.soldalix.groups.trtc.listener;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.Reply;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

/**
 * What a live room or video meeting tells its screen: the room ({@link cn.soldalix.groups.trtc.TrtcLiveRoom}),
 * its members ({@link cn.soldalix.groups.trtc_live.util.MemberManager}), the commands sent in it
 * (MqttMsgHandler, TrtcMsgHandler) and its replies ({@link cn.soldalix.groups.trtc.BaseReplyPresenter}).
 * Each event does nothing unless the screen handles it.
 *
 * @param <T> the data a command carries
 */
public interface ConnectionConfig<T> {

    /** A reply came in. */
    default void onReply(Reply reply) {
    }

    /** A page of replies was loaded. */
    default void onReplyList(List<Reply> replies, boolean hasMore, Integer replyCount) {
    }

    /** Loading the replies failed. */
    default void onFailure() {
    }

    /** The local user entered the room. */
    default void onLocalUserEntered() {
    }

    /** The command channel did not connect in time. */
    default void onConnectionTimeout() {
    }

    /** The command channel is ready. */
    default void onMsgHandleInit() {
    }

    /** The room was closed. */
    default void onRoomClosed() {
    }

    /** The room ended. */
    default void onRoomEnded() {
    }

    /** The room was started. */
    default void onRoomStarted() {
    }

    /** The room went on after an interruption. */
    default void onRoomResumed() {
    }

    default void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
    }

    default void onStatistics(TRTCStatistics statistics) {
    }

    /** The anchor (host) came or went. */
    default void onAnchorPresenceChanged(boolean present) {
    }

    default void onUserSubStreamAvailable(String clientId, boolean available) {
    }

    default void onUserVideoAvailable(String clientId, boolean available) {
    }

    default void onUserAudioAvailable(String clientId) {
    }

    default void onUserAudioChanged(String clientId, boolean audioOn) {
    }

    default void onLocalVideoChanged(boolean videoOn) {
    }

    default void onStatusChanged(String userId, int status) {
    }

    default void onFirstVideoFrame(String clientId, int streamType) {
    }

    /** The member list changed. */
    default void onMembersChanged() {
    }

    default void onMemberOnline(String clientId, LiveRoomResp.LiveParticipant participant) {
    }

    default void onMemberOffline(String clientId, LiveRoomResp.LiveParticipant participant) {
    }

    /** A command from another member of the room. */
    default void onCommand(int action, T data, String fromClientId) {
    }
}
