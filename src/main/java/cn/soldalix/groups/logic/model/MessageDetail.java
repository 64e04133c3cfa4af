/*
 * Holds one group message and what is shown with it (sender, group, counts, replies, praises,
 * positions, approvals, address dates, attachments) as mutable fields that Gson fills from JSON in
 * parse or parseWithoutParsedContent and writes back in toJsonString. Most members are plain
 * accessors. A second set with short names (getFuId, getGNo, setLc, setMType and the like) reads
 * and writes the same fields as the long names, and the boxed ones turn null into 0. The msgJson
 * text is parsed into an ActivityData on the first getMsgJsonObject call and cached until
 * setMsgJson or setMJson replaces it. The nested static classes are the element types of the lists
 * and are bound by the same Gson calls.
 */
package cn.soldalix.groups.logic.model;

import cn.soldalix.groups.logic.transport.data.Position;

import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.content.ContentQueries.TimeEntry;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MessageRecord;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances carry no locking and no copying: every setter stores the reference it is given, and
 * every getter hands back the stored one. Four fields (childUserId, groupLogo, groupId, tag) are
 * public and can also be written directly, which changes the same value their setters change.
 */
public class MessageDetail {
    /*
        发送人头像
     */
    private String fromUserAvatar;
   /**
    * Public and also reachable through setChildUserId and getChildUserId; writing either way
    * changes this one value.
    */
   public String childUserId;
    private String msgId;
    /* 发送人名字 */
    private String fromUserName;
    private String msgType;
    private String fromUserId;
    /** 卡片的类型 */
    private String cardType;

    public void setLogo(String logo) {
    }

    /**
     * Public like childUserId, so code may assign it directly instead of through setGroupLogo;
     * both routes change the same value.
     */
    public String groupLogo;
    /**
     * 组logo(班级头像)
     */
    public String getGroupLogo() {
        return groupLogo;
    }

