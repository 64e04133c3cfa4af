package cn.soldalix.groups.logic.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MessageExtension;
import cn.soldalix.groups.utils.GsonUtil;

/**
 * One group message as the message lists and the message detail pages show it: the stored
 * columns of a Message row (see ViewOfficalAccountMessageFragment.queryMessage for their order),
 * its attachments and replies, and the values kept in its extension JSON (ex).
 */
public class MessageItem {

    /** Rows that are not messages: day headers and list markers (see CardMessageListFragment). */
    public static final int VIEW_TYPE_MESSAGE = 0;

    private String messageId;
    private String fromUserId;
    private String fromUserName;
    private String fromUserAvatar;
    private String content;
    private long createTime;
    private int localStatus;
    private String type;
    private String title;
    private String extraType;
    private String extension;
    private String teacherName;
    private int readed;
    private int replyCount;
    private int likeCount;
    private String groupName;
    private String groupNumber;
    private String categoryId;
    private String categoryName;
    private int reviewCount;
    private String score;
    private String broadcast;
    private String fromCategoryId;
    private String schoolName;
    private String isScore;
    private String mainType;
    private String mainJson;
    private String status;
    private String participation;
    private int shareState;
    private String homeworkCount;
    private String replyExtra;
    private String tag;
    private String groupId;
    private String groupLogo;
    private Integer isExample;
    private int viewType = VIEW_TYPE_MESSAGE;
    private CharSequence displayContent;
    private ArrayList<ContentQueries.Attachment> attachments;
    private ArrayList<ReplyItem> replies;
    /** The extension parsed once; null until first needed or when ex is not a JSON object. */
    private transient JsonObject extensionObject;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** The id the server gave the message (msgId); the same column as getMessageId. */
    public String getServerId() {
        return messageId;
    }

    public String getUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getUserAvatar() {
        return fromUserAvatar;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        this.displayContent = null;
    }

    /** The plain text of the message: its content. */
    public String getText() {
        return content;
    }

    /** The text with its markup, shown by the rich text views: the content as stored. */
    public String getRichText() {
        return content;
    }

