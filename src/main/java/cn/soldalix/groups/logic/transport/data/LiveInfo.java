/*
 * Live-session descriptor carrying live id, app type, originating user, group, start and end times
 * and a message id. It converts to and from JSON through the shared Gson from GsonUtil, so one
 * instance can be stored as a string and rebuilt later.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

@SuppressWarnings("unused")
public class LiveInfo {

    private String liveId;
    private String appType;
    private Long liveFromUserId;
    private String groupId;
    private String startTime;
    private String endTime;
    private Long msgId;

    /**
     * Any exception during parsing is printed and swallowed and the method returns null, so
     * callers must null-check the result instead of expecting an exception.
     */
    public static LiveInfo fromJson(String s) {
        try {
            return GsonUtil.getGson().fromJson(s, LiveInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same Gson instance as fromJson, so the output of toJson can be parsed back by
     * fromJson.
     */
    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }


    public String getAppType() {
        return appType;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getStartTime() {
        return startTime;
    }

    public Long getLiveFromUserId() {
        return liveFromUserId;
    }

    /**
     * liveFromUserId and liveId are the only fields with setters; the other values come only from
     * parsing.
     */
    public void setLiveFromUserId(Long liveFromUserId) {
        this.liveFromUserId = liveFromUserId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }
}
