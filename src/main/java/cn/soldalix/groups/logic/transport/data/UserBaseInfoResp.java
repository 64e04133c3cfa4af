/*
 * Response carrying one user's base profile plus user and app relation lists. UserBaseData adds
 * personal details, cards, schools and relation lists, and a UserState that holds a state string
 * with begin and end times.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class UserBaseInfoResp extends BaseResp {

    public UserBaseData getUser() {
        return user;
    }

    /**
     * Public and also returned by getUser; both give the same object.
     */
    public UserBaseData user;
    public List<GroupRelationInfo> users;
    public List<GroupRelationInfo> apps;
    private List<String> userTypes;


    /**
     * Profile built on the common contact info. Its relation, student and teacher lists are read
     * through getters and are null when absent.
     */
    public static class UserBaseData extends CommonContactInfo {

        public Integer sex;

        public String birthDay;

        public Double weight;

        public Double height;

        public List<BandRequest.BindResult> cards;

        public List<GroupRelationInfo.School> schools;

        private List<GroupRelationInfo> relations;

        public List<GroupRelationInfo> getRelations() {
            return relations;
        }

        public List<GroupRelationInfo> getStudents() {
            return students;
        }

        public List<GroupRelationInfo> getTeachers() {
            return teachers;
        }

        private List<GroupRelationInfo> students;
        private List<GroupRelationInfo> teachers;

        private UserState userState;

        private String name;

        /** The status line the user set; the user state's text stands when it is empty. */
        private String statusText;

        public UserState getUserState() {
            return userState;
        }

        public String getName() {
            return name;
        }

        public String getStatusText() {
            return statusText;
        }
    }

    /**
     * State with begin and end times kept as strings and not parsed here.
     */
    public static class UserState {
        private String beginTime;
        private String endTime;
        private String state;

        public String getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(String beginTime) {
            this.beginTime = beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        /**
         * Primitive long, so it is 0 unless set, and it has no accessors.
         */
        private long duration;

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
        /**
         * Swallows any parse exception silently and returns null without printing a trace.
         */
        public static UserState fromJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, UserState.class);
            } catch (Exception e) {
                return null;
            }
        }
        /**
         * Not wrapped in a try block, so a serialization error reaches the caller.
         */
        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }
    }
}
