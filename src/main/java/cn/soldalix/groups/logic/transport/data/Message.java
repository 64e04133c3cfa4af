package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;

/**
 * Data model for a message. Gson reads and writes the fields directly, so a field's name is its
 * JSON key; renaming a field changes the wire format, while getter and setter names have no effect
 * on it. Boxed fields stay null when their key is absent from the JSON.
 */
public class Message extends BaseData {

    private static final String TAG = "Message";

    /**
     * Parses a JSON string into a Message. Any parse error is logged and turns into null instead
     * of an exception, so callers must null-check the result.
     */
    public static Message fromJsonString(String jsonStr) {
        try {
            return GsonUtil.getGson().fromJson(jsonStr, Message.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable(TAG, "fromJson error", e);
            return null;
        }
    }

    /**
     * Same as fromJsonString, but for a JSON tree that has already been parsed. Any failure is
     * logged and gives null.
     */
    public static Message fromJsonElement(JsonElement jsonElement) {
        try {
            return GsonUtil.getGson().fromJson(jsonElement, Message.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable(TAG, "fromJson error", e);
            return null;
        }
    }

    /**
     * The only content is a list of strings, set from outside; this class offers no getter for it.
     */
    public static class Table {
        private List<String> data;

        public void setData(List<String> data) {
            this.data = data;
        }
    }

    /**
     * Text plus attached media, serialized as a standalone JSON object independent of the outer
     * Message.
     */
    public static class MediaContent {
        private String content;
        private List<Media> medias;

        /**
         * Returns null on malformed input and logs the error, the same way the outer Message
         * parser does.
         */
        public static MediaContent fromJsonString(String jsonStr) {
            try {
                return GsonUtil.getGson().fromJson(jsonStr, MediaContent.class);
            } catch (Exception e) {
                FileLogger.errorWithThrowable(TAG, "fromJson error", e);
                return null;
            }
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setMedias(List<Media> medias) {
            this.medias = medias;
        }

        public List<Media> getMedias() {
            return medias;
        }

        /**
         * Serializes only this object's own content and medias fields, not any surrounding
         * Message.
         */
        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    /**
     * Gson serializes by runtime class, so a subclass instance also writes its own extra fields
     * here.
     */
    public String toJsonString() {
        return GsonUtil.getGson().toJson(this);
    }

    /**
     * Appraisal details carried inside a message. They are parsed and serialized on their own
     * through fromJsonString and toJsonString.
     */
    public static class Appraise {
        public String syncSms;//是否同步发布短信
        private String answer;
        private Long categoryId;//分类ID
        private String categoryName;//分类名称
        private String represent;
        private String time;

        private Integer isAppraiseable;
        private Integer isChild;
        private Integer parentAppraise;
        private PushContent praxis;//练习
        private List<PraiseInfo> users;
        private String mScoreRole;
        private String scoreType;
        /**
         * This is a primitive, unlike the other numeric fields. It reads as 0 when the key is
         * missing, never null, so 0 cannot be told apart from "absent".
         */
        private long scoreTypeId;
        private String visibleField;


        /**
         * Returns null on a parse failure after logging it.
         */
        public static Appraise fromJsonString(String jsonStr) {
            try {
                return GsonUtil.getGson().fromJson(jsonStr, Appraise.class);
            } catch (Exception e) {
                FileLogger.errorWithThrowable(TAG, "fromJson error", e);
                return null;
            }
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        /**
         * The Value suffix is only in the method name; the JSON key is still categoryId.
         */
        public Long getCategoryIdValue() {
            return categoryId;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setRepresent(String represent) {
            this.represent = represent;
        }

        public Integer getIsAppraiseable() {
            return isAppraiseable;
        }


        public void setTime(String time) {
            this.time = time;
        }

        public Integer getIsChild() {
            return isChild;
        }

        public void setParentAppraise(Integer parentAppraise) {
            this.parentAppraise = parentAppraise;
        }

        public void setPraxis(PushContent praxis) {
            this.praxis = praxis;
        }

        public List<PraiseInfo> getUsers() {
            return users;
        }

        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }


        public String getVisibleField() {
            return visibleField;
        }

        public void setVisibleField(String visibleField) {
            this.visibleField = visibleField;
        }
    }

    /**
     * Printer selection with a number of copies, sent as JSON.
     */
    public static class PrinterCopy {
        private Long printerId;
        /**
         * This is a primitive, so it serializes as 0 when never set instead of being left out.
         */
        private int copyCount;

        /**
         * Any serialization error is printed and null is returned, so callers must handle a null
         * string.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void setCopyCount(int copyCount) {
            this.copyCount = copyCount;
        }

        public void setPrinterId(Long printerId) {
            this.printerId = printerId;
        }
    }

    private Long id;
    private String refId;
    private Long fromUserId;//发布者的用户Id
    private String fromClientId;
    private String content;
    private String groupId;
    private String fromUserName;
    private String fromUserAvatar;//发布者头像
    private List<Media> medias;
    private List<PraiseInfo> praises;//点赞人列表
    private List<PraiseInfo> toUsers;
    private Integer praiseCount;
    private String extension;
    private String extensionType;
    private String createTime;
    private String modifyTime;
    private String title;
    private List<String> notify;
    private List<String> tagging;
    private String type;

    private List<Reply> replys;

    private Table table;

    private Long userId;

    private String userName;

    private String userAvatar;//用户头像
    private Long parentId;
    private String businessName; //业务拥有者名称
    public String businessLogo;

    private Integer shareCount;
    private Integer childCount;

    private Long categoryId;
    private String categoryName;
    private String isPrivate;//是否为私有业务

    private Integer readed;//是否已读
    private Integer readCount;//消息已读人数
    private String groupName;//群组名称
    private Integer reviewCount;//点评数
    private Integer score;//评分
    private Integer isScore;//是否评分
    private String internalAction;
    private Long originalId; //转发业务源
    private String originalUserName; //源发布者

    public String version;
    private Position position;
    private List<MsgTime> times;
    /**
     * Child messages use this same class, so parsing and toString recurse through the whole tree.
     */
    private List<Message> children;
    private List<AddressData> addressDates;
    private  String level;
    private  String isComment;
    private String originalContent;/*原创内容*/

    private String msgType;
    private String msgJson;
    private List<Position> positions; /*多位置*/
    private String synthetizedContent;//合成后的内容
    private Integer collectCount;

    private String htmlContent;//html内容
    private String recommend;//推荐
    /**
     * With default naming, the JSON key is "__recommendObj", not "recommendObj" as the accessor
     * names suggest.
     */
    private TypedStatus __recommendObj;

    /*置顶字段*/
    private Long clientId;
    private Integer isTop;/*是否置顶*/
    private String topTime;/*置顶时间*/
    private String topType;/*置顶类型*/
    private String startDate;/*开始时间*/
    private String endDate;/*结束时间*/
    private Integer sortIndex;//排序字段

    public String getRemark() {
        return remark;
    }

    private String remark;/*评语*/
    /**
     * Marked transient, so Gson's default exclusion rules leave it out of toJsonString and
     * fromJsonString. It only lives in memory on this instance.
     */
    private transient JsonObject params;
    private String mainDisplay;
    private String parentType;

    private List<String> userIds;
    private Integer pageIndex;/*页数*/
    private String homeWorkType;
    private String groupNumbers;/*群号码*/

    private String identityTypeName;

    private String filePath;
    private Long recordId;

    public String courseId;

    private String index;
    private String value;
    public String cardType;
    public String action;
    private String searchGroupId;
    public Integer isInterface;
    public String notifyOnModify;
    /**
     * Declared as ArrayList rather than List, so the setter accepts only ArrayList instances.
     */
    protected ArrayList<String> groupIds;
    public String tag;
    public String groupLogo;
    private Integer isExample;

    public void setTable(Table table) {
        this.table = table;
    }

    public boolean isRestore() {
        return isRestore;
    }

    /**
     * This is a primitive and defaults to false when the key is missing from parsed JSON.
     */
    private boolean isRestore;

    public void setReplys(List<Reply> replys) {
        this.replys = replys;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setRecommendObj(TypedStatus recommendObj) {
        this.__recommendObj = recommendObj;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }

    public void setIsTop(Integer isTop) {
        this.isTop = isTop;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }


    public void setGroupIds(ArrayList<String> groupIds) {
        this.groupIds = groupIds;
    }

    public void setAddressDates(List<AddressData> addressDates) {
        this.addressDates = addressDates;
    }

    public void setRestore(boolean restore) {
        isRestore = restore;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setReaded(Integer readed) {
        this.readed = readed;
    }

    public void setChildren(List<Message> children) {
        this.children = children;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public TypedStatus getRecommendObj() {
        return __recommendObj;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getRefId() {
        return refId;
    }

    public String getAction() {
        return action;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setNotify(List<String> notify) {
        this.notify = notify;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<AddressData> getAddressDates() {
        return addressDates;
    }

    public void setOriginalId(Long originalId) {
        this.originalId = originalId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }



    public List<Reply> getReplys() {
        return replys;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    /**
     * Writes the same originalId field as setOriginalId; both setters are interchangeable.
     */
    public void setOriginalIdAlias(Long originalId) {
        this.originalId = originalId;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setTagging(List<String> tagging) {
        this.tagging = tagging;
    }

    public Integer getScore() {
        return score;
    }

    public Long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setTimes(List<MsgTime> times) {
        this.times = times;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getSearchGroupId() {
        return searchGroupId;
    }

    public Integer getChildCount() {
        return childCount;
    }


    /**
     * Returns the list it was given, so the call can be used inline as an expression.
     */
    public List<PraiseInfo> setToUsers(List<PraiseInfo> toUsers) {
        this.toUsers = toUsers;
        return this.toUsers;
    }

    /**
     * Writes the same userId field as setUserId.
     */
    public void setUserIdAlias(Long userId) {
        this.userId = userId;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public Integer getShareCount() {
        return shareCount;
    }

    public List<Message> getChildren() {
        return children;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }


    public void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }


    public Long getClientId() {
        return clientId;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public String getOriginalUserName() {
        return originalUserName;
    }

    public Integer getCollectCount() {
        return collectCount;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public Long getOriginalId() {
        return originalId;
    }

    public String getContent() {
        return content;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getCourseId() {
        return courseId;
    }


    public String getGroupNumbers() {
        return groupNumbers;
    }

    public void setGroupNumbers(String groupNumbers) {
        this.groupNumbers = groupNumbers;
    }

    public String getTag() {
        return tag;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setHomeWorkType(String homeWorkType) {
        this.homeWorkType = homeWorkType;
    }

    public List<String> getTagging() {
        return tagging;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setIsComment(String isComment) {
        this.isComment = isComment;
    }

    public List<MsgTime> getTimes() {
        return times;
    }

    public String getExtension() {
        return extension;
    }

    public void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getTitle() {
        return title;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getFromClientId() {
        return fromClientId;
    }

    public void setMsgJson(String msgJson) {
        this.msgJson = msgJson;
    }

    public Long getUserId() {
        return userId;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    /**
     * Lists nearly every field, including content and nested lists. Each child message prints its
     * own full toString, so output grows with the size of the tree.
     */
    @Override
    public String toString() {
        return "Message{" +
                "businessLogo='" + businessLogo + '\'' +
                ", id=" + id +
                ", refId='" + refId + '\'' +
                ", fromUserId=" + fromUserId +
                ", fromClientId='" + fromClientId + '\'' +
                ", content='" + content + '\'' +
                ", groupId='" + groupId + '\'' +
                ", fromUserName='" + fromUserName + '\'' +
                ", fromUserAvatar='" + fromUserAvatar + '\'' +
                ", medias=" + medias +
                ", praises=" + praises +
                ", toUsers=" + toUsers +
                ", praiseCount=" + praiseCount +
                ", extension='" + extension + '\'' +
                ", extensionType='" + extensionType + '\'' +
                ", createTime='" + createTime + '\'' +
                ", modifyTime='" + modifyTime + '\'' +
                ", title='" + title + '\'' +
                ", notify=" + notify +
                ", tagging=" + tagging +
                ", type='" + type + '\'' +
                ", replys=" + replys +
                ", table=" + table +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", userAvatar='" + userAvatar + '\'' +
                ", parentId=" + parentId +
                ", businessName='" + businessName + '\'' +
                ", shareCount=" + shareCount +
                ", childCount=" + childCount +
                ", categoryId=" + categoryId +
                ", categoryName='" + categoryName + '\'' +
                ", isPrivate='" + isPrivate + '\'' +
                ", readed=" + readed +
                ", readCount=" + readCount +
                ", groupName='" + groupName + '\'' +
                ", reviewCount=" + reviewCount +
                ", score=" + score +
                ", isScore=" + isScore +
                ", internalAction='" + internalAction + '\'' +
                ", originalId=" + originalId +
                ", originalUserName='" + originalUserName + '\'' +
                ", position=" + position +
                ", times=" + times +
                ", children=" + children +
                ", addressDates=" + addressDates +
                ", level='" + level + '\'' +
                ", isComment='" + isComment + '\'' +
                ", originalContent='" + originalContent + '\'' +
                ", msgType='" + msgType + '\'' +
                ", msgJson='" + msgJson + '\'' +
                ", positions=" + positions +
                ", synthetizedContent='" + synthetizedContent + '\'' +
                ", collectCount=" + collectCount +
                ", htmlContent='" + htmlContent + '\'' +
                ", recommend='" + recommend + '\'' +
                ", __recommendObj=" + __recommendObj +
                ", clientId=" + clientId +
                ", isTop=" + isTop +
                ", topTime='" + topTime + '\'' +
                ", topType='" + topType + '\'' +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", params=" + params +
                ", remark='" + remark + '\'' +
                ", mainDisplay='" + mainDisplay + '\'' +
                ", parentType='" + parentType + '\'' +
                ", userIds=" + userIds +
                ", pageIndex=" + pageIndex +
                ", homeWorkType='" + homeWorkType + '\'' +
                ", sortIndex=" + sortIndex +
                ", groupNumbers='" + groupNumbers + '\'' +
                ", identityTypeName='" + identityTypeName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", recordId=" + recordId +
                ", courseId='" + courseId + '\'' +
                ", index='" + index + '\'' +
                ", value='" + value + '\'' +
                ", cardType='" + cardType + '\'' +
                ", action='" + action + '\'' +
                ", searchGroupId='" + searchGroupId + '\'' +
                ", version='" + version + '\'' +
                ", isInterface=" + isInterface +
                ", notifyOnModify='" + notifyOnModify + '\'' +
                ", groupIds=" + groupIds +
                ", tag='" + tag + '\'' +
                ", groupLogo='" + groupLogo + '\'' +
                ", isExample=" + isExample +
                '}';
    }
    public Long getFromUserId() {
        return fromUserId;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public List<PraiseInfo> getToUsers() {
        return toUsers;
    }

    public String getFromUserName() {
        return fromUserName;
    }


    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getTopTime() {
        return topTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTopType() {
        return topType;
    }

    public String getGroupLogo() {
        return groupLogo;
    }

    public void setSearchGroupId(String searchGroupId) {
        this.searchGroupId = searchGroupId;
    }

    public String getType() {
        return type;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Reads the same userId field as getUserId.
     */
    public Long getUserIdAlias() {
        return userId;
    }

    /**
     * Reads the same groupId field as getGroupId.
     */
    public String getGroupIdAlias() {
        return groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getHomeWorkType() {
        return homeWorkType;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setTopType(String topType) {
        this.topType = topType;
    }

    public String getInternalAction() {
        return internalAction;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsComment() {
        return isComment;
    }

    /**
     * Writes the same userName field as setUserName.
     */
    public void setUserNameAlias(String userName) {
        this.userName = userName;
    }

    public Integer getIsExample() {
        return isExample;
    }

    public String getIsPrivate() {
        return isPrivate;
    }

    public Integer getIsScore() {
        return isScore;
    }

    public Integer getIsTop() {
        return isTop;
    }

    public String getLevel() {
        return level;
    }

    public String getMainDisplay() {
        return mainDisplay;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getMsgJson() {
        return msgJson;
    }

    public String getMsgType() {
        return msgType;
    }

    public List<String> getNotify() {
        return notify;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    /**
     * Returns the stored object itself, so changes made through it affect this message.
     */
    public JsonObject getParams() {
        return params;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentType() {
        return parentType;
    }

    public Position getPosition() {
        return position;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public Integer getPraiseCount() {
        return praiseCount;
    }

    public List<PraiseInfo> getPraises() {
        return praises;
    }

    public Integer getReadCount() {
        return readCount;
    }

    public Integer getReaded() {
        return readed;
    }

    public String getUserName() {
        return userName;
    }

}
