package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VScreenCategorySetsResp extends BaseResp {
    private ArrayList<DefaultPeriod> defaultPeriods;
    private ArrayList<VScreenCategorySetsResp.SchoolScreenApp> schoolScreenApps;
    private SchoolTemplet schoolTemplet;
    private VscreenSets vscreenSets;

    public ArrayList<DefaultPeriod> getDefaultPeriods() {
        return defaultPeriods;
    }

    public ArrayList<VScreenCategorySetsResp.SchoolScreenApp> getSchoolScreenApps() {
        return schoolScreenApps;
    }

    public SchoolTemplet getSchoolTemplet() {
        return schoolTemplet;
    }

    public VscreenSets getVscreenSets() {
        return vscreenSets;
    }

    public void setSchoolScreenApps(ArrayList<VScreenCategorySetsResp.SchoolScreenApp> schoolScreenApps) {
        this.schoolScreenApps = schoolScreenApps;
    }

    public void setSchoolTemplet(SchoolTemplet schoolTemplet) {
        this.schoolTemplet = schoolTemplet;
    }

    public void setVscreenSets(VscreenSets vscreenSets) {
        this.vscreenSets = vscreenSets;
    }

    public static class DefaultPeriod implements Serializable, Comparable<DefaultPeriod> {
        private boolean check;
        private Integer dayIndex;
        private String dayName;

        public Integer getDayIndex() {
            return dayIndex;
        }

        public String getDayName() {
            return dayName;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }

        /** Periods are ordered by day of the week; a period without a day comes first. */
        @Override
        public int compareTo(DefaultPeriod other) {
            int a = dayIndex == null ? 0 : dayIndex;
            int b = other.dayIndex == null ? 0 : other.dayIndex;
            return a < b ? -1 : (a == b ? 0 : 1);
        }

    }

    public static class SchoolScreenApp implements Serializable, Comparable<SchoolScreenApp> {

        /** Apps are ordered by their sort value; an app without one comes first. */
        @Override
        public int compareTo(SchoolScreenApp other) {
            int a = sort == null ? 0 : sort;
            int b = other.sort == null ? 0 : other.sort;
            return a < b ? -1 : (a == b ? 0 : 1);
        }

        private String appName;
        private String appType;
        private Integer frame;
        private String metroSize;
        private String nickname;
        private int pos;
        private Integer sort;
        private String status;
        private VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet;
        public List<TimeSet> timesets;

        public String getAppName() {
            return appName;
        }

        public String getAppType() {
            return appType;
        }

        public Integer getFrame() {
            return frame;
        }

        public String getMetroSize() {
            return metroSize;
        }

        public String getNickname() {
            return nickname;
        }

        public Integer getSort() {
            return sort;
        }

        public String getStatus() {
            return status;
        }

        public VScreenCategorySetsResp.SchoolScreenApp.TimeSet getTimeSet() {
            return timeSet;
        }

        public void setFrame(Integer frame) {
            this.frame = frame;
        }

        public void setMetroSize(String metroSize) {
            this.metroSize = metroSize;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }

        public void setSort(Integer sort) {
            this.sort = sort;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTimeset(TimeSet timeset) {
            this.timeSet = timeset;
        }

        public static class TimeSet implements Serializable {
            private List<Integer> days;
            private String endTime;
            private String startTime;
            private String status;

            public List<Integer> getDays() {
                return days;
            }

            public String getEndTime() {
                return endTime;
            }

            public String getStartTime() {
                return startTime;
            }

            public String getStatus() {
                return status;
            }

            public void setDays(List<Integer> days) {
                this.days = days;
            }

            public void setEndTime(String endTime) {
                this.endTime = endTime;
            }

            public void setStartTime(String startTime) {
                this.startTime = startTime;
            }

            public void setStatus(String status) {
                this.status = status;
            }

        }
    }

    public static class SchoolTemplet implements Serializable {
        private Long backgroundId;
        private String description;
        private Long id;
        private Long schoolId;
        private Long styleId;
        private Long templetId;

        public Long getBackgroundId() {
            return backgroundId;
        }

        public String getDescription() {
            return description;
        }

        public Long getId() {
            return id;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public Long getStyleId() {
            return styleId;
        }

        public Long getTempletId() {
            return templetId;
        }

        public void setBackgroundId(Long backgroundId) {
            this.backgroundId = backgroundId;
        }

        public void setStyleId(Long styleId) {
            this.styleId = styleId;
        }

        public void setTempletId(Long templetId) {
            this.templetId = templetId;
        }

    }

    public static class VscreenSets implements Serializable {
        private String allDayClose;
        private String attendanceTakePhoto;
        private String brightDays;
        private String brightEndTime;
        private String brightStartTime;
        private Long categoryId;
        private String closeInClass;
        private String endTime;
        private String faceDetectState;
        private String groupId;
        public String imMsg;
        private String powerOffDays;
        private String startTime;
        private String type;
        private String voiceBroadcast;

        public String getAllDayClose() {
            return allDayClose;
        }

        public String getAttendanceTakePhoto() {
            return attendanceTakePhoto;
        }

        public String getBrightDays() {
            return brightDays;
        }

        public String getBrightEndTime() {
            return brightEndTime;
        }

        public String getBrightStartTime() {
            return brightStartTime;
        }

        public String getCloseInClass() {
            return closeInClass;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getFaceDetectState() {
            return faceDetectState;
        }

        public String getPowerOffDays() {
            return powerOffDays;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getType() {
            return type;
        }

        public String getVoiceBroadcast() {
            return voiceBroadcast;
        }

        public void setAllDayClose(String allDayClose) {
            this.allDayClose = allDayClose;
        }

        public void setAttendanceTakePhoto(String attendanceTakePhoto) {
            this.attendanceTakePhoto = attendanceTakePhoto;
        }

        public void setBrightDays(String brightDays) {
            this.brightDays = brightDays;
        }

        public void setBrightEndTime(String brightEndTime) {
            this.brightEndTime = brightEndTime;
        }

        public void setBrightStartTime(String brightStartTime) {
            this.brightStartTime = brightStartTime;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setCloseInClass(String closeInClass) {
            this.closeInClass = closeInClass;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setFaceDetectState(String faceDetectState) {
            this.faceDetectState = faceDetectState;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setPowerOffDays(String powerOffDays) {
            this.powerOffDays = powerOffDays;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setVoiceBroadcast(String voiceBroadcast) {
            this.voiceBroadcast = voiceBroadcast;
        }

    }
}
