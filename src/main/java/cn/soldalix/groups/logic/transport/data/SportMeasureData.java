/*
 * Holds a test session and its participants. One SportMeasureSummary carries the timing, terminal
 * and status data, and its list of SportMeasureItem gives each user's steps, distance, heart rate
 * and speed. Both nested types are non-static inner classes, so creating either with new needs an
 * enclosing SportMeasureData. The summary is replaced whole through setDetermination, and the user
 * list is reached only through that summary.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class SportMeasureData extends BaseResp {

    private SportMeasureSummary determination;

    public SportMeasureSummary getDetermination() {
        return determination;
    }

    public void setDetermination(SportMeasureSummary determination) {
        this.determination = determination;
    }

    public class SportMeasureSummary {

        private Long id; // 体质测试ID
        private String groupId; // 班级ID
        private String startTime;
        private String endTime;
        private String createTime;
        private String modifyTime;
        private Long msgId;
        private String status;
        /**
         * queryInterval, readyCount and duration are boxed Longs and null until filled. Of the
         * three, only duration can be set here; id and status are the other settable fields.
         */
        private Long queryInterval;
        private Long terminalId;
        private String terminalName;
        private Long readyCount;
        private Long duration;
        private String content;

        public String getContent() {
            return content;
        }

        /**
         * Returns the list field itself, which starts null, so callers need a null check, and
         * their changes apply to this summary.
         */
        public List<SportMeasureItem> getDeterminationUsers() {
            return determinationUsers;
        }

        public void setDuration(Long duration) {
            this.duration = duration;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Long getDuration() {
            return duration;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getGroupId() {
            return groupId;
        }

        public Long getId() {
            return id;
        }

        public Long getQueryInterval() {
            return queryInterval;
        }

        public Long getReadyCount() {
            return readyCount;
        }

        public String getStatus() {
            return status;
        }

        public String getTerminalName() {
            return terminalName;
        }

        /**
         * Declared below its getter; the explicit null equals the default.
         */
        private List<SportMeasureItem> determinationUsers = null;
    }

    public class SportMeasureItem {
        private Long userId;
        private String name;
        private String avatar;
        /**
         * determinationId and startStep have no getter here, and the other fields of this class
         * can only be read.
         */
        private Long determinationId; // 体质测试ID
        private Long startStep; // 跑步开始步数
        private String status; // 状态
        private Long heartRate; // 心律
        /**
         * kilometre and speed are boxed Floats and heartRate and step are boxed Longs, so unboxing
         * a missing value throws a NullPointerException.
         */
        private Float kilometre; // 千米数
        private Long step; // 总步数
        private String sportUrl;
        private Float speed;

        public Float getSpeed() {
            return speed;
        }

        public String getAvatar() {
            return avatar;
        }

        public Long getHeartRate() {
            return heartRate;
        }

        public Float getKilometre() {
            return kilometre;
        }

        public String getName() {
            return name;
        }

        public String getSportUrl() {
            return sportUrl;
        }

        public String getStatus() {
            return status;
        }

        public Long getStep() {
            return step;
        }

        public Long getUserId() {
            return userId;
        }

    }
}
