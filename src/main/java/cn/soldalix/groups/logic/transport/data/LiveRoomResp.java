/*
 * Models live-room replies and the control messages sent during a live session. The reply carries
 * participants, replies, a user signature, a reply count, timing limits and a timestamp.
 * LiveRoomInfo and LiveMsg are message bodies that stamp the sender from UserInfo and
 * VideoMeetingLogic when constructed, and LiveMsg carries a LiveUserStatus as a nested JSON
 * string. None of the JSON helpers here catch exceptions, so malformed text throws to the caller.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class LiveRoomResp extends BaseResp {

    @Deprecated
    public static class LiveMsg {
        /**
         * Type is the text "2". These field initializers, including fromUserId, run in every
         * constructor, so a constructed LiveMsg starts with the current user as sender.
         */
        public String msgType = String.valueOf(2);
        public Long roomId;
        public Integer action;
        public String msgJson;
        public Long fromUserId = Long.valueOf(UserInfo.getInstance().getUserId());

        public LiveMsg() {
        }

        /**
         * roomId must be numeric text; Long.valueOf throws NumberFormatException otherwise,
         * including for null.
         */
        public LiveMsg(String roomId, Integer action) {
            this.action = action;
            this.roomId = Long.valueOf(roomId);
        }

        /**
         * Builds a LiveUserStatus holding only the user id and stores its JSON in msgJson. For
         * example, roomId "100", action 3 and userId "42" give roomId 100 and a msgJson whose
         * userId is 42, with the other status fields unset.
         */
        public LiveMsg(String roomId, Integer action, String userId) {
            this.roomId = Long.valueOf(roomId);
            this.action = action;

            LiveUserStatus status = new LiveUserStatus();
            status.userId = Long.valueOf(userId);
            msgJson = status.toJsonString();
        }

        /**
         * A null status leaves msgJson null, so the message carries no status body.
         */
        public LiveMsg(String roomId, Integer action, LiveUserStatus status) {
            this.roomId = Long.valueOf(roomId);
            this.action = action;
            if (status != null) {
                msgJson = status.toJsonString();
            }
        }

        public static LiveMsg parseJson(String json) {
            FileLogger.debug("hhh", "Json:" + json);
            return GsonUtil.getGson().fromJson(json, LiveMsg.class);
        }

        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    public static class UserSig {
        public Integer appId;
        public String userId;
        public String userSig;
    }

    public static class LiveRoomInfo {

        /**
         * msgId arrives as text and goes through Long.valueOf, which throws on non-numeric input.
         * There is no no-argument constructor, so Gson creates parsed instances without running
         * this constructor or the field initializers below; fromClientId and fromUserId then come
         * only from the JSON.
         */
        public LiveRoomInfo(int action, String msgId) {
            this.action = action;
            this.msgId = Long.valueOf(msgId);
        }

        public Integer action;
        public String fromClientId = VideoMeetingLogic.getUserTag();
        public Long fromUserId = Long.valueOf(UserInfo.getInstance().getUserId());
        public String toClientId;
        public Long msgId;
        public Boolean allowSpeak;
        public Boolean allowHand;
        public Boolean allowBarrage;
        public Boolean allowShare;
        public Boolean allowReply;
        public Boolean mute;
        public Boolean isAdmin;
        /**
         * A primitive long, so a missing start time parses as 0.
         */
        public long startTime;
        public LiveParticipant user;

        public String watchUrl;
        public List<String> speakClientIds;
        public String status;

        public String screenUserName;
        public String screenUserId;
        public String screenUserAvatar;
        public String screenClientId;

        public Long joinCount;
        public Long dueCount;
        public Boolean showUserList;
        public Boolean isDesktop;


        public static LiveRoomInfo parseJson(String json) {
            return GsonUtil.getGson().fromJson(json, LiveRoomInfo.class);
        }

        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    /**
     * equals and hashCode use the user id alone, so entries with the same userId count as one in
     * sets and list lookups even when their other fields differ.
     */
    public static class LiveParticipant {
        // 在线
        public Boolean isOnline;
        public Boolean declareStatus;
        public Boolean micStatus;       // 语音状态
        public Boolean isAnchorOpenMic;
        public String clientId;
        public String userType;
        public String userId;
        public String userName;
        public String avatar;
        public String status;
        public String isAdmin;
        public String clientType;
        /**
         * Java transient, so Gson skips it by default and it stays local to this object.
         */
        public transient int speakBtnStatus;

        /**
         * A null micStatus reads as false.
         */
        public Boolean getMicStatus() {
            return micStatus == null ? false : micStatus;
        }

        public void setDeclareStatus(Boolean declareStatus) {
            this.declareStatus = declareStatus;
        }

        public void setMicStatus(Boolean micStatus) {
            this.micStatus = micStatus;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            // The exact-class check means an instance of a subclass never equals a
            // LiveParticipant.
            if ((o == null) || (o.getClass() != LiveParticipant.class)) {
                return false;
            }

            LiveParticipant t = (LiveParticipant) o;

            return userId != null ? userId.equals(t.userId) : t.userId == null;
        }

        @Override
        public int hashCode() {
            return userId != null ? userId.hashCode() : 0;
        }
    }

    public static class LiveUserStatus {
        public Long userId;
        public Boolean enable;
        public Boolean mute;
        public String status;

        /**
         * Returns null without calling Gson when StringUtils.isEmpty accepts the text.
         */
        public static LiveUserStatus parseJson(String json) {
            if (StringUtils.isEmpty(json)) {
                return null;
            }
            return GsonUtil.getGson().fromJson(json, LiveUserStatus.class);
        }

        /**
         * String.valueOf on the boxed value gives "42" for 42, and the text "null" when userId is
         * unset.
         */
        public String getUserIdText() {
            return String.valueOf(userId);
        }

        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    private Integer distanceLiveStart;// 到直播时长
    private Integer liveTimeLimit;
    public List<LiveParticipant> participants;
    public List<Reply> replies;
    private String checkOpen;
    public UserSig userSig;
    public Integer replyCount;
    public long ts;

    public Integer getDistanceLiveStart() {
        return distanceLiveStart;
    }

    public Integer getLiveTimeLimit() {
        return liveTimeLimit;
    }

    public List<Reply> getReplies() {
        return replies;
    }

    public List<LiveParticipant> getParticipants() {
        return participants;
    }

    public String getCheckOpen() {
        return checkOpen;
    }

}
