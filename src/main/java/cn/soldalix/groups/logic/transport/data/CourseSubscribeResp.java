/*
 * Response model for course and subscription calls: one course or a page of courses, with paging
 * flags, course-to-group links, homework status, user subscriptions, groups and topics. parseJson
 * builds an instance from JSON through Gson and toJson writes it back. Both catch any exception,
 * print its stack trace and return null, so callers must check for null. The static nested classes
 * are the element types of these lists, plus records such as WatchRecord and CourseVersionStatus
 * that expose only setters. Gson fills fields reflectively, not through the setters, so fields
 * with no accessor here still carry JSON values.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 *  课程订阅 数据响应 model <br/>
 */

public class CourseSubscribeResp extends BaseResp {
    /**
     * Has a setter but no getter here, so once set, its value shows up only in what toJson writes.
     */
    private String appType;

    /**
     * A single course for detail replies, while courses below carries the list form. Either may be
     * null, depending on which keys the reply had.
     */
    private CourseInfo course;        // 课程详细信息
    /**
     * Paging flag held as a nullable Integer rather than a boolean. Unboxing a missing value from
     * getHasNextPage throws NullPointerException, so test for null first.
     */
    private Integer hasNextPage;      // 是否还有更多
    /**
     * page and currentPage bind to two separate JSON keys and are returned by separate getters;
     * nothing here copies one into the other.
     */
    private Integer page;             // 其列表的页数
    private Integer currentPage;      // 其列表的页数
    /**
     * Filled by setCourseGroupRelations or by parsing; no getter in this class returns it.
     */
    private List<CourseGroupRelation> courseGroupRelations; // 班级课程关联信息
    private List<CourseInfo> courses; // 课程信息列表
    /**
     * Set-only in this class, like the relations list above.
     */
    private List<HomeworkData> homeworkDatas; // 关于批阅信息
    private List<UserSubscribe> userSubscribes; // 用户订阅信息
    private List<GroupInfo> groups; // 班级信息
    private List<SubjectInfo> subjects; // 话题信息
    /**
     * Has neither getter nor setter here, so only reflection, such as Gson's, reads or writes it.
     */
    private Integer isSubscribe; // 是否订阅


    public CourseInfo getCourse() {
        return course;
    }

