/*
 * Holds one praise or comment entry tied to a user, and builds such entries from group relation
 * records. fromRelation copies the name, user id, user type and avatar from a GroupRelationInfo
 * and stamps the given type. addPraise and fromRelations reuse it, one to append a single entry to
 * a caller's list and one to map a whole list. Every other field starts null and is filled from
 * JSON or through setters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;
import java.util.List;

/**
 *  点赞点评信息
 */
public class PraiseInfo {
    /**
     * Static, so it belongs to the class rather than to any single praise entry.
     */
    private static final String TAG = "Praise";

    private Long id;

    private Long userId;

    private String name;

    private String status;

    private String createTime;

    private String lastModifyTime;

    private String groupId;

    public String job;

    /**
     * count and praiseCount are separate boxed Integers, each null until set or parsed.
     */
    private Integer count;

    /** 是否转发*/
    private Integer isForward;

    /** 是否点过赞*/
    private Integer isPraise;

    /** 头像*/
    private String avatar;

    /** 类型*/
    private String type;

    private String extension;

    /** 用户类型*/
    private String userType;

    /**
     * Boxed Float, so an unset value reads null rather than 0.0.
     */
    private Float value;

    /** 消息ID*/
    private Long msgId;

    /** 参考信息ID */
    private String refId;

    /** 修改时间*/
    private String modifyTime;

    /** 用户名字*/
    public String userName;

    public Integer sort;

    /**
     * Returns a new entry on each call. Fields not copied from the relation, such as id, count and
     * msgId, stay null. A null relation throws NullPointerException at the first getter.
     */
    public static PraiseInfo fromRelation(GroupRelationInfo relation, String type) {
        PraiseInfo info = new PraiseInfo();
        info.setName(relation.getName());
        info.setUserId(relation.getUserIdLong());
        info.setUserType(relation.getUserType());
        info.setAvatar(relation.getAvatar());
        info.setType(type);
        return info;
    }

    /**
     * dest must be non-null and modifiable. The new entry is both appended and returned, so the
     * caller can still adjust it after it is already in the list.
     */
    public static PraiseInfo addPraise(GroupRelationInfo relation, String type, List<PraiseInfo> dest) {
        PraiseInfo praiseInfo = fromRelation(relation, type);
        dest.add(praiseInfo);
        return praiseInfo;
    }

    /**
     * The result matches src in size and order, and every entry gets the same type. An empty src
     * gives an empty list, while a null src throws at src.size().
     */
    public static List<PraiseInfo> fromRelations(List<GroupRelationInfo> src, String type) {
        List<PraiseInfo> result = new ArrayList<PraiseInfo>(src.size());
        for (GroupRelationInfo r : src) {
            result.add(fromRelation(r, type));
        }
        return result;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public void setIsPraise(Integer isPraise) {
        this.isPraise = isPraise;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Integer getCount() {
        return count;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Converts text with Long.valueOf, so "1024" stores 1024 and null stores null, while text such
     * as "abc" throws NumberFormatException. Because setUserId(Long) also exists, a bare null
     * literal is ambiguous and will not compile; cast it to one of the two types.
     */
    public void setUserId(String userId) {
        this.userId = userId == null ? null : Long.valueOf(userId);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getExtension() {
        return extension;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public Long getId() {
        return id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getIsForward() {
        return isForward;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getIsPraise() {
        return isPraise;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getName() {
        return name;
    }

    public String getRefId() {
        return refId;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public Float getValue() {
        return value;
    }

    // Values the callers read and write by these names.
    private String category;
    private String direction;
    private String groupNo;
    private String kind;
    private String mode;
    private Integer praiseCount;
    private Integer praised;
    private String relation;
    private String relationType;
    private String remark;
    private String sendType;
    private String targetType;
    /**
     * Boxed Float, so null means no task time was given.
     */
    private Float taskTime;
    private String toType;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getDirection() {
        return direction;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Integer getPraiseCount() {
        return praiseCount;
    }

    public void setPraised(Integer praised) {
        this.praised = praised;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public void setTaskTime(Float taskTime) {
        this.taskTime = taskTime;
    }

    public String getToType() {
        return toType;
    }

    /**
     * userName is also a public field, so this setter and direct assignment write the same value.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    // Values the callers read and write by these names.
    private String clientId;
    private String mobileNum;
    private String objType;
    private String personId;
    private String relationId;
    private String role;
    /**
     * The only Long in this group; the other identifiers here are kept as text.
     */
    private Long targetId;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public String getUserName() {
        return userName;
    }
}
