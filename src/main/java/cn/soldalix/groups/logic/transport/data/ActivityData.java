/*
 * Holds one activity record with many optional attributes and converts it to and from JSON through
 * the shared Gson instance from GsonUtil. parse builds an instance from a JSON string and returns
 * null if Gson throws. toJson writes the current field values back out. Gson reads and writes
 * fields by reflection, so private fields travel in JSON whether or not they have accessors, and
 * public fields may also be set directly by callers. Nested types model join settings, a map
 * location with its coordinate point, a school and client link, and a group signature with its own
 * parse and toJson.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public class ActivityData {

    /**
     * Boxed Long, so a record without an id keeps null here instead of 0; setId and getId are its
     * only accessors.
     */
    private Long id;
    private String name;
    /**
     * A single category object; categoryId further down is a separate field, and nothing in this
     * class keeps the two in step.
     */
    private CategoryResp.Category category;
    private String logo;
    /**
     * startTime and endTime are public, so callers may write them directly as well as through
     * setStartTime; neither has a getter here.
     */
    public String startTime;
    public String endTime;
    private String expirationTime;
    private String notifyTime;
    private String period;
    private String openDate;
    /**
     * isAbleAnswer, isAuditor and isAppraiseable are boxed Integers: a missing JSON key leaves
     * null, and unboxing that null into an int throws NullPointerException.
     */
    private Integer isAbleAnswer;
    private String status;
    private String type;
    private String title;
    private String subTitle;
    private String theme;
    private String content;
    /**
     * isPublic is a String flag, like isAnonymous and isChallengerMode, so callers compare it as
     * text rather than as a number.
     */
    private String isPublic;
    private Integer isAuditor;
    private Integer isAppraiseable;
    /**
     * Lists stay null when the JSON omits them, and getters hand back the stored reference itself,
     * so a caller that edits the returned list edits this object.
     */
    private List<String> medal;
    private Media media;
    private String description;
    private Integer score;
    private String extension;
    private String classType;
    private String classTypeName;
    private String policy;
    private String extensionType;
    private Position position;
    /**
     * Boxed Double, so an absent amount is null rather than 0.0; setApplyAmount and getApplyAmount
     * read and write it unchanged.
     */
    private Double applyAmount;
    private Integer parentAppraise;
    private Integer range;
    /**
     * articleTypeId, articleAuthorTypeId and leveTypeId are public and also have setters; both
     * routes write the same field.
     */
    public Long articleTypeId;
    private Long categoryId;
    private Long prizeId;
    public Long articleAuthorTypeId;
    public Long leveTypeId;
    private Long articleId;
    private String author;
    private List<String> keyWords;
    private String hardWords;
    private String schoolClass;
    private String scale;
    /**
     * setQuestions stores the given list reference as is, so later changes to that list show up
     * here.
     */
    private List<QuestionInfo.QuestionItem> questions; // 习题
    private String count;
    private String periodType;
    private String periodValue;
    public String isChallengerMode;
    public List<CategoryResp.Category> punchCategorys;
    private String punchClockType;
    /**
     * Only the fallback for getReciteType: whenever reciteTypes holds entries, this value is
     * ignored by that getter.
     */
    private String reciteType;
    /**
     * Has no setter, so it is filled only from JSON; the value of its first entry is what
     * getReciteType reports.
     */
    private List<CategoryResp.Category> reciteTypes;
    private String isAnonymous;
    public String allowNonuser;
    public String allowBarrage;
    public String watchUrl;
    public String pushUrl;
    public String allowReply;
    /**
     * config, exchange and purchase are public nested objects and stay null when the JSON carries
     * no such object.
     */
    public JoinConfig config;
    public ClientChangeRequest exchange;
    public PurchaseInfo purchase;
    private Integer textAlign;
    private String fontColor;
    private String fontSize;
    private String backgroundColor;
    private String actionType;
    private String actionTypeName;
    private String address;
    private String city;
    public String allowHand;
    public String allowSpeak;
    public String allowShare;
    private String background;
    private String backgroundImg;
    private String guest;
    public String amount;
    public String month;
    /**
     * Boxed Long, so it stays null when absent; clients below is a separate list and is not
     * derived from this id.
     */
    public Long clientId;
    private List<GroupInfo> clients;
    public String fromUserName;
    public String fromUserId;
    public String userId;
    public String localFileId;
    public String articleCreateDate;
    private String userName;
    public String teacherId;
    public String teacherName;
    private String subjectId;
    private String subjectName;
    public String templateId;
    private String templateName;
    private String wipedStartDate;
    private String wipedEndDate;
    private String idCard;
    private String mobile;
    public String effectiveRange;
    private String classId;
    private String attendanceType;
    private String attendanceTypeName;
    private String className;
    private String groupId;
    private String groupName;
    private String groupNumber;
    private String groupType;
    private String schoolName;
    private String campusName;
    /**
     * Boxed Integer, so a missing value reads null rather than 0.
     */
    public Integer checkTime;
    public MapLocation mapLocation;

    public List<CriticalMissionResp.CriticalMissionPerson> criticalMissionPersons;
    public List<CategoryResp.Category> meetingItem;

    public String courseName;
    public String courseId;
    public String recordingId;
    public String showRecording;
    public String contractName;
    public String showUserList;
    public Long placeId;
    public String syncSms;
    public String transactionType;
    public Long contractId;
    public String clientName;
    public String schoolId;
    /**
     * Boxed Double, so it is null when the JSON leaves it out.
     */
    public Double openSignTime;

    public SchoolClientRelation schoolClientRelation;

    public String path;
    public String cover;
    /**
     * size and duration are boxed Longs and stay null when absent.
     */
    public Long size;
    public Long duration;
    public String accountId;

    public List<CategoryResp.Category> categorys;
    public GroupSignature signature;

    /**
     * Any exception from Gson, such as one raised by malformed JSON, is swallowed without logging
     * and null is returned, so callers cannot tell bad input from a JSON null; a null input string
     * also gives null.
     */
    public static ActivityData parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, ActivityData.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getIsAnonymous() {
        return isAnonymous;
    }

    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }

    public Integer getIsAppraiseable() {
        return isAppraiseable;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Integer getIsAuditor() {
        return isAuditor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsChallengerMode() {
        return isChallengerMode;
    }

    public void setNotifyTime(String notifyTime) {
        this.notifyTime = notifyTime;
    }

    public String getIsPublic() {
        return isPublic;
    }

    public void setOpenDate(String openDate) {
        this.openDate = openDate;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public String getLogo() {
        return logo;
    }

    public void setPeriodValue(String periodValue) {
        this.periodValue = periodValue;
    }

    public List<String> getMedal() {
        return medal;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getName() {
        return name;
    }

    public void setPunchClockType(String punchClockType) {
        this.punchClockType = punchClockType;
    }

    public String getNotifyTime() {
        return notifyTime;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public Position getPosition() {
        return position;
    }

    public void setSchoolClass(String schoolClass) {
        this.schoolClass = schoolClass;
    }

    public List<QuestionInfo.QuestionItem> getQuestions() {
        return questions;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * When Utility.isNotEmpty accepts reciteTypes, the first entry's getValue wins; otherwise the
     * plain reciteType field is returned, which may be null. Example: reciteTypes holding one
     * Category whose value is "2" and reciteType "1" give "2"; with reciteTypes left null the
     * result is "1".
     */
    public String getReciteType() {
        if (Utility.isNotEmpty(reciteTypes)) {
            return reciteTypes.get(0).getValue();
        }
        return reciteType;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getScale() {
        return scale;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getSchoolClass() {
        return schoolClass;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setWipedEndDate(String wipedEndDate) {
        this.wipedEndDate = wipedEndDate;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setWipedStartDate(String wipedStartDate) {
        this.wipedStartDate = wipedStartDate;
    }

    public Integer getTextAlign() {
        return textAlign;
    }

    public String getTheme() {
        return theme;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Join settings as plain public fields; clientJoin is a primitive boolean, so it reads false
     * when the JSON leaves it out.
     */
    public static class JoinConfig {
        public String teacherJoinUrl;
        public String studentJoinUrl;
        public String teacherToken;
        public String studentClientToken;
        public String assistantToken;
        public String code;
        public boolean clientJoin;
    }

    public String getAddress() {
        return address;
    }

    public void setCategory(CategoryResp.Category category) {
        this.category = category;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setApplyAmount(Double applyAmount) {
        this.applyAmount = applyAmount;
    }

    public void setParentAppraise(Integer parentAppraise) {
        this.parentAppraise = parentAppraise;
    }

    public void setArticleAuthorTypeId(Long articleAuthorTypeId) {
        this.articleAuthorTypeId = articleAuthorTypeId;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setClients(List<GroupInfo> clients) {
        this.clients = clients;
    }

    public String getUserName() {
        return userName;
    }

    public Double getApplyAmount() {
        return applyAmount;
    }

    public void setRange(Integer range) {
        this.range = range;
    }

    public void setArticleTypeId(Long articleTypeId) {
        this.articleTypeId = articleTypeId;
    }

    public void setActionTypeName(String actionTypeName) {
        this.actionTypeName = actionTypeName;
    }

    public void setKeyWords(List<String> keyWords) {
        this.keyWords = keyWords;
    }

    public String getHardWords() {
        return hardWords;
    }

    public Long getArticleId() {
        return articleId;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setQuestions(List<QuestionInfo.QuestionItem> questions) {
        this.questions = questions;
    }

    /**
     * Serializes every field of this instance through the shared Gson, and unlike parse it has no
     * exception handling, so a failure reaches the caller.
     */
    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    public String getAuthor() {
        return author;
    }

    public void setTextAlign(Integer textAlign) {
        this.textAlign = textAlign;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setArticleCreateDate(String articleCreateDate) {
        this.articleCreateDate = articleCreateDate;
    }

    public String getBackground() {
        return background;
    }

    public void setLeveTypeId(Long leveTypeId) {
        this.leveTypeId = leveTypeId;
    }

    public void setAttendanceType(String attendanceType) {
        this.attendanceType = attendanceType;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setPrizeId(Long prizeId) {
        this.prizeId = prizeId;
    }

    public void setAttendanceTypeName(String attendanceTypeName) {
        this.attendanceTypeName = attendanceTypeName;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCampusName() {
        return campusName;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public CategoryResp.Category getCategory() {
        return category;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getClassId() {
        return classId;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public String getClassName() {
        return className;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public String getClassTypeName() {
        return classTypeName;
    }

    public void setClassTypeName(String classTypeName) {
        this.classTypeName = classTypeName;
    }

    public List<GroupInfo> getClients() {
        return clients;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCount() {
        return count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getExtension() {
        return extension;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGuest() {
        return guest;
    }

    public void setGuest(String guest) {
        this.guest = guest;
    }

    public Long getId() {
        return id;
    }

    public void setIsAnonymous(String isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public Integer getIsAbleAnswer() {
        return isAbleAnswer;
    }

    public void setIsChallengerMode(String isChallengerMode) {
        this.isChallengerMode = isChallengerMode;
    }

    /**
     * Longitude comes first in the two-argument constructor, so new GeoPoint(120.1, 30.2) stores
     * lng 120.1 and lat 30.2; passing them in the other order silently swaps the axes.
     */
    public static class GeoPoint {
        public Double lng;
        public Double lat;

        /**
         * Declaring the two-argument constructor removes Java's implicit default one, so this
         * explicit empty constructor is what reflection-based creation and plain new GeoPoint()
         * rely on.
         */
        public GeoPoint() {}

        public GeoPoint(Double lng, Double lat) {
            this.lng = lng;
            this.lat = lat;
        }
    }

    /**
     * A titled, addressed place with an optional GeoPoint; point stays null when the JSON has no
     * coordinates.
     */
    public static class MapLocation {
        public String title;
        public String address;
        public GeoPoint point;
    }

    /**
     * The ids are boxed Longs and stay null when absent, while peSchoolGroupId is text.
     */
    public static class SchoolClientRelation {
        public Long areaId;
        public Long clientId;
        public Long peSchoolId;
        public String peSchoolName;
        public String peSchoolGroupId;
        public String peSchoolType;
    }

    /**
     * A group reference with its own id and parentId, converted to and from JSON on its own
     * through the same GsonUtil instance.
     */
    public static class GroupSignature {

        public Long id;

        public Long parentId;

        public String groupId;

        public String groupName;

        public String groupType;

        /**
         * Unlike ActivityData.parse, this catches nothing, so malformed JSON makes the Gson
         * exception reach the caller instead of producing null.
         */
        public static GroupSignature parse(String json) {
            return GsonUtil.getGson().fromJson(json, GroupSignature.class);
        }

        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    // Values the callers read and write by these names.
    private String anonymous;
    private String answerWay;
    private String backgroundUrl;
    private String belong;
    private String challenge;
    private String classTypeId;
    private String communicationMode;
    private String desc;
    private String evaluateCount;
    private String evaluateOn;
    private String evaluationId;
    /**
     * A raw ArrayList, so Gson has no element type to go by and fills it with generic JSON values
     * such as maps, strings and doubles rather than typed objects.
     */
    private java.util.ArrayList groups;
    private String level;
    /**
     * levelId is a boxed Long and is separate from the String level; setting one does not change
     * the other.
     */
    private Long levelId;
    private Long opusId;
    /**
     * Boxed Integer, so unset means null rather than 0.
     */
    private Integer parentEvaluate;
    private String place;
    private Long practiceId;
    private String presenterId;
    private String presenterName;
    private String publishTime;
    private String receptioner;
    private String source;
    private String textColor;
    private String timeText;
    private Long typeId;
    private String url;
    private String wordData;

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnswerWay(String answerWay) {
        this.answerWay = answerWay;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassTypeId() {
        return classTypeId;
    }

    public void setClassTypeId(String classTypeId) {
        this.classTypeId = classTypeId;
    }

    public String getCommunicationMode() {
        return communicationMode;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getEvaluateCount() {
        return evaluateCount;
    }

    public String getEvaluateOn() {
        return evaluateOn;
    }

    public void setEvaluateOn(String evaluateOn) {
        this.evaluateOn = evaluateOn;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }

    public void setGroups(java.util.ArrayList groups) {
        this.groups = groups;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setLevelId(Long levelId) {
        this.levelId = levelId;
    }

    public void setOpusId(Long opusId) {
        this.opusId = opusId;
    }

    public void setParentEvaluate(Integer parentEvaluate) {
        this.parentEvaluate = parentEvaluate;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setPracticeId(Long practiceId) {
        this.practiceId = practiceId;
    }

    public void setPresenterId(String presenterId) {
        this.presenterId = presenterId;
    }

    public String getPresenterName() {
        return presenterName;
    }

    public void setPresenterName(String presenterName) {
        this.presenterName = presenterName;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getReceptioner() {
        return receptioner;
    }

    public void setReceptioner(String receptioner) {
        this.receptioner = receptioner;
    }

    public String getSource() {
        return source;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getUrl() {
        return url;
    }

    public String getWordData() {
        return wordData;
    }
}
