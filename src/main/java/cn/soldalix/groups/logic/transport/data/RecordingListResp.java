/*
 * Models a recording listing response: a list of RecordingEntry rows plus a single recording id
 * and watch URL at the top level. RecordingEntry describes one listed recording with group, user,
 * school, category, time range, selection flag and an embedded JSON message string. RecordingItem
 * describes a stored video with stream name, size, path, cover, duration and push and watch URLs.
 * Both nested types convert to and from JSON on their own, returning null after printing a stack
 * trace if Gson fails.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class RecordingListResp extends BaseResp {
    private List<RecordingEntry> datas;

    public List<RecordingEntry> getDatas() {
        return datas;
    }

    public void setDatas(List<RecordingEntry> datas) {
        this.datas = datas;
    }

    /**
     * recordingId and watchUrl have getters only, so they are filled by deserialization.
     */
    private Long recordingId;

    public Long getRecordingId() {
        return recordingId;
    }

    private String watchUrl;
    public String getWatchUrl() {
        return watchUrl;
    }


    /**
     * One listed recording; most fields are read through getters, while id, appType, placeId,
     * start and end times, type, isSelect and msgJson can also be set.
     */
    public static class RecordingEntry {

        private Long id;
        private String groupId;
        private String groupName;
        private Long userId;
        private String userName;
        private Long schoolId;
        private Long categoryId;
        private String categoryName;
        private String clientId;
        private String startTime;
        private String status;
        private Long placeId;
        private String endTime;

        public Long getCategoryId() {
            return categoryId;
        }

        /**
         * isSelect is a nullable Integer, so getIsSelect returns null until it is set or
         * deserialized.
         */
        public void setIsSelect(Integer isSelect) {
            this.isSelect = isSelect;
        }

        private Integer isSelect;
        private Integer count;
        private String startDate;
        private String endDate;
        private String type;
        private String appType;
        private String name;
        private String value;
        /**
         * Holds JSON text as a plain string, so in this object's own JSON it appears as an escaped
         * string value, not as a nested object.
         */
        private String msgJson;
        private String watchUrl;


        public void setId(Long id) {
            this.id = id;
        }

        public void setAppType(String appType) {
            this.appType = appType;
        }

        public String getCategoryName() { return categoryName; }

        public void setPlaceId(Long placeId) {
            this.placeId = placeId;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getClientId() {
            return clientId;
        }

        public void setMsgJson(String msgJson) {
            this.msgJson = msgJson;
        }

        public Integer getCount() {
            return count;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public Long getId() {
            return id;
        }

        public Integer getIsSelect() {
            return isSelect;
        }

        public String getMsgJson() {
            return msgJson;
        }

        public String getName() {
            return name;
        }

        public Long getPlaceId() {
            return placeId;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }

        public Long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getValue() {
            return value;
        }


        /**
         * Returns null after printing the stack trace when Gson throws.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns null for malformed or null src, printing the stack trace only in the malformed
         * case.
         */
        public static RecordingEntry parse(String src) {
            try {
                return GsonUtil.getGson().fromJson(src, RecordingEntry.class);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }



    }




    /**
     * A stored recording file with its video metadata; only recordingId, status and watchUrl can
     * be set, and only path, recordingId, status and watchUrl can be read.
     */
    public static class RecordingItem {


        private String groupId;
        private String streamName;
        private Long size;
        private String modifyTime;
        private Long schoolId;
        private Long userId;

        private String path;
        private Long id;
        private String createTime;
        private String videoId;
        private String startTime;
        private String completeTime;
        private String status;
        private String videoStatus;
        private String cover;
        private String description;
        private Long duration;
        private String appType;
        private Long recordingId;
        private String watchUrl;
        private String pushUrl;

        public String getPath() {
            return path;
        }





        /**
         * placeId has no accessor, so only reflection such as parse and toJsonString reads or
         * writes it.
         */
        private Long placeId;

        public void setRecordingId(Long recordingId) {
            this.recordingId = recordingId;
        }
        public void setStatus(String status) {
            this.status = status;
        }

        public Long getRecordingId() {
            return recordingId;
        }
        public void setWatchUrl(String watchUrl) {
            this.watchUrl = watchUrl;
        }

        public String getStatus() {
            return status;
        }

        public String getWatchUrl() {
            return watchUrl;
        }

        /**
         * Returns null after printing the stack trace when Gson throws.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns null for malformed or null src, printing the stack trace only in the malformed
         * case.
         */
        public static RecordingItem parse(String src) {
            try {
                return GsonUtil.getGson().fromJson(src, RecordingItem.class);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }



    }


}