    public void setGroupLogo(String groupLogo) {
        this.groupLogo = groupLogo;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * 群名字
     */
    private String groupName;

    /**
     * Boxed, so three states are possible: null when the JSON had no value, 1, or any other
     * number. Only isInterface() turns it into a yes or no.
     */
    private Integer isInterface;

    /**
     * The sender's client id, kept apart from clientId below; setFromClientId changes only this
     * field, and setClientId changes only the other one.
     */
    private String fromClientId;

    /** 获取消息id. */
    public String getMsgId() {
        return msgId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * A second MessageRecord field, template, is declared further down; setMessageTemplate and
     * setTemplate write different fields, and neither copies into the other.
     */
    private MessageRecord messageTemplate;

    /**
     * 组号
     */
    private String groupNumber;

    private String refId;

    private String categoryId;

    /**
     * 扩展属性
     */
    private String extension;

    /**
     * Also read and written as getEt and setEt, and returned by getQuestionInfo whenever
     * questionInfo is null, so a change here can show up through three getters.
     */
    private String extensionType;

    /**
     * 消息内容 json 字符串
     */
    private String msgJson;

    private String homeWorkType;

    private String action;

    /**
     * 将 msgJson 字段解析为 ActivityData 对象。
     */
    private ActivityData msgJsonObject;

    /**
     * Parses msgJson lazily and keeps the result in msgJsonObject. Repeated calls then return the
     * same ActivityData instance, so edits made to it by one caller are seen by the next.
     */
    public ActivityData getMsgJsonObject() {
        // A cached or injected object is returned without checking it against msgJson. Only
        // setMsgJson and setMJson clear the cache, so the object goes stale if msgJson changes by
        // any other route.
        if (null != msgJsonObject) {
            return msgJsonObject;
        }
        // When StringUtils.isEmpty reports msgJson empty, nothing is parsed and the current null
        // is returned. If ActivityData.parse gives null, nothing non-null is stored, so the parse
        // is tried again on the next call.
        if(!StringUtils.isEmpty(msgJson)){
            msgJsonObject = ActivityData.parse(msgJson);
        }
        return msgJsonObject;
    }

    /**
     * Replaces the cached parse directly and leaves msgJson alone, so the two can describe
     * different content until the next setMsgJson or setMJson.
     */
    public void setMsgJsonObject(ActivityData msgJsonObject) {
        this.msgJsonObject = msgJsonObject;
    }

    /** 消息类型. */
    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * 父消息id
     */
    private String parentId;

    private String sourceMsgId;

    /**
     * 客户端生成的id
     */
    private String clientId;

    /**
     * 是否已读
     */
    private int readed;

    /**
     * Read by isLocalStatusAbnormal, which flags -12, -13 and -14. Also aliased by getLs and
     * setLs, which box and unbox it. The default 0 counts as not abnormal.
     */
    private int localStatus;

    /**
     * Kept as a separate list from replies below; setSysReplys and setReplies each change only
     * their own list.
     */
    private ArrayList<Reply2> sysReplys;

    /**
     * 标题
     */
    private String title;

    /**
     * 内容
     */
    private String content;

    private String businessName;

    /**
     * A primitive, so an absent JSON value reads as 0, not as null.
     */
    private int collectCount;

    /**
     * A primitive, so an absent value reads as 0. getIsTop returns it as is.
     */
    private int isTop;

    /**
     * 创建时间
     */
    private long createTime;


    /**
     * 点赞人数
     */
    private int likeCount;

    /**
     * Backs both getReviewCount and getRevC. setRevC(null) stores 0.
     */
    private int reviewCount;

    /**
     * Backs both getReadCount and getRc. setRc(null) stores 0, so getRc never returns null.
     */
    private int readCount;

    private String htmlContent;

    private String isComment;

    private String type;

    private String executorId;

    private String isPrivate;

    private Integer isExample;

    private String behavior;

    public String tag;

    private String status;

    private List<Media> medias;

    /**
     * Backs getIsScore and the boxed alias getIss; setIss(null) stores 0.
     */
    private int isScore;

    /**
     * 推荐
     */
    private String recommend;

    private String score;

    private String remark;

    /**
     * Each item is an ApprovalItem. The list is kept by reference through setApproval and
     * getApproval.
     */
    private List<ApprovalItem> approval;

    /**
     * The accessor pair is isLastRecommend and setLastRecommend, but Gson binds by field name, so
     * the JSON key is isLastRecommend.
     */
    private boolean isLastRecommend;

    public String getHomeWorkType() {
        return homeWorkType;
    }

    public void setHomeWorkType(String homeWorkType) {
        this.homeWorkType = homeWorkType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getFromClientId() {
        return fromClientId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Reads the public field declared further down; a direct assignment to groupId is seen here.
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * The backing field is declared further down. It is set only through setConvertBusinessName
     * and is not derived from businessName.
     */
    public String getConvertBusinessName() {
        return convertBusinessName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Kept apart from content; setContent does not touch it and setSynthetizedContent does not
     * touch content.
     */
    public String getSynthetizedContent() {
        return synthetizedContent;
    }

    /**
     * Distinct from getLogs: the two lists are stored in separate fields and neither setter copies
     * into the other.
     */
    public ArrayList<MessageLog> getSynthetizedLogs() {
        return synthetizedLogs;
    }

    public void setSynthetizedLogs(ArrayList<MessageLog> synthetizedLogs) {
        this.synthetizedLogs = synthetizedLogs;
    }

    public String getTag() {
        return tag;
    }

    public String getAction() {
        return action;
    }

    public String getType() {
        return type;
    }

    public int getReadCount() {
        return readCount;
    }

    /**
     * Public, like groupLogo; getGroupId and setGroupId read and write this same field.
     */
    public String groupId;


    public String getExecutorId() {
        return executorId;
    }

    public String getBehavior() {
        return behavior;
    }

    /**
     * Only its own accessors read or write it; nothing in this class derives it from businessName.
     */
    private String convertBusinessName;

    /**
     * Turns a JSON message into an instance using the shared Gson from GsonUtil. Any exception
     * during parsing is caught, so callers only ever see a result or null. By Gson's documented
     * behaviour, a null message also gives null.
     */
    public static MessageDetail parse(String message) {
        try {
            // The shared instance carries whatever options GsonUtil configures.
            // parseWithoutParsedContent builds its own Gson instead, so the two parse methods may
            // differ in more than the parsedContent rule.
            Gson g = GsonUtil.getGson();
            return   g.fromJson(message, MessageDetail.class);
        } catch (Exception e) {
            // The error is printed and swallowed. The caller cannot tell malformed JSON from a
            // null message, because both end in the null returned below.
            e.printStackTrace();
        }
        return null;
    }

    /** 解析时排除 static、transient 字段以及 parsedContent 字段. */
    public static MessageDetail parseWithoutParsedContent(String message) {
        try {
            // Builds a fresh Gson on each call rather than taking GsonUtil's shared one, so none
            // of GsonUtil's settings apply to this parse. Static and transient fields, such as
            // this class's parsedContent and AddressDate.timeText, are left out of the read.
            com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                    .disableHtmlEscaping()
                    .setExclusionStrategies(new ExclusionStrategy() {
                        // No class is skipped as a whole; filtering happens per field in
                        // shouldSkipField.
                        @Override
                        public boolean shouldSkipClass(Class<?> clz) {
                            return false;
                        }

                        // Matches by substring, not by exact name. Both
                        // MessageDetail.parsedContent and MessageLog.parsedContent are skipped.
                        // MessageLog's field is a CharSequence without the transient modifier, so
                        // this rule is what keeps a parsedContent key inside logs from being
                        // bound. Any later field whose name merely contains parsedContent would be
                        // dropped too.
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return f.getName().contains("parsedContent");
                        }
                    });
            // The builder is used once and discarded; the resulting Gson is not cached between
            // calls.
            Gson g = gsonBuilder.create();
            return   g.fromJson(message, MessageDetail.class);
        } catch (Exception e) {
            // Same failure handling as parse: the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes this instance with the shared Gson from GsonUtil. Failure gives an empty string
     * rather than null, so a caller must test for emptiness, not for null.
     */
    public String toJsonString() {
        try {
            Gson g = GsonUtil.getGson();
            return   g.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string, unlike the null that parse returns on failure; feeding it back to parse
        // does not yield an instance.
        return "";
    }

    /**
     * Named isLastRecommend for both the getter and the field, so its setter is setLastRecommend
     * rather than setIsLastRecommend.
     */
    public boolean isLastRecommend() {
        return isLastRecommend;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setExecutorId(String executorId) {
        this.executorId = executorId;
    }

    /**
     * Set only through setSynthetizedContent; nothing here builds it from content or logs.
     */
    private String synthetizedContent;

    /**
     * One entry of the logs and synthetizedLogs lists of the outer message. Its fields are bound
     * by Gson under the names declared here (mTime, title, content, msgId, localStatus).
     */
    public static class MessageLog {
        private String type;

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Reached through setMTime and getMTime; setTimes, which takes a string, does not write
         * it.
         */
        private String mTime;
        private String title;
        private String content;
        /**
         * Not transient, so Gson treats it like the other fields unless the exclusion strategy in
         * parseWithoutParsedContent skips it. It is usually filled through setParsedContent.
         */
        private CharSequence parsedContent;
        public void setContent(String content) {
            this.content = content;
        }

        public void setTimes(String s) {
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public void setParsedContent(CharSequence parsedContent) {
            this.parsedContent = parsedContent;
        }

        public CharSequence getParsedContent() {
            return parsedContent;
        }

        public void setMTime(String mTime) {
            this.mTime = mTime;
        }

        public String getMTime() {
            return mTime;
        }

        public void setMsgId(String mMsgId) {
            this.msgId = mMsgId;
        }

        public String getMsgId() {
            return msgId;
        }

        /* id*/
        private String msgId;

        /**
         * A status for this log entry alone, separate from the outer message's localStatus;
         * isLocalStatusAbnormal does not look at it.
         */
        private int localStatus;

        public void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public int getLocalStatus() {
            return localStatus;
        }
    }

    /**
     * The message's log list. synthetizedLogs below is a separate list with the same element type.
     */
    private ArrayList<MessageLog> logs;

    /**
     * Stored and returned by reference through setSynthetizedLogs and getSynthetizedLogs, with no
     * link to logs.
     */
    private ArrayList<MessageLog> synthetizedLogs;

    /** 设置本地状态. */
    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    /** 获取本地状态. */
    public int getLocalStatus() {
        return localStatus;
    }

    /** 返回日志. */
    public ArrayList<MessageLog> getLogs() {
        return logs;
    }

    public String getSourceMsgId() {
        return sourceMsgId;
    }

    public ArrayList<Reply2> getSysReplys() {
        return sysReplys;
    }

    public String getRefId() {
        return refId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }


    public String getIsComment() {
        return isComment;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    /**
     * transient keeps it out of Java serialization and out of the Gson built in
     * parseWithoutParsedContent. Its value comes only from setParsedContent.
     */
    private transient CharSequence parsedContent;

    public CharSequence getParsedContent() {
        return parsedContent;
    }

    /**
     * Keeps the CharSequence reference as given. Nothing here rebuilds it from content when
     * content changes.
     */
    public void setParsedContent(CharSequence parsedContent) {
        this.parsedContent = parsedContent;
    }

    /** isInterface 为 1 时返回 true. */
    public Boolean isInterface() {
        // Returns a boxed Boolean, but never null. For example, null gives false, 1 gives true,
        // and 0 or 2 give false.
        return isInterface != null && isInterface.intValue() == 1;
    }

    /**
     * 附件
     */
    private ArrayList<Attachment> attachments;

    /**
     * A separate list from attachments and images, with its own setter and getter.
     */
    private ArrayList<Attachment> audios;

    /**
     * Independent of categoryId and categoryName. setCategory does not update them, and setCId or
     * setCName do not update this object.
     */
    private CategoryResp.Category category;

    /**
     * Separate from showingImages and photos; each of the three image-like lists is changed only
     * by its own setter.
     */
    private ArrayList<Attachment> images;

    /* 位置*/
    public static class Position2 {
        /**
         * All values are kept as strings, including latitude and longitude, so any numeric use
         * needs the caller to parse them.
         */
        private String name;
        private String latitude;
        private String longitude;
        /**
         * Gson binds by field name, so with the default builder in parseWithoutParsedContent the
         * JSON key is rang. The accessors below expose it as range.
         */
        private String rang;
        private String time;

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Reads the rang field; the getter name and the field name differ only here.
         */
        public String getRange() {
            return rang;
        }

        public void setRange(String range) {
            this.rang = range;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

    /**
     * 位置集.
     */
    private ArrayList<Position2> positions;

    /**
     * 点赞.
     */
    private ArrayList<Praise> praises;


    /**
     * Returns the stored list itself. Editing it changes what getFirstPosition returns.
     */
    public ArrayList<Position2> getPositions() {
        return positions;
    }

    /** 第一个位置, 没有时返回 null. */
    public Position2 getFirstPosition() {
        // The element returned is the list's own object, not a copy, so changes to it show in
        // positions too.
        return positions != null && !positions.isEmpty() ? positions.get(0) : null;
    }

    /**
     * Kept independently of likeCount and getLc. Adding a Praise here does not change the count,
     * and setLikeCount does not change the list.
     */
    public ArrayList<Praise> getPraises() {
        return praises;
    }
    /**
     * The element type is the nested BehaviorItem, the same type as in setBehaviorList and
     * getBehaviorList.
     */
    private List<BehaviorItem> behaviorList;

    /**
     * 回复集
     */
    private ArrayList<Reply2> replies;


    /**
     * Returns the stored reference, which may be null when the JSON had no replies.
     */
    public ArrayList<Reply2> getReplies() {
        return replies;
    }

    public void setReplies(ArrayList<Reply2> replies) {
        this.replies = replies;
    }

    /**
     * An entry of behaviorList. Its two fields are public, so they can be read or set without the
     * getters.
     */
    public static class BehaviorItem
    {
        public String name;
        public String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

         /**
          * Uses the shared Gson from GsonUtil. Unlike the outer parse, a failure is dropped
          * without printing anything.
          */
         public static BehaviorItem parse(String data) {
            try {
                return  GsonUtil.getGson().fromJson(data, BehaviorItem.class);
              } catch (Exception e) {
                  // Any exception, including malformed JSON, ends here as a silent null.
                  return null;
              }
          }
    }
    /* 回复*/
    public static class Reply2 {
        /**
         * A per-reply status, independent of the outer message's localStatus.
         */
        private int localStatus;

        public void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public int getLocalStatus() {
            return localStatus;
        }


        private String content;

        private String fromUserId;
        /*
         * 回复人姓名
         */
        private String fromUserName;

        private String toUserId;

        private String toUserName;

        /**
         * Each reply carries its own attachment list, separate from the outer message's
         * attachments.
         */
        private ArrayList<Attachment> attachments;

        private String replyId;

        private String toMsgId;

        /**
         * 创建时间
         */
        public String createTime;

        /**
         * Stores the caller's list by reference; later changes the caller makes to it show here.
         */
        public void setAttachments(ArrayList<Attachment> attachments) {
            this.attachments = attachments;
        }

        public ArrayList<Attachment> getAttachments() {
            return attachments;
        }

        public void setFlag(int i) {
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public String getFromUserName() {
            return fromUserName;
        }

        public void setReplyId(String replyId) {
            this.replyId = replyId;
        }

        public String getReplyId() {
            return replyId;
        }

        public void setToMsgId(String toMsgId) {
            this.toMsgId = toMsgId;
        }

        public String getToMsgId() {
            return toMsgId;
        }

        public void setToUserId(String toUserId) {
            this.toUserId = toUserId;
        }

        public String getToUserId() {
            return toUserId;
        }

        public void setToUserName(String toUserName) {
            this.toUserName = toUserName;
        }

        public String getToUserName() {
            return toUserName;
        }
    }

    /* 点赞*/
    public static class Praise
    {
        /**名字*/
        private String personName;

        /**id*/
        private String personId;

        /**
         * Plain holders; nothing here checks personId against the outer message's likeCount.
         */
        public void setPersonId(String personId) {
            this.personId = personId;
        }

        public String getPersonId() {
            return personId;
        }

        public void setPersonName(String personName) {
            this.personName = personName;
        }

        public String getPersonName() {
            return personName;
        }
    }


    /** 本地状态为 -12、-13、-14 时视为异常. */
    public boolean isLocalStatusAbnormal() {
        // Only these three values count; for example, -12 gives true, while -11, 0 and any
        // positive value give false.
        return localStatus == -13
                || localStatus == -12
                || localStatus == -14;
    }

    /**
     * Each AddressDate has its own msgId, which is not checked against the outer message's msgId.
     */
    private  ArrayList<AddressDate> addressDates ;

    public void setIsExample(Integer isExample) {
        this.isExample =isExample;
    }
    public void setAction(String action) {
        this.action = action;
    }

    public void setAddressDates(ArrayList<AddressDate> addressDates) {
        this.addressDates = addressDates;
    }

    public void setApproval(List<ApprovalItem> approval) {
        this.approval = approval;
    }

    public void setLastRecommend(boolean isLastRecommend) {
        this.isLastRecommend = isLastRecommend;
    }

    /**
     * One entry of the approval list. Its status and type are strings, separate from the outer
     * message's status.
     */
    public static class ApprovalItem {

        private  String groupNumber;

        private  String id;

        private String personAvatar;

        private String  personId;

        private String personName;

        private String personType;

        /**
         * This status belongs to one approver entry; getQueryType on the outer message reads the
         * outer status, not this one.
         */
        private String status;
        private String type;
        private String value;

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPersonAvatar() {
            return personAvatar;
        }

        public void setPersonAvatar(String personAvatar) {
            this.personAvatar = personAvatar;
        }

        public String getPersonId() {
            return personId;
        }

        public void setPersonId(String personId) {
            this.personId = personId;
        }

        public String getPersonName() {
            return personName;
        }

        public void setPersonName(String personName) {
            this.personName = personName;
        }

        public String getPersonType() {
            return personType;
        }

        public void setPersonType(String personType) {
            this.personType = personType;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * One address and time window entry of addressDates, all kept as strings.
     */
    public static class  AddressDate
    {
        private String msgId;

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        /**
         * Package-private without accessors of their own kind, so code in the same package can
         * read and write them directly as well as through the getters below.
         */
        String  address;

        String endTime;

        String startTime;

        String syncTitle;

        public String getAddress() {
            return address;
        }
        public void setAddress(String address) {
            this.address = address;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setExtra(String s) {
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getSyncTitle() {
            return syncTitle;
        }

        public void setSyncTitle(String syncTitle) {
            this.syncTitle = syncTitle;
        }

        // The formatted time range, kept once a view has built it; not serialized.
        transient String timeText;

        /**
         * Returns null until setTimeText stores a value. Because the field is transient, a value
         * set here does not come back after parseWithoutParsedContent.
         */
        public String getTimeText() {
            return timeText;
        }

        public void setTimeText(String timeText) {
            this.timeText = timeText;
        }
    }


    /**
     * An int with 0 as the default, so an absent JSON value reads the same as an explicit 0.
     */
    public void setReaded(int readed) {
        this.readed = readed;
    }

    public int getReaded() {
        return readed;
    }

    public ArrayList<AddressDate> getAddressDates() {
        return addressDates;
    }

    /**
     * Accepts null, which isInterface() then reports as false.
     */
    public void setIsInterface(Integer isInterface) {
        this.isInterface = isInterface;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Stores the list reference as given; getBehaviorList returns that same list.
     */
    public void setBehaviorList(List<BehaviorItem> behaviorList) {
        this.behaviorList = behaviorList;
    }

    public List<BehaviorItem> getBehaviorList() {
        return behaviorList;
    }

    public String getRecommend() {
        return recommend;
    }

    public List<ApprovalItem> getApproval() {
        return approval;
    }

    public void setIsScore(int isScore) {
        this.isScore = isScore;
    }

    public int getIsScore() {
        return isScore;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessName() {
        return businessName;
    }

    /**
     * Separate from attachments, images and audios; each list has its own setter.
     */
    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getIsTop()
    {
        return isTop;
    }

    /**
     * Does not touch showingImages; the two are set independently.
     */
    public void setImages(ArrayList<Attachment> images) {
        this.images = images;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public ArrayList<Attachment> getImages() {
        return images;
    }

    public Integer getIsExample() {
        return isExample;
    }

    public String getRemark() {
        return remark;
    }

    public void setLogs(ArrayList<MessageLog> logs) {
        this.logs = logs;
    }

    /**
     * Replaces the raw JSON and drops the cached ActivityData. The next getMsgJsonObject call then
     * parses the new text instead of returning the old object.
     */
    public void setMsgJson(String msgJson) {
        this.msgJson = msgJson;
        // Without this reset, getMsgJsonObject would keep returning the parse of the previous
        // text, since it returns any non-null cache first.
        this.msgJsonObject = null;
    }

    public String getMsgJson() {
        return msgJson;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public ArrayList<Attachment> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<Attachment> audios) {
        this.audios = audios;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public void setSourceMsgId(String sourceMsgId) {
        this.sourceMsgId = sourceMsgId;
    }

    public void setSysReplys(ArrayList<Reply2> sysReplys) {
        this.sysReplys = sysReplys;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getScore() {
        return score;
    }

    /**
     * The backing field is declared further down. Each entry is a ContentQueries.TimeEntry.
     */
    public ArrayList<TimeEntry> getTimes() {
        return times;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }


    public void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSynthetizedContent(String synthetizedContent) {
        this.synthetizedContent = synthetizedContent;
    }

    /**
     * Stores the reference as given, separate from images.
     */
    public void setShowingImages(ArrayList<Attachment> showingImages) {
        this.showingImages = showingImages;
    }

    public ArrayList<Attachment> getShowingImages() {
        return showingImages;
    }

    /**
     * Declared after its accessors; like the other lists, it is null until set or parsed.
     */
    private  ArrayList<Attachment> showingImages;

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getCardType() {
        return cardType;
    }

    /**
     * Replaces the whole list of TimeEntry values. This overload takes a list and is distinct from
     * MessageLog.setTimes, which takes a string.
     */
    public void setTimes(ArrayList<TimeEntry> times) {
        this.times = times;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setIsComment(String isComment) {
        this.isComment = isComment;
    }

    public void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getIsPrivate() {
        return isPrivate;
    }

    public void setPlaceholderInt(int i) {
    }

    public void setPlaceholderString(String s) {
    }

    public void setPraises(ArrayList<Praise> praises) {
        this.praises = praises;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * Also reachable as setRevC, which accepts null and stores 0 instead.
     */
    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    /**
     * Shares its field with setCName, so whichever of the two runs last wins.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setChildUserId(String childUserId) {
        this.childUserId = childUserId;
    }

    public String getChildUserId() {
        return childUserId;
    }

    public void setConvertBusinessName(String convertBusinessName) {
        this.convertBusinessName = convertBusinessName;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setPositions(ArrayList<Position2> positions) {
        this.positions = positions;
    }

    /**
     * getCTime returns this same value boxed, and setCTime(null) stores 0 here.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stores the object only; categoryId and categoryName keep whatever they held before.
     */
    public void setCategory(CategoryResp.Category category) {
        this.category = category;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    /**
     * Writes messageTemplate only; getTemplate keeps returning the other field.
     */
    public void setMessageTemplate(MessageRecord messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public MessageRecord getMessageTemplate() {
        return messageTemplate;
    }

    public CategoryResp.Category getCategory() {
        return category;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** Copied from the message a draft is made of (see Utility.fillDraftFromMessage). */
    private String replyCount;
    /**
     * A string field of the outer message; AddressDate.setExtra, which takes a string, does not
     * store into it.
     */
    private String extra;
    /**
     * A single transport Position, separate from the positions list of Position2 entries and from
     * getFirstPosition.
     */
    private Position location;
    private String publisherId;
    /**
     * Boxed, so it can be null, unlike the primitive reviewCount and likeCount.
     */
    private Integer commentCount;

    /**
     * A string, separate from the int reviewCount and the Integer commentCount; none of the three
     * is derived from another.
     */
    public String getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(String replyCount) {
        this.replyCount = replyCount;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public Position getLocation() {
        return location;
    }

    public void setLocation(Position location) {
        this.location = location;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Filled through setTimes or by Gson under the key times.
     */
    private  ArrayList<TimeEntry> times;

    /**
     * Shared by getCategoryName and getCName.
     */
    private String categoryName;

    /**
     * A primitive, so it reads 0 until set.
     */
    private int repliesFlag;

    public void setRepliesFlag(int repliesFlag) {
        this.repliesFlag = repliesFlag;
    }

    public int getRepliesFlag() {
        return repliesFlag;
    }

    // Values the list, card and click code reads and writes by these names.
    private int answerFlag;
    private String appIcon;
    private String appName;
    private String appraiseJson;
    private String behaviorInfo;
    private String behaviorJson;
    private String bh;
    private String cId;
    private String cName;
    private Long cTime;
    private String categoryJson;
    private String contentType;
    /**
     * A general int counter, unrelated to the other counts; it defaults to 0.
     */
    private int count;
    private String deliverJson;
    private String description;
    private String displayName;
    private String enrollInfo;
    private String et;
    private String ex;
    private int expireFlag;
    /**
     * A primitive, so an absent value reads as false.
     */
    private boolean favorite;
    private String fcId;
    private List<Attachment> files;
    private String flag;
    private String fromUserRole;
    private String fuId;
    private String fua;
    private String fun;
    private String gName;
    private String gNo;
    private String grade;
    private String groupType;
    private String isP;
    private Integer iss;
    private Integer lc;
    private String link;
    private String linkUrl;
    private String localId;
    private Integer ls;
    private String mJson;
    private String mType;
    private String mainDisplay;
    private String moduleName;
    private String nScore;
    private String nameSuffix;
    private String pMsgId;
    private String parentMessageId;
    private String parentMessageType;
    private String parentType;
    private List<Attachment> photos;
    private String praxisId;
    private String privateFlag;
    private String profile;
    private String questionInfo;
    private Integer rc;
    private String rcm;
    private String re;
    private String receiptStatus;
    private String recommendCount;
    private String recommendFlag;
    private String refType;
    private String relatedId;
    private String relatedType;
    private Integer revC;
    private String school;
    private String sectionTitle;
    private String sendState;
    private int sendStatus;
    /**
     * Boxed, so besides true and false it can be null, which getShowDivider returns as is.
     */
    private Boolean showDivider;
    private String signInType;
    private String smId;
    /**
     * A CharSequence that is not transient and whose name does not contain parsedContent, so
     * neither parse method's exclusion rules cover it.
     */
    private CharSequence spannedText;
    private String stage;
    private String subContentType;
    private String subType;
    private String summary;
    private String tName;
    private String target;
    private String targetUserId;
    /**
     * Separate from messageTemplate; setTemplate and getTemplate touch only this field.
     */
    private MessageRecord template;
    /**
     * Independent of createTime; getTime and setTime do not touch createTime, and getCTime does
     * not read this field.
     */
    private Long time;
    private String videoInfo;
    private String viewType;

    public int getAnswerFlag() {
        return answerFlag;
    }

    public void setAnswerFlag(int answerFlag) {
        this.answerFlag = answerFlag;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppraiseJson() {
        return appraiseJson;
    }

    public void setAppraiseJson(String appraiseJson) {
        this.appraiseJson = appraiseJson;
    }

    public String getBehaviorInfo() {
        return behaviorInfo;
    }

    public void setBehaviorInfo(String behaviorInfo) {
        this.behaviorInfo = behaviorInfo;
    }

    public String getBehaviorJson() {
        return behaviorJson;
    }

    public void setBehaviorJson(String behaviorJson) {
        this.behaviorJson = behaviorJson;
    }

    public String getBh() {
        return bh;
    }

    public void setBh(String bh) {
        this.bh = bh;
    }

    /**
     * Reads categoryId, so it always agrees with getCategoryId.
     */
    public String getCId() {
        return categoryId;
    }

    /**
     * Writes categoryId; a later setCategoryId overwrites it, and the reverse holds too.
     */
    public void setCId(String cId) {
        this.categoryId = cId;
    }

    public String getCName() {
        return categoryName;
    }

    public void setCName(String cName) {
        this.categoryName = cName;
    }

    // the loader's short names stand for the sender and time the card binds
    public Long getCTime() {
        return createTime;
    }

    public void setCTime(Long cTime) {
        // A null maps to 0L, because the target field is a primitive long.
        this.createTime = cTime == null ? 0L : cTime;
    }

    public String getCategoryJson() {
        return categoryJson;
    }

    public void setCategoryJson(String categoryJson) {
        this.categoryJson = categoryJson;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDeliverJson() {
        return deliverJson;
    }

    public void setDeliverJson(String deliverJson) {
        this.deliverJson = deliverJson;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEnrollInfo() {
        return enrollInfo;
    }

    public void setEnrollInfo(String enrollInfo) {
        this.enrollInfo = enrollInfo;
    }

    /**
     * Reads extensionType, which getQuestionInfo also falls back to.
     */
    public String getEt() {
        return extensionType;
    }

    public void setEt(String et) {
        this.extensionType = et;
    }

    public String getEx() {
        return extension;
    }

    public void setEx(String ex) {
        this.extension = ex;
    }

    public int getExpireFlag() {
        return expireFlag;
    }

    public void setExpireFlag(int expireFlag) {
        this.expireFlag = expireFlag;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFcId() {
        return fcId;
    }

    public void setFcId(String fcId) {
        this.fcId = fcId;
    }

    public List<Attachment> getFiles() {
        return files;
    }

    public void setFiles(List<Attachment> files) {
        this.files = files;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFromUserRole() {
        return fromUserRole;
    }

    public void setFromUserRole(String fromUserRole) {
        this.fromUserRole = fromUserRole;
    }

    /**
     * Reads fromUserId, as getFromUserId does. getFua and getFun map to fromUserAvatar and
     * fromUserName in the same way.
     */
    public String getFuId() {
        return fromUserId;
    }

    public void setFuId(String fuId) {
        this.fromUserId = fuId;
    }

    public String getFua() {
        return fromUserAvatar;
    }

    public void setFua(String fua) {
        this.fromUserAvatar = fua;
    }

    public String getFun() {
        return fromUserName;
    }

    public void setFun(String fun) {
        this.fromUserName = fun;
    }

    public String getGName() {
        return groupName;
    }

    public void setGName(String gName) {
        this.groupName = gName;
    }

    public String getGNo() {
        return groupNumber;
    }

    public void setGNo(String gNo) {
        this.groupNumber = gNo;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getIsP() {
        return isPrivate;
    }

    public void setIsP(String isP) {
        this.isPrivate = isP;
    }

    /**
     * Boxes the primitive isScore, so the result is never null.
     */
    public Integer getIss() {
        return isScore;
    }

    public void setIss(Integer iss) {
        // null maps to 0; for example, setIss(null) followed by getIsScore returns 0.
        this.isScore = iss == null ? 0 : iss;
    }

    public Integer getLc() {
        return likeCount;
    }

    public void setLc(Integer lc) {
        // null maps to 0 before storing into the primitive likeCount. The praises list is not
        // touched.
        this.likeCount = lc == null ? 0 : lc;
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

    public Integer getLs() {
        return localStatus;
    }

    public void setLs(Integer ls) {
        // null maps to 0, which isLocalStatusAbnormal then treats as normal.
        this.localStatus = ls == null ? 0 : ls;
    }

    /**
     * Reads msgJson directly and does not parse it; getMsgJsonObject is the parsing path.
     */
    public String getMJson() {
        return msgJson;
    }

    public void setMJson(String mJson) {
        // Goes through setMsgJson rather than assigning the field, so the cached ActivityData is
        // dropped here as well.
        setMsgJson(mJson);
    }

    public String getMType() {
        return msgType;
    }

    // the mType column is the row's sub type (a lesson item's section, a vote's kind), read as subType too
    public void setMType(String mType) {
        // Writes msgType, which getMsgType and getMType both read.
        this.msgType = mType;
        // Also overwrites subType. Calling setSubType before setMType therefore loses the earlier
        // value, while calling it afterwards keeps it.
        this.subType = mType;
    }

    public String getMainDisplay() {
        return mainDisplay;
    }

    public void setMainDisplay(String mainDisplay) {
        this.mainDisplay = mainDisplay;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getNScore() {
        return nScore;
    }

    public void setNScore(String nScore) {
        this.nScore = nScore;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    /**
     * Reads parentId, not parentMessageId; the two parent fields are set and read independently.
     */
    public String getPMsgId() {
        return parentId;
    }

    public void setPMsgId(String pMsgId) {
        this.parentId = pMsgId;
    }

    /**
     * Separate from parentId; getPMsgId and getParentId do not see this value.
     */
    public String getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(String parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public String getParentMessageType() {
        return parentMessageType;
    }

    public void setParentMessageType(String parentMessageType) {
        this.parentMessageType = parentMessageType;
    }

    public String getParentType() {
        return parentType;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public List<Attachment> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Attachment> photos) {
        this.photos = photos;
    }

    public String getPraxisId() {
        return praxisId;
    }

    public void setPraxisId(String praxisId) {
        this.praxisId = praxisId;
    }

    public String getPrivateFlag() {
        return privateFlag;
    }

    public void setPrivateFlag(String privateFlag) {
        this.privateFlag = privateFlag;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /** An approval message's step (1, 3, 4, 8), which the server keeps as the message's status. */
    public String getQueryType() {
        // Has no field or setter of its own: it returns status, so setStatus changes what it
        // reports.
        return status;
    }

    /** The questionnaire of a vote (1007) or encouragement (1032): the form stores it as the extension type. */
    public String getQuestionInfo() {
        // Falls back only when questionInfo is null; an empty string is returned as is. For
        // example, with questionInfo null and extensionType "x", the result is "x".
        return questionInfo != null ? questionInfo : extensionType;
    }

    public void setQuestionInfo(String questionInfo) {
        this.questionInfo = questionInfo;
    }

    public Integer getRc() {
        return readCount;
    }

    public void setRc(Integer rc) {
        // null maps to 0 before storing into the primitive readCount.
        this.readCount = rc == null ? 0 : rc;
    }

    public String getRcm() {
        return recommend;
    }

    /**
     * Writes recommend, which getRecommend and getRcm both return.
     */
    public void setRcm(String rcm) {
        this.recommend = rcm;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getReceiptStatus() {
        return receiptStatus;
    }

    public void setReceiptStatus(String receiptStatus) {
        this.receiptStatus = receiptStatus;
    }

    public String getRecommendCount() {
        return recommendCount;
    }

    public void setRecommendCount(String recommendCount) {
        this.recommendCount = recommendCount;
    }

    public String getRecommendFlag() {
        return recommendFlag;
    }

    public void setRecommendFlag(String recommendFlag) {
        this.recommendFlag = recommendFlag;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(String relatedId) {
        this.relatedId = relatedId;
    }

    public String getRelatedType() {
        return relatedType;
    }

    public void setRelatedType(String relatedType) {
        this.relatedType = relatedType;
    }

    public Integer getRevC() {
        return reviewCount;
    }

    public void setRevC(Integer revC) {
        // null maps to 0 before storing into the primitive reviewCount.
        this.reviewCount = revC == null ? 0 : revC;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getSendState() {
        return sendState;
    }

    public void setSendState(String sendState) {
        this.sendState = sendState;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public Boolean getShowDivider() {
        return showDivider;
    }

    public void setShowDivider(Boolean showDivider) {
        this.showDivider = showDivider;
    }

    public String getSignInType() {
        return signInType;
    }

    public void setSignInType(String signInType) {
        this.signInType = signInType;
    }

    /**
     * Reads sourceMsgId, so it always matches getSourceMsgId.
     */
    public String getSmId() {
        return sourceMsgId;
    }

    public void setSmId(String smId) {
        this.sourceMsgId = smId;
    }

    public CharSequence getSpannedText() {
        return spannedText;
    }

    public void setSpannedText(CharSequence spannedText) {
        this.spannedText = spannedText;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getSubContentType() {
        return subContentType;
    }

    public void setSubContentType(String subContentType) {
        this.subContentType = subContentType;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Changes subType alone; msgType stays as it was.
     */
    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTName() {
        return tName;
    }

    public void setTName(String tName) {
        this.tName = tName;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public MessageRecord getTemplate() {
        return template;
    }

    /**
     * Writes template only; messageTemplate and its accessors are left unchanged.
     */
    public void setTemplate(MessageRecord template) {
        this.template = template;
    }

    /**
     * Boxed, so it can return null, unlike getCTime.
     */
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(String videoInfo) {
        this.videoInfo = videoInfo;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
