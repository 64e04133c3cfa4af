/*
 * Data for one reply: its own, parent and root ids, sender and recipient names and avatars,
 * content with media and mentions, praise values and status. Callers fill it through setters or
 * public fields and convert it to and from JSON with GsonUtil. Several fields have only a setter
 * or only a getter, and public fields such as roomId, ts, categoryId and action are read and
 * written directly.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class Reply extends BaseData {

    private Long id;
    private Long fromUserId;
    private String avatar;
    private String createTime;
    private String extension;
    /**
     * groupId and refId are strings, unlike the Long ids around them, so compare them with equals
     * on text.
     */
    private String groupId;
    private String refId;
    private String msgType;
    private String title;
    private String content;
    private String type;
    private String userName;
    private String fromUserName;
    private String fromUserAvatar;
    /**
     * Integer rather than boolean, so getIsPraise returns null when the value was never set.
     */
    private Integer isPraise;
    private String modifyTime;
    /**
     * notify and notifyUserIds below are separate string lists with separate setters; setting one
     * does not change the other.
     */
    private List<String> notify;
    private List<Media> medias;
    /**
     * rootId below is a separate field and is never computed from parentId here.
     */
    private Long  parentId;

    public String categoryId;
    private Long userId;
    private String fromClientId;
    /**
     * roomId, ts and msgId are public; msgId also has getMsgId and setMsgId, which read and write
     * this same field.
     */
    public Long roomId;
    public Long ts;
    public Long msgId;

    /**
     * Boxed, so getPraiseCount returns null rather than 0 when unset.
     */
    private Integer praiseCount;

    public void setPraiseCount(Integer praiseCount) {
        this.praiseCount = praiseCount;
    }

    public Integer getPraiseCount() {
        return praiseCount;
    }

    /**
     * Public boxed field. setAction takes a primitive int and boxes it, so it can never set null,
     * while a direct write can.
     */
    public Integer action;

    public void setAction(int action) {
        this.action = action;
    }

    public void setIsPraise(Integer isPraise) {
        this.isPraise = isPraise;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }

    public void setNotify(List<String> notify) {
        this.notify = notify;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getContent() {
        return content;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public String getFromClientId() {
        return fromClientId;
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

    public Long getId() {
        return id;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public Integer getIsPraise() {
        return isPraise;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<String> getNotify() {
        return notify;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getRefId() {
        return refId;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatar() {
        return avatar;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Parses with no try block: malformed JSON throws to the caller instead of returning null.
     */
    public static Reply fromJson(String json) {
        return GsonUtil.getGson().fromJson(json, Reply.class);
    }

    public String getType() {
        return type;
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    // Values the callers read and write by these names.
    private String attachments;
    private String departmentName;
    private String extra;
    private String groupNumber;
    private String localId;
    private List<String> mentions;
    private List<String> notifyUserIds;
    private String ownerId;
    /**
     * praiseState is a string and is kept apart from the Integer isPraise above; neither is
     * updated from the other.
     */
    private String praiseState;
    /**
     * replyToId and rootId have getters only and toUserId has a setter only; each is a Long that
     * stays null until set or parsed.
     */
    private Long replyToId;
    private String replyToName;
    private String roleName;
    private Long rootId;
    /**
     * source and status are plain strings, and this class checks them against no fixed set of
     * values.
     */
    private String source;
    private String status;
    private String toUserAvatar;
    private Long toUserId;
    private String toUserName;

    public String getAttachments() {
        return attachments;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getExtra() {
        return extra;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setMentions(List<String> mentions) {
        this.mentions = mentions;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public void setNotifyUserIds(List<String> notifyUserIds) {
        this.notifyUserIds = notifyUserIds;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPraiseState(String praiseState) {
        this.praiseState = praiseState;
    }

    public Long getReplyToId() {
        return replyToId;
    }

    public String getReplyToName() {
        return replyToName;
    }

    public void setReplyToName(String replyToName) {
        this.replyToName = replyToName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Long getRootId() {
        return rootId;
    }

    public String getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setToUserAvatar(String toUserAvatar) {
        this.toUserAvatar = toUserAvatar;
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

    public void setType(String type) {
        this.type = type;
    }
}
