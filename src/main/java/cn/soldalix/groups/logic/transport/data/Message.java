/*
 * Holds one message record and the smaller records nested in it, and converts them to and from
 * JSON through the shared Gson instance from GsonUtil. The static fromJsonString and
 * fromJsonElement factories, and those on MediaContent and Appraise, log any parse failure through
 * FileLogger and return null, so callers must check the result. The toJsonString methods go the
 * other way. Most members are plain getters and setters, but several differently named accessors
 * read or write one backing field, so a value set under one name shows up under the others. Under
 * Gson's default exclusion rules the transient params field stays out of JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;

/**
 * Gson fills these fields by name, so renaming a field changes which JSON key it matches unless
 * the shared Gson is set up otherwise. The many Integer, Long and List fields stay null when their
 * key is absent, so callers must test for null before unboxing or iterating.
 */
public class Message extends BaseData {

    /**
     * Log tag that each parse factory in this file passes to FileLogger, including the factories
     * of the nested classes.
     */
    private static final String TAG = "Message";

    /**
     * Turns JSON text into a Message, or returns null when the text is malformed or a value does
     * not fit its field's type; the failure is logged with the exception. Gson's fromJson also
     * returns null for a null string, so a null result can mean either no input or bad input.
     */
    public static Message fromJsonString(String jsonStr) {
        try {
            // With default naming, JSON keys map onto fields of the same name. Keys with no
            // matching field are ignored, and missing keys leave fields at their defaults: null
            // for boxed and list fields, false or 0 for primitives.
            return GsonUtil.getGson().fromJson(jsonStr, Message.class);
        } catch (Exception e) {
            // The catch is for Exception, so any runtime failure during mapping stops here instead
            // of reaching the caller.
            FileLogger.errorWithThrowable(TAG, "fromJson error", e);
            return null;
        }
    }

    /**
     * Works like fromJsonString but takes an already parsed tree, such as one element of a larger
     * JSON array, so the element need not be turned back into text first.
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
     * Wraps a list of strings stored in Message.table; its only accessor is a setter, so the list
     * leaves this class through the JSON form.
     */
    public static class Table {
        private List<String> data;

        public void setData(List<String> data) {
            this.data = data;
        }
    }

    /**
     * Pairs a text body with its media list. It parses and serializes apart from Message, with the
     * same null-on-failure rule.
     */
    public static class MediaContent {
        private String content;
        private List<Media> medias;

        /**
         * On failure it logs under the outer Message TAG, so log lines from this nested type read
         * as coming from Message.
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

        /**
         * Returns the stored list itself, which is null after parsing JSON that had no medias key.
         */
        public List<Media> getMedias() {
            return medias;
        }

        /**
         * Writes both fields; a null medias list is left out of the output under Gson's default
         * null handling.
         */
        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    /**
     * Serializes the whole message through the shared Gson, including nested lists and the
     * children tree.
     */
    public String toJsonString() {
        return GsonUtil.getGson().toJson(this);
    }

    /**
     * Nested record with its own category, score and visibility fields, a PushContent and a user
     * list. It parses and serializes on its own, with the same null-on-failure rule as the outer
     * class.
     */
    public static class Appraise {
        /**
         * Public and read or written directly, since it has no accessor.
         */
        public String syncSms;//是否同步发布短信
        private String answer;
        /**
         * Boxed, so an absent key stays null. In this nested class it is read through
         * getCategoryIdValue.
         */
        private Long categoryId;//分类ID
        private String categoryName;//分类名称
        private String represent;
        private String time;

        private Integer isAppraiseable;
        private Integer isChild;
        private Integer parentAppraise;
        private PushContent praxis;//练习
        private List<PraiseInfo> users;
        /**
         * No accessor here, so it is filled and emitted only through JSON, under the key
         * mScoreRole unless the shared Gson renames fields; the same holds for scoreType and
         * scoreTypeId.
         */
        private String mScoreRole;
        private String scoreType;
        /**
         * Primitive long, so a missing key reads as 0 rather than null, unlike categoryId above.
         */
        private long scoreTypeId;
        private String visibleField;


