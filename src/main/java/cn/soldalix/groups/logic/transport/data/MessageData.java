/*
 * Models one message as a JSON-mapped bean. The constants are fixed string tags, and none of them
 * is used inside this class. Private fields are read through getters, and a few also have setters,
 * while public fields such as params, student, calorie and value are used directly. parse builds
 * an instance from JSON through the shared Gson instance and toJsonString turns it back; both
 * print the stack trace and return null when an exception is thrown, so callers must check for
 * null. MessageParams and SchoolInfo hold nested objects of the same message.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class MessageData {

    public static final String ATTANDANCE_CHART_TITLE = "attandance_chart_title";
    /**
     * Its string is evaluate_chart_title, which does not follow the constant name, so any
     * comparison must use that exact value.
     */
    public static final String TYPE_MEETING_RADAR_REMARK = "evaluate_chart_title";
    public static final String TYPE_WORKORDER_SUMMARY = "workorder_summary";
    public static final String TYPE_ACTIVITY_ENROLL = "activityEnroll";
    public static final String TYPE_CANCEL_ENROLL = "cancelEnroll";
    public static final String TYPE_ACTIVITY_ENROLL_AUDIT = "activityEnrollAudit";
    public static final String TYPE_GRADE = "grade";
    /**
     * Holds the same value, "back", as TYPE_BACK below, so the two cannot be told apart when
     * compared by value.
     */
    public static final String JC_APP_BACK = "back";
    public static final String TYPE_SCREEN = "screen";
    public static final String TYPE_OVERALL = "overall";
    public static final String TYPE_VBRACELET = "vbracelet";
    public static final String TYPE_CRM = "crm_summary";
    // 作业归档
    public static final String TYPE_HOMEWORK_SUMMARY = "homework_summary";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_QUERY_MESSAGE_BY_ID = "queryMessageById";
    public static final String TYPE_QUERY_MESSAGE = "queryMessage";
    public static final String FIX_ORDER_REPORT = "fixOrderReport";

    // V秀
    public static final String TYPE_V_SHOW = "vshow";
    public static final String TYPE_SHARE = "share";
    public static final String TYPE_LIST = "list";
    public static final String TYPE_COMMEND = "commend";
    public static final String TYPE_MODIFY_USER_IMAGE = "modifyUserImage";
    public static final String TYPE_MODIFY_GROUP_LOGO = "modifyGroupLogo";
    public static final String TYPE_MODIFY_GROUP_IMAGE = "modifyGroupImage";
    public static final String TYPE_CUSTOM = "custom";
    public static final String TYPE_TITLE = "title";

    /**
     * Unlike its neighbours this value is upper case, and String.equals is case-sensitive, so
     * "postil" would not match it.
     */
    public static final String TYPE_POSTIL = "POSTIL";

    // 教育成长有关
    public static final String TYPE_EVALUATE = "evaluate";
    public static final String TYPE_GROW_SHOW = "growShow";
    public static final String TYPE_STUDENT_GROW_RECORD = "studentGrowRecord";

    public static final String LOGIN = "login";
    public static final String TYPE_BACK = "back";
    public static final String TYPE_EXIT = "exit";
    public static final String TYPE_PAY = "pay";
    public static final String RESET_PASSWORD = "resetPassword";

    public static final String TYPE_BASIC_CLASS = "basicClass";
    public static final String TYPE_BASIC_DEPARTMENT = "basicDepartment";
    public static final String TYPE_BASIC_GRADUATING_CLASS = "basicGraduatingclass";
    public static final String TYPE_ASSESS_SUMMARY = "assess_summary";
    public static final String TYPE_PARENT_ID = "parentId";

    private String userName;
    private String title;
    private String subTitle;
    private String content;
    private String url;
    /**
     * group and groupInfo below are separate fields of the same type; each is filled and read on
     * its own.
     */
    private GroupInfo group;
    private SchoolInfo school;
    private String msgId;
    /**
     * Holds JSON text as a plain String that is never parsed here; when serialized it is written
     * as an escaped string, not as a nested object.
     */
    private String msgJson;
    private String parentId;
    private String status;
    private String time;
    private String type;
    private String groupId;
    private String role;
    private String startTime;
    private String endTime;
    private String extension;
    // 见证档案Id
    private String archivesId;
    private String categoryId;
    /** 文件id */
    private String fileId;

    /**
     * student and params share the MessageParams type but are separate objects, and either one may
     * be null.
     */
    public MessageParams student;

    public MessageParams params;

    private String userId;

    /**
     * calorie and kilometre are boxed Doubles, so they are null when absent, and unboxing them
     * then throws.
     */
    public Double calorie;

    public Double kilometre;

    /**
     * Declared as Object, so its runtime type depends on the JSON or on whatever setValue stored;
     * check it before casting.
     */
    public Object value;

    /**
     * level and step are boxed Integers that stay null when unset.
     */
    public Integer level;

    public String img;

    public Integer step;

    private String appType;

    /**
     * Static, so it can be created and deserialized without a MessageData; every field is public
     * and optional.
     */
    public static class MessageParams {
        public String groupId;
        public String appType;
        public String type;
        public Long id;
        public String msgId;
        public String userId;
        public String fromUserId;
        public String extension;
        public String extensionType;
        public String studentNo;
        public String timeType;
        public String startDate;
        public String endDate;
        public String categoryId;
        public String schoolId;
        public String openAccount;
    }

    /**
     * An inner, non-static class, so each instance is tied to an enclosing MessageData; it exposes
     * getters only.
     */
    public class SchoolInfo {
        private String groupId;
        private String parentId;

        public String getParentId() {
            return parentId;
        }

        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * The no-argument constructor leaves every field null.
     */
    public MessageData() {
    }

    public String getAppType() {
        return appType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getArchivesId() {
        return archivesId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getExtension() {
        return extension;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgJson() {
        return msgJson;
    }

    public String getParentId() {
        return parentId;
    }

    public String getRole() {
        return role;
    }

    public SchoolInfo getSchool() {
        return school;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * 解析json数据.
     * 
     * @param json
     *            json数据
     * @return 返回解析结果，如果解析失败则返回null。
     * 
     * @see cn.soldalix.groups.logic.transport.data.MessageData
     */
    public static MessageData parse(String json) {
        // Catches every Exception and prints the stack trace instead of logging it, unlike
        // Address.parse, which logs through FileLogger.
        try {
            return GsonUtil.getGson().fromJson(json, MessageData.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the private and public instance fields through the shared Gson configuration; under
     * Gson's default exclusion of static fields, the constants are not written.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Values the callers read and write by these names.
    private String action;
    private String category;
    private String categoryName;
    /**
     * code and id have setters but no getters, so their values leave this object only through
     * serialization.
     */
    private String code;
    private String extraId;
    private GroupInfo groupInfo;
    private String groupNumber;
    /**
     * A String here, while MessageParams.id is a Long, so converting between the two needs
     * explicit parsing.
     */
    private String id;
    private String name;
    private String recordType;
    private String subType;
    private String termId;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getExtraId() {
        return extraId;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getRecordType() {
        return recordType;
    }

    public String getSubType() {
        return subType;
    }

    public String getTermId() {
        return termId;
    }

    /**
     * Same effect as assigning the public value field directly; any object type is accepted.
     */
    public void setValue(Object value) {
        this.value = value;
    }
}