    public void setCourse(CourseInfo course) {
        this.course = course;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setCourseGroupRelations(List<CourseGroupRelation> courseGroupRelations) {
        this.courseGroupRelations = courseGroupRelations;
    }

    /**
     * Returns the list held by this response, not a copy, so changes made through it change this
     * object.
     */
    public List<CourseInfo> getCourses() {
        return courses;
    }

    public void setHomeworkDatas(List<HomeworkData> homeworkDatas) {
        this.homeworkDatas = homeworkDatas;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setUserSubscribes(List<UserSubscribe> userSubscribes) {
        this.userSubscribes = userSubscribes;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }

    public Integer getPage() {
        return page;
    }

    public List<SubjectInfo> getSubjects() {
        return subjects;
    }

    public List<UserSubscribe> getUserSubscribes() {
        return userSubscribes;
    }

    /**
     * Writes this object with the Gson from GsonUtil, including fields inherited from BaseResp,
     * since Gson walks superclasses. Any exception is printed and null is returned, so a null
     * result means serialization failed.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Watch record with setters only. Because there are no getters, its four values leave the
     * object only through reflection, such as Gson serialization.
     */
    public static class WatchRecord {
        private Long mediaId;
        private Long userId;
        private Long watchTime;
        private String type;

        public void setMediaId(Long mediaId) {
            this.mediaId = mediaId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setWatchTime(Long watchTime) {
            this.watchTime = watchTime;
        }
    }

    /**
     * Returns null after printing the stack trace when Gson throws, for example on malformed JSON
     * or a type mismatch. A null string also gives null, since Gson returns null for it.
     */
    public static CourseSubscribeResp parseJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, CourseSubscribeResp.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Setter-only status record for a version. versionId is a String here, while CourseInfo keeps
     * its versionId as a Long.
     */
    public static class CourseVersionStatus {

        private Long id;
        private Long userId;
        private String versionId;
        private String status;

        public void setId(Long id) {
            this.id = id;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }
    }

    /**
     * Course detail that declares far more fields than accessors; the fields without accessors are
     * filled and written only through Gson's reflective binding. Renaming any field changes the
     * JSON key it binds to, since binding goes by field name.
     */
    public static class CourseInfo {
        private Long id; // id
        /**
         * A Long, so compare it with equals or longValue. It is null, not 0, when the reply omits
         * the key.
         */
        private Long isOpen; // 课程是否开放，0：开放，1：私密访问；默认开放
        private String logo; // logo
        private String address; // 地址
        private String name; // 名字
        private String description; // 描述
        private Float price; // 原价
        private String schoolName; // 学校名称
        private String subjectName; // 学科名称
        private String versionName; // 版本名称
        private String sessionTime; // 时间对应关系
        /**
         * groupId is a String, while schoolId beside it is a Long; ids in this class are not all
         * of one type.
         */
        private String groupId; // 班级id
        private Long schoolId; // 学校id
        private String groupType; // 班级身份
        private Integer count;
        /**
         * category is a Long and categoryId a String. They bind to different keys, and nothing
         * here keeps them consistent.
         */
        private Long category;
        private String categoryId;      // 分类标识
        private String categoryName;    // 分类名称
        private Long parentId;          // 父分类ID
        /**
         * Both categorys and tags use CategoryResp.Category elements and stay null when the reply
         * omits them.
         */
        private List<CategoryResp.Category> categorys; // 子类列表
        private List<CategoryResp.Category> tags; // 课程标签
        private Integer isTocRepository;
        private String status;
        private String type;
        /**
         * grade, subject, period and role are separate keys from gradeId, subjectId and versionId.
         * Only the latter three have setters, and none of the seven has a getter.
         */
        private Long grade;
        private Long subject;
        private Long period;
        private Long role;
        private Long gradeId;
        private Long subjectId;
        private Long versionId;
        private String courseType;
        private String tag;
        private String viewType;
        private String action;
        private String extension;
        private String periodName;
        private String roleName;
        private String gradeName;
        /**
         * Review details as an AuditPayload.AuditInfo object; null when the reply has no audit
         * key.
         */
        private AuditPayload.AuditInfo audit; // 审核信息
        private String createTime;
        private String modifyTime;
        private String campusId;
        private String groupNumber;     // 班级号
        /**
         * A String code, so test it with equals against "1", not numerically.
         */
        private String sort;            // 课程分类，"1"：全国
        private String teachingTime;    // 上课时间
        private String teachingPlace;   // 上课地点
        /**
         * rangId and subjectFlagId each have a setter and no getter in this class.
         */
        private Long rangId;            // 类型"5"订阅标签的id
        private Long subjectFlagId;     // 类型"7"订阅标签的id

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setSubjectName(String subjectName) {
            this.subjectName = subjectName;
        }

        public void setTeachingTime(String teachingTime) {
            this.teachingTime = teachingTime;
        }

        public void setTeachingPlace(String teachingPlace) {
            this.teachingPlace = teachingPlace;
        }

        public void setRangId(Long rangId) {
            this.rangId = rangId;
        }

        public void setSubjectFlagId(Long subjectFlagId) {
            this.subjectFlagId = subjectFlagId;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getSort() {
            return sort;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }

        public String getTeachingTime() {
            return teachingTime;
        }

        public String getTeachingPlace() {
            return teachingPlace;
        }

        /**
         * Same contract as the outer parseJson, applied to one course object: null on failure or
         * null input, with the stack trace printed on failure.
         */
        public static CourseInfo parseJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, CourseInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getAddress() {
            return address;
        }

        public void setAudit(AuditPayload.AuditInfo audit) {
            this.audit = audit;
        }

        public void setGradeId(Long gradeId) {
            this.gradeId = gradeId;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setCategorys(List<CategoryResp.Category> categorys) {
            this.categorys = categorys;
        }

        public AuditPayload.AuditInfo getAudit() {
            return audit;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setTags(List<CategoryResp.Category> tags) {
            this.tags = tags;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setIsOpen(Long isOpen) {
            this.isOpen = isOpen;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public List<CategoryResp.Category> getCategorys() {
            return categorys;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public void setCourseType(String courseType) {
            this.courseType = courseType;
        }

        public Integer getCount() {
            return count;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getCourseType() {
            return courseType;
        }

        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getDescription() {
            return description;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGradeName() {
            return gradeName;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGroupType() {
            return groupType;
        }

        public void setSessionTime(String sessionTime) {
            this.sessionTime = sessionTime;
        }

        public Long getId() {
            return id;
        }

        public Long getIsOpen() {
            return isOpen;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public Float getPrice() {
            return price;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public String getSessionTime() {
            return sessionTime;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public String getVersionName() {
            return versionName;
        }

    }
    /**
     * Course-to-group link with every id held as a String. It has setters only, and concernGroupId
     * has no setter at all, so only deserialization can fill it.
     */
    public static class CourseGroupRelation {
        private String concernGroupId;
        private String concernId;
        private String courseGroupId;
        private String courseId;
        private String groupId;
        private String courseName;
        private String groupNumber;
        public void setCourseName(String courseName) {
            this.courseName = courseName;
        }
        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }
        public void setConcernId(String concernId) {
            this.concernId = concernId;
        }

        public void setCourseGroupId(String courseGroupId) {
            this.courseGroupId = courseGroupId;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }
    }
    /**
     * Homework state of one item for one user. score is a String, so numeric use needs parsing,
     * and scoreType has no setter, so only parsing fills it.
     */
    public static class HomeworkData {
        private Integer isCollect; // 是否收藏, 1收藏 0未收藏
        private String id; // 作业项id
        private Integer isLook; // 是否查看,1查看 0未查看
        private String msgId; // 作业项id, 理论上一致
        /**
         * Stored exactly as given; a number outside the listed modes is kept unchanged.
         */
        private Integer type; // 作业方式, 1提交作业 2上传作业 3批改作业
        private String score; // 分数
        private String scoreType; // 评分类型, 1评分
        private String userId;

        public void setIsCollect(Integer isCollect) {
            this.isCollect = isCollect;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIsLook(Integer isLook) {
            this.isLook = isLook;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
    /**
     * Subscription entry; it is the one nested type in this file whose three fields all have both
     * a getter and a setter.
     */
    public static class UserSubscribe {
        private Long subscribeId;
        private String name;
        private String type;

        public String getName() {
            return name;
        }

        public void setSubscribeId(Long subscribeId) {
            this.subscribeId = subscribeId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getSubscribeId() {
            return subscribeId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
    /**
     * Extension details. type is a primitive int, so it reads 0 when unset or absent from the
     * JSON, while page is a nullable Integer. extensionType can be set but not read back here.
     */
    public static class ExtensionInfo {

        private Long courseId;
        private String extensionType;
        private String fromUserId;
        private Integer page;
        private int type;

        public Long getCourseId() {
            return courseId;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public void setCourseId(Long courseId) {
            this.courseId = courseId;
        }

        public void setExtensionType(String extensionType) {
            this.extensionType = extensionType;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public Integer getPage() {
            return page;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Topic entry with getters only, so its values come from deserialization. The message fields
     * further down share the class and stay null when the reply lacks them.
     */
    public static class SubjectInfo {
        private Long id;
        private Long courseId; // 课程ID
        private String groupId; // 班级ID
        private String schoolName; // 学校名称
        private Long gradeId; // 年级ID
        private Long subjectId; // 科目ID
        private Long versionId; // 版本ID
        private String type; // 话题类型：NOTICE、HOMEWORK、CONVERSATION、系统通知（SYS_NOTICE_MSG）
        private Long fromUserId; // 话题发起人
        private String name; // 话题名称
        private String fromUserName; // 话题发起人名称
        private String status; // 话题状态：DRAFT、PUBLISH
        private String content;
        private Integer isLook; // 是否阅读(只有学生才有)：1、是；0、否
        private String modifyTime; // 修改时间
        private String createTime; // 创建时间
        private Integer isScore; // 是否打分：1、是打分；0、未打分
        /**
         * Attachments as Media entries; null, not empty, when the reply has no such key.
         */
        private List<Media> medias; // 话题附件信息
        /**
         * An Integer here, while HomeworkData keeps its score as a String.
         */
        private Integer score;
        /**
         * Counters are Integers, so a count the reply omits reads as null rather than 0. Check
         * before arithmetic, for example before adding lookCount and replyCount.
         */
        private Integer lookCount; // 阅读数量
        private Integer isCollect; // 是否收藏(0、未收藏；1、已收藏)
        private Integer collectCount; // 收藏数量
        private Integer reviewCount; // 回顾数量
        private Integer replyCount; // 回复数量

        public Integer getCollectCount() {
            return collectCount;
        }

        public String getContent() {
            return content;
        }

        public Long getCourseId() {
            return courseId;
        }

        public String getCreateTime() {
            return createTime;
        }

        public Long getFromUserId() {
            return fromUserId;
        }

        public String getFromUserName() {
            return fromUserName;
        }

        public Long getGradeId() {
            return gradeId;
        }

        public String getGroupId() {
            return groupId;
        }

        public Long getId() {
            return id;
        }

        public Integer getIsCollect() {
            return isCollect;
        }

        public Integer getIsLook() {
            return isLook;
        }

        public Integer getIsScore() {
            return isScore;
        }

        public Integer getLookCount() {
            return lookCount;
        }

        public List<Media> getMedias() {
            return medias;
        }

        public String getModifyTime() {
            return modifyTime;
        }

        public String getName() {
            return name;
        }

        public Integer getReplyCount() {
            return replyCount;
        }

        public Integer getReviewCount() {
            return reviewCount;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public Integer getScore() {
            return score;
        }

        public String getStatus() {
            return status;
        }

        public Long getSubjectId() {
            return subjectId;
        }

        public String getType() {
            return type;
        }

        public Long getVersionId() {
            return versionId;
        }

        /**
         * Message fields of a course message; null when the reply has no such key.
         */
        private Long msgId;
        private String title;
        private Long senderId;
        private String senderName;
        private Integer praiseCount;
        private Integer readCount;
        private Integer playCount;
        private Long parentId;
        private Long videoId;
        private Long catalogId;
        private Long categoryId;
        private Integer studyCount;
        /**
         * collectState and praiseState are raw Integers, and this class attaches no meaning to
         * particular values.
         */
        private Integer collectState;
        private Integer praiseState;

        public Long getMsgId() {
            return msgId;
        }

        public String getTitle() {
            return title;
        }

        public Long getSenderId() {
            return senderId;
        }

        public String getSenderName() {
            return senderName;
        }

        public Integer getPraiseCount() {
            return praiseCount;
        }

        public Integer getReadCount() {
            return readCount;
        }

        public Integer getPlayCount() {
            return playCount;
        }

        public Long getParentId() {
            return parentId;
        }

        public Long getVideoId() {
            return videoId;
        }

        public Long getCatalogId() {
            return catalogId;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public Integer getStudyCount() {
            return studyCount;
        }

        public Integer getCollectState() {
            return collectState;
        }

        public Integer getPraiseState() {
            return praiseState;
        }
    }
}