    public void setDisplayContent(CharSequence displayContent) {
        this.displayContent = displayContent;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /** The create time in milliseconds, which orders the list. */
    public long getTime() {
        return createTime;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    /** A message written here and not yet accepted by the server has a negative local status. */
    public boolean isPending() {
        return localStatus < 0;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageType() {
        return type;
    }

    /**
     * Messages of the card type 1135 (and those with no type, which count as 1135) show only
     * their latest state, so a list keeps one of them per type.
     */
    public boolean isTypeUnique() {
        return type == null || type.length() == 0 || "1135".equals(type);
    }

    /** The sub type of the message (its extra type). */
    public String getSubType() {
        return extraType;
    }

    public void setExtraType(String extraType) {
        this.extraType = extraType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The second title line kept in the extension, else the category name. */
    public String getSubTitle() {
        String subTitle = getExtensionString("subTitle");
        return subTitle != null ? subTitle : categoryName;
    }

    public String getExtensionJson() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
        this.extensionObject = null;
    }

    public MessageExtension getExtension() {
        if (extension == null || extension.length() == 0) {
            return null;
        }
        try {
            return GsonUtil.getGson().fromJson(extension, MessageExtension.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setReaded(int readed) {
        this.readed = readed;
    }

    /** Marks the message read on this item (readed 1). */
    public void markRead() {
        this.readed = 1;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    public void setFromCategoryId(String fromCategoryId) {
        this.fromCategoryId = fromCategoryId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setIsScore(String isScore) {
        this.isScore = isScore;
    }

    public void setMainType(String mainType) {
        this.mainType = mainType;
    }

    public void setMainJson(String mainJson) {
        this.mainJson = mainJson;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setParticipation(String participation) {
        this.participation = participation;
    }

    public void setShareState(int shareState) {
        this.shareState = shareState;
    }

    public void setHomeworkCount(String homeworkCount) {
        this.homeworkCount = homeworkCount;
    }

    public void setReplyExtra(String replyExtra) {
        this.replyExtra = replyExtra;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /** The logo of the group (or account) that published the message. */
    public String getLogo() {
        return groupLogo;
    }

    public void setGroupLogo(String groupLogo) {
        this.groupLogo = groupLogo;
    }

    public void setIsExample(Integer isExample) {
        this.isExample = isExample;
    }

    /** Negative for the rows that are not messages (-12, -13, -14), else 0. */
    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public ArrayList<ContentQueries.Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<ContentQueries.Attachment> attachments) {
        this.attachments = attachments;
    }

    /** The attachments of type "photo". */
    public ArrayList<ContentQueries.Attachment> getImageAttachments() {
        ArrayList<ContentQueries.Attachment> images = new ArrayList<ContentQueries.Attachment>();
        if (attachments != null) {
            for (ContentQueries.Attachment attachment : attachments) {
                if ("photo".equals(attachment.getType())) {
                    images.add(attachment);
                }
            }
        }
        return images;
    }

    /** The photos when there are more than one, for the image grid; else an empty list. */
    public ArrayList<ContentQueries.Attachment> getMultiImages() {
        ArrayList<ContentQueries.Attachment> images = getImageAttachments();
        if (images.size() < 2) {
            images.clear();
        }
        return images;
    }

    public ArrayList<ReplyItem> getReplies() {
        return replies;
    }

    public void setReplies(ArrayList<ReplyItem> replies) {
        this.replies = replies;
    }

    public String getUrl() {
        return getExtensionString("url");
    }

    public String getSourceUrl() {
        return getExtensionString("sourceUrl");
    }

    public String getSourceType() {
        return getExtensionString("sourceType");
    }

    public String getSourceGroupId() {
        return getExtensionString("sourceGroupId");
    }

    public String getHtml() {
        return getExtensionString("html");
    }

    public String getDescription() {
        return getExtensionString("description");
    }

    /** "0" when replies are closed. */
    public String getReplyFlag() {
        return getExtensionString("replyFlag");
    }

    public String getMentionScope() {
        return getExtensionString("mentionScope");
    }

    public String getSenderType() {
        return getExtensionString("senderType");
    }

    public Location getLocation() {
        return getExtensionValue("location", Location.class);
    }

    public SignLocation getSignLocation() {
        return getExtensionValue("signLocation", SignLocation.class);
    }

    private JsonObject getExtensionObject() {
        if (extensionObject == null && extension != null && extension.length() > 0) {
            try {
                JsonElement element = GsonUtil.getGson().fromJson(extension, JsonElement.class);
                if (element != null && element.isJsonObject()) {
                    extensionObject = element.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                extensionObject = null;
            }
        }
        return extensionObject;
    }

    private String getExtensionString(String key) {
        JsonObject object = getExtensionObject();
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private <T> T getExtensionValue(String key, Class<T> type) {
        JsonObject object = getExtensionObject();
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonObject()) {
            return null;
        }
        try {
            return GsonUtil.getGson().fromJson(value, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Where a message was published, as its extension keeps it. */
    public static class Location {
        private String latitude;
        private String longitude;
        private String address;

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getAddress() {
            return address;
        }
    }

    /** Where a sign-in or sign-out was made. */
    public static class SignLocation {
        private String latitude;
        private String longitude;
        private String address;

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getAddress() {
            return address;
        }
    }

    /** An opinion given on a message (approve, reject and the like) with its remark. */
    public static class Opinion {
        private String type;
        private String content;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /** One user who praised the message. */
    public static class PraiseUser {
        private String userId;
        private String name;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /** One reply to the message, and the reply it answers (replyTo). */
    public static class ReplyItem {
        private String id;
        private String messageId;
        private String userId;
        private String userName;
        private String content;
        private String replyToId;
        private String replyToName;
        private List<Media> medias;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getReplyToId() {
            return replyToId;
        }

        public void setReplyToId(String replyToId) {
            this.replyToId = replyToId;
        }

        public String getReplyToName() {
            return replyToName;
        }

        public void setReplyToName(String replyToName) {
            this.replyToName = replyToName;
        }

        public List<Media> getMedias() {
            return medias;
        }

        public void setMedias(List<Media> medias) {
            this.medias = medias;
        }
    }
}
