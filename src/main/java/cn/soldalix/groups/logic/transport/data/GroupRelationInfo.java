/*
 * Represents one member or relation row, carrying identity, contact, health and device data, for
 * use in lists, SelectManagerView and JSON storage. It implements MultiItemEntity, so a multi-type
 * adapter can pick a layout from getItemType, and SelectManagerView.ManagerMember, through getId,
 * getName, getAvatar and getMemberId. Static helpers build instances from content query rows or
 * PraiseInfo records and convert single objects and lists to and from JSON through the shared Gson
 * instance. userId is kept as text and parsed to a Long only on demand, and several boxed getters
 * substitute 0 or false for null.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GroupRelationInfo extends BaseData implements MultiItemEntity, SelectManagerView.ManagerMember {
    public List<School> schools;
    public Long id;
    /**
     * Kept as a string. getUserIdLong and getMemberId parse it, and isPending checks it together
     * with id.
     */
    public String userId;
    public String userType;
    public String name;
    /**
     * Package-private and separate from name; read through getUserName.
     */
    String userName;

    /**
     * 群名称
     */
    public String groupName;

    public String groupId;
    public Integer isStay;

    /**
     * row, column and itemType are boxed, but their getters return 0 in place of null.
     */
    private Integer row;
    public Integer openAccount;

    public String idcard;
    public String type;
    public String pinyin;
    public String remark;

    public String qrcode;

    public Integer sex;
    public String mobile;

    public String localRemark;

    public String studentNo;
    public String createTime;

    public Integer height;
    public Integer weight;
    public Integer age;
    public Integer shoeSize;

    public Long categoryId;
    public List<MetaData> metaDatas;

    public HealthInfo data;

    public String extension;
    public String avatar;

    public String modifyTime;
    public String isGroup;
    public String isHeadteacher;
    public String isNeedLoadMore;

    public String birthDay;
    public String subject;
    public String appType;

    public UserState userState;

    /**
     * cards and devices share the BandRequest.BindResult element type and are public with no
     * accessors.
     */
    public List<BandRequest.BindResult> cards;
    public List<BandRequest.BindResult> devices;

    private Integer column;
    public Integer isAudit;
    /**
     * isUnusual and isSelect read as false through their getters when null.
     */
    private Boolean isUnusual;
    public Integer itemType;

    private String logo;

    private Boolean isSelect;
    private String description;

    public Long fromId;

    public String msgId;

    public String job;

    /**
     * index, approveOrder, level and readed are public boxed fields with no accessors, so each can
     * be null.
     */
    public Integer index;

    public Integer approveOrder;
    public Integer level;
    public Integer readed;
    public String rule;
    public String value;

    /**
     * Static nested and Serializable, so instances exist without a GroupRelationInfo and can be
     * written with Java serialization on their own.
     */
    public static class School implements Serializable
    {
        public Long id;
        public String avatar;
        public String name;
        public Long userId;
        public String groupId;
        public String extension;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing GroupRelationInfo. Building
     * one in code needs an outer instance, as in info.new HealthInfo().
     */
    public class HealthInfo
    {
        public Long userId;
        public String name;
        public String groupId;
        public String type;
        public String extension;

        public String data;

        public String diagnosisCauseId;

        public String diagnosisCauseText;

        /** 体温 **/
        public Double temperature;

        public String sickData;

        public String getCategoryIds() {
            return categoryIds;
        }

        public String categoryIds;


        public String getData() {
            return this.data;
        }

        public String getExtension(){
            return this.extension;
        }

        public String getType() {
            return this.type;
        }

        public String description;

        public String note;

        public String getDescription() {
            return this.description;
        }

        public String getNote() {
            return this.note;
        }

    }

    /**
     * Copies name, avatar, user type and type from a content row, and turns the person id into
     * userId through String.valueOf. Fields such as id and groupId stay null.
     */
    public static GroupRelationInfo fromContentItem(ContentQueries.GroupMember item) {
        GroupRelationInfo info = new GroupRelationInfo();
        info.setName(item.getName());
        info.setUserId(String.valueOf(item.getPersonId()));
        info.setUserType(item.getUserType());
        info.setAvatar(item.getAvatar());
        info.setType(item.getType());
        return info;
    }

    /**
     * Copies id, name, avatar, user type and type from the praise record, and stores its userId as
     * text via String.valueOf. groupId is not copied.
     */
    public static GroupRelationInfo fromRecord(PraiseInfo record) {
        GroupRelationInfo info = new GroupRelationInfo();
        info.setId(record.getId());
        info.setName(record.getName());
        info.setUserId(String.valueOf(record.getUserId()));
        info.setUserType(record.getUserType());
        info.setAvatar(record.getAvatar());
        info.setType(record.getType());

        info.setUserId(String.valueOf(record.getUserId()));
        info.setId(record.getId());

        return info;
    }

    /**
     * True only when userId is empty as StringUtils.isEmpty judges it and id is null. A row with
     * either value set is not pending. The argument must not be null.
     */
    public static boolean isPending(GroupRelationInfo relationInfo) {
        return StringUtils.isEmpty(relationInfo.getUserId()) && relationInfo.getId() == null;
    }

    /**
     * A null list gives "[]" rather than Gson's "null". Otherwise the TypeToken supplies the full
     * List<GroupRelationInfo> type, so Gson serializes the elements by that declared type.
     */
    public static String toJsonList(List<GroupRelationInfo> relationList) {
        if (relationList == null) {
            return "[]";
        }
        Type type = new TypeToken<List<GroupRelationInfo>>() {
        }.getType();
        Gson gson = GsonUtil.getGson();

        return gson.toJson(relationList, type);
    }

    /**
     * Returns null, not an empty list, when Utility.isNotEmpty reports no elements. Otherwise it
     * returns a list sized to the input that holds only non-null user ids: rows with userId "7"
     * and null give ["7"].
     */
    public static ArrayList<String> getUserIds(List<GroupRelationInfo> relations) {
        ArrayList<String> userIds = null;
        if (Utility.isNotEmpty(relations)) {
            userIds = new ArrayList<>(relations.size());
            for (GroupRelationInfo r : relations) {
                if (r.userId != null) {
                    userIds.add(String.valueOf(r.getUserId()));
                }
            }
        }
        return userIds;
    }

    /**
     * Returns null when parsing throws, printing the stack trace instead of rethrowing, so callers
     * must check the result.
     */
    public static GroupRelationInfo fromJson(String json) {
        GroupRelationInfo info = null;
        try {
            Gson gson = GsonUtil.getGson();
            info = gson.fromJson(json, GroupRelationInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Same failure rule as fromJson. The TypeToken makes Gson build GroupRelationInfo elements
     * rather than generic maps.
     */
    public static List<GroupRelationInfo> fromJsonList(String json) {
        List<GroupRelationInfo> result = null;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<GroupRelationInfo>>() {
            }.getType();
            result = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses through Utility.parseArrayList instead of a TypeToken, with the same
     * null-on-exception rule.
     */
    public static List<GroupRelationInfo> fromJsonListSafe(String json) {
        List<GroupRelationInfo> result = null;
        try {
            Gson gson = GsonUtil.getGson();
            result = Utility.parseArrayList(json, GroupRelationInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getRow() {
        return row == null ? 0 : row;
    }

    public Integer getSex() {
        return sex;
    }

    public Integer getShoeSize() {
        return shoeSize;
    }

    public String getStudentNo() {
        return studentNo;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A null userId stays null. Any other text must be a decimal long, or Long.parseLong throws
     * NumberFormatException.
     */
    public Long getUserIdLong() {
        return userId == null ? null : Long.parseLong(userId);
    }

    /**
     * userJson, commonJson and userRelations are declared below their accessors and are public, so
     * they can also be set directly.
     */
    public String getUserJson() {
        return this.userJson;
    }

    public String getUserName() {
        return userName;
    }

    public List<GroupRelationInfo> getUserRelations() {
        return this.userRelations;
    }

    public UserState getUserState() {
        return this.userState;
    }

    public String getUserType() {
        return userType;
    }

    public Integer getWeight() {
        return weight;
    }

    public String userJson;
    public String commonJson;
    public List<GroupRelationInfo> userRelations;
    /**
     * Null reads as false, so an item that was never marked counts as unselected.
     */
    public Boolean getIsSelect() {
        return isSelect == null ? false : isSelect;
    }

    public Boolean getIsUnusual() {
        return isUnusual == null ? false : isUnusual;
    }

    public String toJson() {
        Gson gson = GsonUtil.getGson();
        return gson.toJson(this);
    }
    @Override
    public String getAvatar() {
        return avatar;
    }

    /**
     * Takes a primitive int, so a value set here is never null. The public itemType field can
     * still be assigned null directly.
     */
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Passing null is allowed; getIsSelect then reads it as false.
     */
    public void setIsSelect(Boolean isSelect) {
        this.isSelect = isSelect;
    }

    /**
     * Stores column as given; getColumn later maps a null back to 0.
     */
    public void setColumn(Integer column) {
        this.column = column;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMetaDatas(List<MetaData> metaDatas) {
        this.metaDatas = metaDatas;
    }

    /**
     * Reports the parsed userId, not id, as the member id. A non-numeric userId makes this throw
     * NumberFormatException.
     */
    @Override
    public Long getMemberId() {
        return getUserIdLong();
    }

    public void setIsAudit(Integer isAudit) {
        this.isAudit = isAudit;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up in getUserRelations.
     */
    public void setUserRelations(List<GroupRelationInfo> userRelations) {
        this.userRelations = userRelations;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public void setCommonJson(String commonJson) {
        this.commonJson = commonJson;
    }

    public Integer getAge() {
        return this.age;
    }

    public void setCreateTime(String createTime){
        this.createTime=createTime;
    }

    public String getBirthDay(){
        return this.birthDay;
    }

    public void setExtension(String extension) {
        this.extension=extension;
    }

    public Integer getColumn() {
        return column==null ? 0 : column;
    }

    public void setGroupId(String groupId){
        this.groupId=groupId;
    }

    public String getCommonJson() {
        return this.commonJson;
    }

    public void setIsGroup(String isGroup){
        this.isGroup=isGroup;
    }

    /**
     * Returns the row's own id, which differs from getMemberId's parsed userId.
     */
    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * Null maps to 0, so rows without an explicit type report type 0.
     */
    @Override
    public int getItemType() {
        return this.itemType == null ? 0 : this.itemType;
    }

    /**
     * Returns name, not userName or displayName, as the member name.
     */
    @Override
    public String getName() {
        return this.name;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setIsHeadteacher(String isHeadteacher){this.isHeadteacher=isHeadteacher;}

    public HealthInfo getData() {
        return this.data;
    }

    public void setIsNeedLoadMore(String isNeedLoadMore){
        this.isNeedLoadMore=isNeedLoadMore;
    }

    public String getExtension(){
        return this.extension;
    }

    public void setMobile(String mobile){
        this.mobile=mobile;
    }

    public String getGroupName(){
        return this.groupName;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime=modifyTime;
    }

    public String getGroupId(){
        return this.groupId;
    }

    public void setName(String name){
        this.name=name;
    }

    public Integer getHeight(){
        return this.height;
    }

    /**
     * parentId is a String here, unlike the Long parentId of GroupInfo; the field is declared
     * further down.
     */
    public void setParentId(String parentId) {
        this.parentId=parentId;
    }

    public String getIdcard(){
        return this.idcard;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPinyin(String pinyin) {
        this.pinyin=pinyin;
    }

    public String getIsGroup() {
        return this.isGroup;
    }

    public void setSubject(String subject){
        this.subject=subject;
    }

    public String getIsHeadteacher(){
        return this.isHeadteacher;
    }

    public void setType(String type) {
        this.type=type;
    }

    public String getIsNeedLoadMore(){
        return this.isNeedLoadMore;
    }

    public void setUserId(String userId) { this.userId=userId;}

    public Integer getIsStay() {
        return this.isStay;
    }

    public void setUserName(String userName) {
        this.userName=userName;
    }

    public String getJob() { return this.job; }

    public void setUserType(String userType) { this.userType=userType;}

    public String getLocalRemark(){
        return this.localRemark;
    }

    public String getLogo() {
        return this.logo;
    }

    public List<MetaData> getMetaDatas(){
        return this.metaDatas;
    }

    public String getMobile(){
        return this.mobile;
    }

    public String getModifyTime(){
        return this.modifyTime;
    }

    public Integer getOpenAccount() {
        return this.openAccount;
    }

    public String getParentId(){
        return this.parentId;
    }

    public String parentId;

    // Values the callers read and write by these names.
    private String action;
    private String address;
    private String appName;
    private String category;
    private String contactId;
    private String defaultAvatar;
    private String displayName;
    private String extraRemark;
    private String flag;
    private String groupNumber;
    private Integer healthFlag;
    /**
     * healthInfo is a separate field from data, though both hold HealthInfo, so getHealthInfo and
     * getData read different values.
     */
    private HealthInfo healthInfo;
    private String iTeacher;
    private String isManager;
    private String lastTime;
    /**
     * metaDataList is distinct from the public metaDatas list, so setMetaDataList and setMetaDatas
     * fill different fields.
     */
    private List<MetaData> metaDataList;
    private String number;
    private String objType;
    private String position;
    private String relatedId;
    private String relationId;
    private String relationName;
    private String relationType;
    private String role;
    private String roleType;
    private String status;
    private String subInfo;
    private String subjectNames;
    private Integer syncState;
    private String targetId;
    private Integer workHours;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * appType is the public field declared earlier; this setter only assigns it.
     */
    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getCategory() {
        return category;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDefaultAvatar() {
        return defaultAvatar;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExtraRemark() {
        return extraRemark;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public Integer getHealthFlag() {
        return healthFlag;
    }

    public HealthInfo getHealthInfo() {
        return healthInfo;
    }

    public String getITeacher() {
        return iTeacher;
    }

    public String getIsManager() {
        return isManager;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setMetaDataList(List<MetaData> metaDataList) {
        this.metaDataList = metaDataList;
    }

    public String getNumber() {
        return number;
    }

    public String getObjType() {
        return objType;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public String getRelationId() {
        return relationId;
    }

    public String getRelationName() {
        return relationName;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getRole() {
        return role;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubInfo() {
        return subInfo;
    }

    public String getSubjectNames() {
        return subjectNames;
    }

    /**
     * Boxed and returned with no default, unlike getRow or getColumn, so null comes back as null.
     */
    public Integer getSyncState() {
        return syncState;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * workHours is boxed and returned as is, so it can be null.
     */
    public Integer getWorkHours() {
        return workHours;
    }
}