        /**
         * Logs and returns null when jsonStr cannot be mapped onto an Appraise.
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
         * Returns the boxed value, which is null when the JSON had no categoryId; unboxing it
         * straight into a long would throw NullPointerException.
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

        /**
         * Boxed, so null when the key was absent; unboxing null into an int throws
         * NullPointerException.
         */
        public Integer getIsAppraiseable() {
            return isAppraiseable;
        }

        public void setIsAppraiseable(Integer isAppraiseable) {
            this.isAppraiseable = isAppraiseable;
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

        /**
         * Writes every non-transient field, including those with no accessor such as mScoreRole
         * and scoreType, and the nested praxis and users.
         */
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
     * Printer id plus a copy count, built through setters and sent out as JSON; it has no parse
     * factory.
     */
    public static class PrinterCopy {
        private Long printerId;
        /**
         * Primitive int, so an unset count serializes as 0, while an unset printerId stays null.
         */
        private int copyCount;

        /**
         * Unlike the other toJsonString methods, this one catches failures, prints the stack trace
         * to standard error and returns null, so callers must handle a null result.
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

    /**
     * Boxed numeric id, null until it is set or read from JSON.
     */
    private Long id;
    private String refId;
    /**
     * Kept apart from userId, which several other accessors write, so setting a filter or alias
     * user never changes the publisher id.
     */
    private Long fromUserId;//发布者的用户Id
    private String fromClientId;
    /**
     * Also the backing field of getKeyword and setKeyword, so setting a keyword replaces the
     * message content and the other way round.
     */
    private String content;
    /**
     * Also written by setGroupNumber and setCourseNumber, and read by getGroupIdAlias and
     * getCourseNumber, so all these names share one value.
     */
    private String groupId;
    private String fromUserName;
    private String fromUserAvatar;//发布者头像
    private List<Media> medias;
    private List<PraiseInfo> praises;//点赞人列表
    /**
     * Stored through setToUsers, which also returns the list it was given.
     */
    private List<PraiseInfo> toUsers;
    /**
     * Stored apart from the praises list, and nothing here keeps the two in step, so praiseCount
     * can differ from praises.size().
     */
    private Integer praiseCount;
    /**
     * Shared backing field of the extension, orderField, queryField, queryKey and searchMode
     * accessors. Writing through any of them replaces the value that all the others return.
     */
    private String extension;
    private String extensionType;
    /**
     * Kept as text exactly as received, like topTime, startDate and endDate; no parsing or format
     * check happens here, so callers that sort or compare must parse it first.
     */
    private String createTime;
    private String modifyTime;
    private String title;
    private List<String> notify;
    private List<String> tagging;
    /**
     * Free-form string; nothing in this class checks it against a set of known values.
     */
    private String type;

    private List<Reply> replys;

    private Table table;

    /**
     * Also the backing field of getFilterUserId, setFilterUserId and the UserIdAlias pair, so a
     * filter user id set for a query overwrites the message's userId.
     */
    private Long userId;

    /**
     * Also written by setUserNameAlias.
     */
    private String userName;

    private String userAvatar;//用户头像
    /**
     * Shared by the ParentMessageId, ParentMsgId and QueryId accessor pairs. For example,
     * setQueryId(42L) makes getParentId() and getParentMsgId() both return 42.
     */
    private Long parentId;
    private String businessName; //业务拥有者名称
    /**
     * Public, with no accessors, so it is read and written directly; it is the first field
     * toString prints.
     */
    public String businessLogo;

    private Integer shareCount;
    private Integer childCount;

    /**
     * Shared with the ChapterId accessors, so setChapterId(5L) followed by getCategoryId() returns
     * 5. It can also be set from text through the String overload of setCategoryId.
     */
    private Long categoryId;
    private String categoryName;
    private String isPrivate;//是否为私有业务

    /**
     * Integer flag that is null when absent. Compare it with equals or intValue after a null test,
     * because == on boxed values compares identity outside the small cached range.
     */
    private Integer readed;//是否已读
    private Integer readCount;//消息已读人数
    private String groupName;//群组名称
    private Integer reviewCount;//点评数
    private Integer score;//评分
    private Integer isScore;//是否评分
    private String internalAction;
    /**
     * Also written by setOriginalIdAlias.
     */
    private Long originalId; //转发业务源
    private String originalUserName; //源发布者

    /**
     * Public, with a setter but no getter, so readers use the field directly.
     */
    public String version;
    /**
     * The single position and the positions list are separate fields; setting one never fills the
     * other.
     */
    private Position position;
    private List<MsgTime> times;
    /**
     * Nested messages of the same type, so both toString and toJsonString walk the whole tree. A
     * child that leads back to an ancestor would make both recurse without end.
     */
    private List<Message> children;
    private List<AddressData> addressDates;
    private  String level;
    private  String isComment;
    private String originalContent;/*原创内容*/

    /**
     * msgType and msgJson are separate from messageType and messageJson further down. No accessor
     * of one pair writes the other.
     */
    private String msgType;
    private String msgJson;
    private List<Position> positions; /*多位置*/
    /**
     * No accessor here, so this value travels only through JSON and toString.
     */
    private String synthetizedContent;//合成后的内容
    private Integer collectCount;

    private String htmlContent;//html内容
    private String recommend;//推荐
    /**
     * Reached as recommendObj through its getter and setter. The name with leading underscores is
     * what toString prints and, by default, what Gson uses as the JSON key.
     */
    private TypedStatus __recommendObj;

    /*置顶字段*/
    private String clientId;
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
     * Transient, so under Gson's default rules toJsonString never writes it and the parse
     * factories never fill it. It lives only in memory through setParams, though toString does
     * print it.
     */
    private transient JsonObject params;
    private String mainDisplay;
    private String parentType;

    private List<String> userIds;
    /**
     * No accessor in this class, so it is set only through JSON; toString prints it.
     */
    private Integer pageIndex;/*页数*/
    private String homeWorkType;
    /**
     * The plural groupNumbers is separate from groupNumber and groupId, and setGroupNumbers copies
     * nothing into them.
     */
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
     * Both accessors use ArrayList rather than List, so callers must pass an ArrayList. The field
     * is protected, so subclasses such as OpenClassSubmitMessageData can reach it directly.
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
     * Primitive boolean, so it is false when absent from the JSON. Its getter is isRestore and its
     * setter setRestore, and toString leaves it out.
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

    /**
     * Stores the given JsonObject reference itself, so later changes to that object show through
     * getParams.
     */
    public void setParams(JsonObject params) {
        this.params = params;
    }

    public void setIsTop(Integer isTop) {
        this.isTop = isTop;
    }

    /**
     * Overloaded with the String form below. A bare null argument would be ambiguous between the
     * two and fail to compile, so pass a typed null such as (Long) null.
     */
    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The id as text; null or empty clears it.
     */
    public void setCategoryId(String categoryId) {
        // For example, "15" gives 15L and "" gives null. Text such as " 15" or "abc" makes
        // Long.valueOf throw NumberFormatException, which propagates to the caller.
        this.categoryId = categoryId == null || categoryId.isEmpty() ? null : Long.valueOf(categoryId);
    }


    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this message.
     */
    public ArrayList<String> getGroupIds() {
        return groupIds;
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

    public void setClientId(String clientId) {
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

    /**
     * Returns the same field as getChapterId. The nested Appraise keeps its own categoryId, read
     * through getCategoryIdValue.
     */
    public Long getCategoryId() {
        return categoryId;
    }

    /**
     * Writes the same originalId field as setOriginalId, so the two are interchangeable.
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
     * Returns the list it was given after storing it, so the call can sit inline as an argument to
     * another call.
     */
    public List<PraiseInfo> setToUsers(List<PraiseInfo> toUsers) {
        this.toUsers = toUsers;
        return this.toUsers;
    }

    /**
     * Writes userId, the same field as setUserId and setFilterUserId; whichever of these runs last
     * wins.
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


    /**
     * clientId is not fromClientId; setFromClientId leaves this value unchanged.
     */
    public String getClientId() {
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

    /**
     * Returns the public courseId field, not the groupId that getCourseNumber returns.
     */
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
     * Prints every field declared above it except isRestore, with content and htmlContent in full,
     * so long messages make long log lines. The fields declared after it, from appType onward, are
     * not printed. The children list is printed through each child's own toString.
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

    /**
     * topTime has only this getter, so its value arrives through JSON.
     */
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
     * Reads userId, the same value as getUserId and getFilterUserId.
     */
    public Long getUserIdAlias() {
        return userId;
    }

    /**
     * Reads groupId, so it also returns whatever setGroupNumber or setCourseNumber last stored.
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
     * Writes the userName field that setUserName also writes.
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
     * On a message parsed from JSON this is null until setParams is called, because the field is
     * transient.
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

    // Fields the publish, list and store code reads and writes by these names.
    private String appType;
    private String approvalStatus;
    private List<String> atUserIds;
    private List<String> atUsers;
    private String attachmentState;
    private String avatar;
    private Long batchId;
    private String beginDate;
    private String bh;
    private String bodyType;
    private String businessType;
    private String category;
    private String channelType;
    private Long childUserId;
    private String clientMessageId;
    private String code;
    private String command;
    private Integer commentCount;
    private String commentOn;
    private Long contactId;
    private String contentType;
    private Long contractId;
    private Long crmClientId;
    private String data;
    private String dataJson;
    private String deadline;
    private String departmentName;
    private String description;
    private String deviceModel;
    /**
     * Also read and written as queryDirection, so a query direction and a message direction share
     * one value.
     */
    private String direction;
    private String displayContent;
    private String displayName;
    private String enrollFlag;
    private Integer enrollStatus;
    private String ex;
    private String executor;
    private String extContent;
    private String extData;
    private String extra;
    private String extraInfo;
    private String extraJson;
    private String extraText;
    private Integer favoriteCount;
    private String fcId;
    private String filterName;
    private String flag;
    private String gno;
    private String groupAvatar;
    private String groupBy;
    /**
     * Separate from groupNumber and gno; setGroupNumber touches neither of them.
     */
    private Long groupNo;
    /**
     * Written only through setGroupNumber, which also copies it into groupId. A later setGroupId
     * changes groupId alone, so the two can then differ.
     */
    private String groupNumber;
    private String groupType;
    private String hasRelations;
    private String imagePath;
    private Integer isAnswer;
    private String jobId;
    private String jobName;
    private String jsonData;
    private String label;
    private String leaveFlag;
    private String link;
    private String linkUrl;
    private String localId;
    private String localMsgId;
    private List<String> memberIds;
    private List<PraiseInfo> memberInfos;
    private List<String> mentionedUserIds;
    private String messageJson;
    private String messageKey;
    private String messageType;
    private Long metaDataId;
    private String msgFlag;
    private List<String> notifyList;
    private Integer notifyType;
    private List<String> notifyUserIds;
    private String originalType;
    private List<PraiseInfo> participants;
    private String permission;
    private List<PraiseInfo> personList;
    private List<PraiseInfo> persons;
    private String practiceId;
    private List<PraiseInfo> praiseInfos;
    private Integer priority;
    private String privacy;
    private Integer publicFlag;
    private String publishType;
    private String publisherId;
    private String pushData;
    /**
     * queryValue and indicatorId have setters but no getters in this class, so their values leave
     * it only through JSON.
     */
    private String queryValue;
    private String indicatorId;
    private String queryType;
    private String rateType;
    private String readFlag;
    private Integer readStatus;
    private String receiverGroupId;
    private String refFlag;
    private String regionType;
    private String relatedId;
    private List<PraiseInfo> relatedPersons;
    private List<MessageRelation> relations;
    private String remindTime;
    private String remindType;
    private Integer replyCount;
    private Long replyUserId;
    private String roleName;
    private String rootId;
    private Long sId;
    private String scanSign;
    private String scope;
    private String searchType;
    private String secretLevel;
    private String sendState;
    private String sendStatus;
    private String sendType;
    private String senderId;
    private Integer sequence;
    private String sessionType;
    private List<PraiseInfo> shareList;
    private String signature;
    private String source;
    private String sourceId;
    private String sourceType;
    private Integer state;
    private String status;
    private String statusJson;
    private String subCategory;
    private String subType;
    private Long subjectId;
    private String summary;
    private String target;
    private String targetGroupNumber;
    private Long targetId;
    private String toUserAvatar;
    private Long toUserId;
    private String toUserName;
    private List<String> topics;
    private String updateTime;
    private String url;
    private String uuid;
    private String vcType;
    private Integer viewCount;
    private String visibleLimited;
    private List<PraiseInfo> visibleTargets;

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public List<String> getAtUserIds() {
        return atUserIds;
    }

    public void setAtUserIds(List<String> atUserIds) {
        this.atUserIds = atUserIds;
    }

    public List<String> getAtUsers() {
        return atUsers;
    }

    public void setAtUsers(List<String> atUsers) {
        this.atUsers = atUsers;
    }

    public String getAttachmentState() {
        return attachmentState;
    }

    public void setAttachmentState(String attachmentState) {
        this.attachmentState = attachmentState;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getBh() {
        return bh;
    }

    public void setBh(String bh) {
        this.bh = bh;
    }

    public String getBodyType() {
        return bodyType;
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    /**
     * Chapter id and category id are one field: this returns categoryId, so a value given to
     * setCategoryId shows up here too.
     */
    public Long getChapterId() {
        return categoryId;
    }

    /**
     * Overwrites categoryId, the value getCategoryId returns; categoryName is left as it was.
     */
    public void setChapterId(Long chapterId) {
        this.categoryId = chapterId;
    }

    public Long getChildUserId() {
        return childUserId;
    }

    public void setChildUserId(Long childUserId) {
        this.childUserId = childUserId;
    }

    public String getClientMessageId() {
        return clientMessageId;
    }

    public void setClientMessageId(String clientMessageId) {
        this.clientMessageId = clientMessageId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public String getCommentOn() {
        return commentOn;
    }

    public void setCommentOn(String commentOn) {
        this.commentOn = commentOn;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getContractId() {
        return contractId;
    }

    public void setContractId(Long contractId) {
        this.contractId = contractId;
    }

    /**
     * Returns groupId. There is no separate course number field, and courseId is a different
     * public field.
     */
    public String getCourseNumber() {
        return groupId;
    }

    /**
     * Overwrites groupId but, unlike setGroupNumber, leaves groupNumber as it was.
     */
    public void setCourseNumber(String courseNumber) {
        this.groupId = courseNumber;
    }

    public Long getCrmClientId() {
        return crmClientId;
    }

    public void setCrmClientId(Long crmClientId) {
        this.crmClientId = crmClientId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDisplayContent() {
        return displayContent;
    }

    public void setDisplayContent(String displayContent) {
        this.displayContent = displayContent;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEnrollFlag() {
        return enrollFlag;
    }

    public void setEnrollFlag(String enrollFlag) {
        this.enrollFlag = enrollFlag;
    }

    public Integer getEnrollStatus() {
        return enrollStatus;
    }

    public void setEnrollStatus(Integer enrollStatus) {
        this.enrollStatus = enrollStatus;
    }

    public String getEx() {
        return ex;
    }

    public void setEx(String ex) {
        this.ex = ex;
    }

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
    }

    public String getExtContent() {
        return extContent;
    }

    public void setExtContent(String extContent) {
        this.extContent = extContent;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraJson() {
        return extraJson;
    }

    public void setExtraJson(String extraJson) {
        this.extraJson = extraJson;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public Integer getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(Integer favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public String getFcId() {
        return fcId;
    }

    public void setFcId(String fcId) {
        this.fcId = fcId;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * Returns userId, since there is no separate filter field.
     */
    public Long getFilterUserId() {
        return userId;
    }

    /**
     * Replaces userId, so setting a filter on a message that already names its user changes that
     * user.
     */
    public void setFilterUserId(Long filterUserId) {
        this.userId = filterUserId;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getGno() {
        return gno;
    }

    public void setGno(String gno) {
        this.gno = gno;
    }

    public String getGroupAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Long getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(Long groupNo) {
        this.groupNo = groupNo;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    /** The group number is also the message's groupId, the group the queries and tables go by. */
    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
        // For example, setGroupNumber("A1") makes both getGroupNumber() and getGroupId() return
        // "A1"; a later setGroupId("B2") changes only getGroupId().
        this.groupId = groupNumber;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getHasRelations() {
        return hasRelations;
    }

    public void setHasRelations(String hasRelations) {
        this.hasRelations = hasRelations;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Integer getIsAnswer() {
        return isAnswer;
    }

    public void setIsAnswer(Integer isAnswer) {
        this.isAnswer = isAnswer;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Returns content, because the keyword and the message body are one field.
     */
    public String getKeyword() {
        return content;
    }

    /**
     * Replaces content: setKeyword("x") followed by getContent() returns "x".
     */
    public void setKeyword(String keyword) {
        this.content = keyword;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLeaveFlag() {
        return leaveFlag;
    }

    public void setLeaveFlag(String leaveFlag) {
        this.leaveFlag = leaveFlag;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getLocalMsgId() {
        return localMsgId;
    }

    public void setLocalMsgId(String localMsgId) {
        this.localMsgId = localMsgId;
    }

    public List<String> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<String> memberIds) {
        this.memberIds = memberIds;
    }

    public List<PraiseInfo> getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(List<PraiseInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }

    public List<String> getMentionedUserIds() {
        return mentionedUserIds;
    }

    public void setMentionedUserIds(List<String> mentionedUserIds) {
        this.mentionedUserIds = mentionedUserIds;
    }

    public String getMessageJson() {
        return messageJson;
    }

    public void setMessageJson(String messageJson) {
        this.messageJson = messageJson;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Long getMetaDataId() {
        return metaDataId;
    }

    public void setMetaDataId(Long metaDataId) {
        this.metaDataId = metaDataId;
    }

    public String getMsgFlag() {
        return msgFlag;
    }

    public void setMsgFlag(String msgFlag) {
        this.msgFlag = msgFlag;
    }

    public List<String> getNotifyList() {
        return notifyList;
    }

    public void setNotifyList(List<String> notifyList) {
        this.notifyList = notifyList;
    }

    public Integer getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(Integer notifyType) {
        this.notifyType = notifyType;
    }

    public List<String> getNotifyUserIds() {
        return notifyUserIds;
    }

    public void setNotifyUserIds(List<String> notifyUserIds) {
        this.notifyUserIds = notifyUserIds;
    }

    /**
     * Returns extension, the field shared with the query field, query key and search mode
     * accessors.
     */
    public String getOrderField() {
        return extension;
    }

    /**
     * Overwrites extension, so an order field and a query key cannot both be held; the last write
     * wins.
     */
    public void setOrderField(String orderField) {
        this.extension = orderField;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    /**
     * Returns parentId, as getParentMsgId and getQueryId also do.
     */
    public Long getParentMessageId() {
        return parentId;
    }

    /**
     * Overwrites parentId, the same field that setParentMsgId and setQueryId write.
     */
    public void setParentMessageId(Long parentMessageId) {
        this.parentId = parentMessageId;
    }

    public Long getParentMsgId() {
        return parentId;
    }

    public void setParentMsgId(Long parentMsgId) {
        this.parentId = parentMsgId;
    }

    public List<PraiseInfo> getParticipants() {
        return participants;
    }

    public void setParticipants(List<PraiseInfo> participants) {
        this.participants = participants;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public List<PraiseInfo> getPersonList() {
        return personList;
    }

    public void setPersonList(List<PraiseInfo> personList) {
        this.personList = personList;
    }

    public List<PraiseInfo> getPersons() {
        return persons;
    }

    public void setPersons(List<PraiseInfo> persons) {
        this.persons = persons;
    }

    public String getPracticeId() {
        return practiceId;
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    public List<PraiseInfo> getPraiseInfos() {
        return praiseInfos;
    }

    public void setPraiseInfos(List<PraiseInfo> praiseInfos) {
        this.praiseInfos = praiseInfos;
    }

    public void setPraises(List<PraiseInfo> praises) {
        this.praises = praises;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public Integer getPublicFlag() {
        return publicFlag;
    }

    public void setPublicFlag(Integer publicFlag) {
        this.publicFlag = publicFlag;
    }

    public String getPublishType() {
        return publishType;
    }

    public void setPublishType(String publishType) {
        this.publishType = publishType;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPushData() {
        return pushData;
    }

    public void setPushData(String pushData) {
        this.pushData = pushData;
    }

    /**
     * Returns direction, the same value getDirection gives.
     */
    public String getQueryDirection() {
        return direction;
    }

    public void setQueryDirection(String queryDirection) {
        this.direction = queryDirection;
    }

    /**
     * Returns extension.
     */
    public String getQueryField() {
        return extension;
    }

    /**
     * Overwrites extension: setQueryField("title") followed by getQueryKey() also returns "title".
     */
    public void setQueryField(String queryField) {
        this.extension = queryField;
    }

    public void setQueryValue(String queryValue) {
        this.queryValue = queryValue;
    }

    public void setIndicatorId(String indicatorId) {
        this.indicatorId = indicatorId;
    }

    /**
     * Returns parentId, so a query id set here cannot be told apart from a parent message id.
     */
    public Long getQueryId() {
        return parentId;
    }

    /**
     * Overwrites parentId.
     */
    public void setQueryId(Long queryId) {
        this.parentId = queryId;
    }

    public String getQueryKey() {
        return extension;
    }

    public void setQueryKey(String queryKey) {
        this.extension = queryKey;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getRateType() {
        return rateType;
    }

    public void setRateType(String rateType) {
        this.rateType = rateType;
    }

    public String getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(String readFlag) {
        this.readFlag = readFlag;
    }

    public Integer getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Integer readStatus) {
        this.readStatus = readStatus;
    }

    public String getReceiverGroupId() {
        return receiverGroupId;
    }

    public void setReceiverGroupId(String receiverGroupId) {
        this.receiverGroupId = receiverGroupId;
    }

    public String getRefFlag() {
        return refFlag;
    }

    public void setRefFlag(String refFlag) {
        this.refFlag = refFlag;
    }

    public String getRegionType() {
        return regionType;
    }

    public void setRegionType(String regionType) {
        this.regionType = regionType;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(String relatedId) {
        this.relatedId = relatedId;
    }

    public List<PraiseInfo> getRelatedPersons() {
        return relatedPersons;
    }

    public void setRelatedPersons(List<PraiseInfo> relatedPersons) {
        this.relatedPersons = relatedPersons;
    }

    public List<MessageRelation> getRelations() {
        return relations;
    }

    public void setRelations(List<MessageRelation> relations) {
        this.relations = relations;
    }

    public String getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(String remindTime) {
        this.remindTime = remindTime;
    }

    public String getRemindType() {
        return remindType;
    }

    public void setRemindType(String remindType) {
        this.remindType = remindType;
    }

    public Integer getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Integer replyCount) {
        this.replyCount = replyCount;
    }

    public Long getReplyUserId() {
        return replyUserId;
    }

    public void setReplyUserId(Long replyUserId) {
        this.replyUserId = replyUserId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public Long getSId() {
        return sId;
    }

    public void setSId(Long sId) {
        this.sId = sId;
    }

    public String getScanSign() {
        return scanSign;
    }

    public void setScanSign(String scanSign) {
        this.scanSign = scanSign;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /** The search mode is the message's extension, by which MessageManager.queryMessages picks its query. */
    public String getSearchMode() {
        return extension;
    }

    public void setSearchMode(String searchMode) {
        // Overwrites extension, so setting a search mode discards any extension, order field,
        // query field or query key held before.
        this.extension = searchMode;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getSecretLevel() {
        return secretLevel;
    }

    public void setSecretLevel(String secretLevel) {
        this.secretLevel = secretLevel;
    }

    public String getSendState() {
        return sendState;
    }

    public void setSendState(String sendState) {
        this.sendState = sendState;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getSendType() {
        return sendType;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public List<PraiseInfo> getShareList() {
        return shareList;
    }

    public void setShareList(List<PraiseInfo> shareList) {
        this.shareList = shareList;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusJson() {
        return statusJson;
    }

    public void setStatusJson(String statusJson) {
        this.statusJson = statusJson;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTargetGroupNumber() {
        return targetGroupNumber;
    }

    public void setTargetGroupNumber(String targetGroupNumber) {
        this.targetGroupNumber = targetGroupNumber;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getToUserAvatar() {
        return toUserAvatar;
    }

    public void setToUserAvatar(String toUserAvatar) {
        this.toUserAvatar = toUserAvatar;
    }

    public Long getToUserId() {
        return toUserId;
    }

    public void setToUserId(Long toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVcType() {
        return vcType;
    }

    public void setVcType(String vcType) {
        this.vcType = vcType;
    }

    /**
     * Sets the public version field, which has no getter.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getViewCount() {
        return viewCount;
    }

    public void setViewCount(Integer viewCount) {
        this.viewCount = viewCount;
    }

    public String getVisibleLimited() {
        return visibleLimited;
    }

    public void setVisibleLimited(String visibleLimited) {
        this.visibleLimited = visibleLimited;
    }

    public List<PraiseInfo> getVisibleTargets() {
        return visibleTargets;
    }

    public void setVisibleTargets(List<PraiseInfo> visibleTargets) {
        this.visibleTargets = visibleTargets;
    }
}
