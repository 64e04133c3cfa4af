/*
 * Staff profile response: basic info fields, history records with school, major, job and work
 * unit, several lists of StaffMember entries, an edit flag, a user and a nested item of the same
 * type. parse and toJsonString go through the shared Gson instance; parse returns null on failure,
 * while every toJsonString in this file returns an empty string instead. EducationRecord,
 * ProfileField and StaffMember are static nested types, so each can be built, parsed or serialized
 * on its own.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;

public class StaffProfileResp extends BaseResp {

    /**
     * basicInfo has a getter but no setter, so it is filled only by deserialization.
     */
    private List<ProfileField> basicInfo;

    private List<EducationRecord> curriculumVitaes;

    /**
     * maritalFertilitys, politicalOutlooks, positionalTitles and users all reuse StaffMember, and
     * each entry fills only the fields of its own category.
     */
    private List<StaffMember> maritalFertilitys;

    private List<StaffMember> politicalOutlooks;

    private List<StaffMember> positionalTitles;

    private List<StaffMember> users;

    /**
     * Same type as the enclosing object, so one response can nest another; nesting stops wherever
     * item is null.
     */
    private StaffProfileResp item;

    /**
     * Integer, so it is null when absent; unboxing it into an int then throws.
     */
    private Integer isEdit;

    /**
     * user has no accessor and is reachable only by reflection.
     */
    private StaffMember user;

    /**
     * baseInfoList and extraInfoList have setters but no getters, so their contents leave only
     * through toJsonString.
     */
    private List<StaffMember> baseInfoList;

    private List<StaffMember> extraInfoList;

    /**
     * Any exception is printed and becomes null, so callers must check the result before use.
     */
    public static StaffProfileResp parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, StaffProfileResp.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<ProfileField> getBasicInfo() {
        return basicInfo;
    }

    /**
     * Each setter stores the given list reference rather than a copy.
     */
    public void setCurriculumVitaes(List<EducationRecord> curriculumVitaes) {
        this.curriculumVitaes = curriculumVitaes;
    }

    public List<EducationRecord> getCurriculumVitaes() {
        return curriculumVitaes;
    }

    public void setMaritalFertilitys(List<StaffMember> maritalFertilitys) {
        this.maritalFertilitys = maritalFertilitys;
    }

    public StaffProfileResp getItem() {
        return item;
    }

    public void setPoliticalOutlooks(List<StaffMember> politicalOutlooks) {
        this.politicalOutlooks = politicalOutlooks;
    }

    public List<StaffMember> getMaritalFertilitys() {
        return maritalFertilitys;
    }

    public void setPositionalTitles(List<StaffMember> positionalTitles) {
        this.positionalTitles = positionalTitles;
    }

    public List<StaffMember> getPoliticalOutlooks() {
        return politicalOutlooks;
    }

    public void setUsers(List<StaffMember> users) {
        this.users = users;
    }

    public List<StaffMember> getPositionalTitles() {
        return positionalTitles;
    }

    public List<StaffMember> getUsers() {
        return users;
    }

    public void setBaseInfoList(List<StaffMember> baseInfoList) {
        this.baseInfoList = baseInfoList;
    }

    public void setExtraInfoList(List<StaffMember> extraInfoList) {
        this.extraInfoList = extraInfoList;
    }

    /**
     * Returns an empty string rather than null on failure, so an empty result signals a
     * serialization error.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * One history entry with school, major, degree, job, work unit and dates; fields go in through
     * setters, and the record converts to and from JSON on its own.
     */
    public static class EducationRecord  {

        /**
         * degreeCategoryId and degreeCategoryName are set separately, and nothing here keeps them
         * in step.
         */
        private Long degreeCategoryId;

        private Long id;

        private Long userId;

        private String degreeCategoryName;

        private String content;

        private String endTime;

        private String job;

        private String major;

        private String type;

        private String remark;

        private String schoolName;

        private String startTime;

        private String workUnit;

        /**
         * status is public and has a setter but no getter, so it can be read directly.
         */
        public String status;

        /**
         * Same contract as the outer parse: exceptions are printed and yield null.
         */
        public static EducationRecord parse(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, EducationRecord.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getContent() {
            return content;
        }

        public void setDegreeCategoryId(Long degreeCategoryId) {
            this.degreeCategoryId = degreeCategoryId;
        }

        public void setDegreeCategoryName(String degreeCategoryName) {
            this.degreeCategoryName = degreeCategoryName;
        }

        public Long getDegreeCategoryId() {
            return degreeCategoryId;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getDegreeCategoryName() {
            return degreeCategoryName;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setJob(String job) {
            this.job = job;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setMajor(String major) {
            this.major = major;
        }

        public Long getId() {
            return id;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getJob() {
            return job;
        }

        public void setSchoolName(String schoolName) {
            this.schoolName = schoolName;
        }

        public String getMajor() {
            return major;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getRemark() {
            return remark;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setWorkUnit(String workUnit) {
            this.workUnit = workUnit;
        }

        public String getType() {
            return type;
        }

        public String getWorkUnit() {
            return workUnit;
        }

        /**
         * Returns an empty string on failure, matching the outer toJsonString.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Read-only name, type and value triple for one basic-info field, filled only by
     * deserialization.
     */
    public static class ProfileField {
        private String name;
        private String type;
        private String value;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 政治面貌;婚姻生育
     */
    public static class StaffMember extends UserPayload.UserAccount {

        /**
         * Adds category, job, marital, political, title, grant date and personal fields to the
         * inherited account; each getter and setter reads or writes only the field of its own
         * name.
         */
        private Long categoryId;

        private String job;

        private String maritalFertility;

        private String politicalOutlook;

        private String positionalTitles;

        private String grantDate;

        /**
         * pinyin and type have no accessors and are reachable only by reflection.
         */
        private String pinyin;

        private String type;

        /**
         * userId is a String here, while EducationRecord.userId is a Long, and it has a setter but
         * no getter.
         */
        private String userId;

        private String birthday;

        private String sex;

        /**
         * nation and extra have getters but no setters, so only deserialization fills them.
         */
        private String nation;

        private String extra;

        /**
         * name and value have setters but no getters, so they leave this object only through
         * serialization.
         */
        private String name;

        private String value;

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getNation() {
            return nation;
        }

        public String getExtra() {
            return extra;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public String getGrantDate() {
            return grantDate;
        }

        public String getJob() {
            return job;
        }

        public void setJob(String job) {
            this.job = job;
        }

        public String getMaritalFertility() {
            return maritalFertility;
        }

        public void setGrantDate(String grantDate) {
            this.grantDate = grantDate;
        }

        public String getPoliticalOutlook() {
            return politicalOutlook;
        }

        public String getPositionalTitles() {
            return positionalTitles;
        }

        /**
         * Gson also writes fields inherited from the superclass, and the method returns an empty
         * string if serialization throws.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
