/*
 * Carries a group, class or school node, extending the id, groupId and name from GroupBaseInfo
 * with many descriptive fields, flags and a nested children list. fromJson and toJson convert it
 * through the shared Gson instance. toRecord, toRecords and fromRecord convert between it and
 * PraiseInfo records. As a SectionListAdapter.SectionItem it shows its name as the title, with
 * item type 0 and an empty value. Most flags are boxed Integers that stay null when the source
 * leaves them out.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.ui.adapter.SectionListAdapter;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo extends GroupBaseInfo implements SectionListAdapter.SectionItem {

    /**
     * Log tag passed to FileLogger when parsing fails.
     */
    private static final String TAG = "GroupInfo";

    /**
     * Group kind as text. toRecord treats "2" as a class and every other value, null included, as
     * a group.
     */
    private String type;
    private Long parentId;
    /**
     * Public field separate from the inherited name. getGroupName and setGroupName use this field,
     * while getTitle uses getName.
     */
    public String groupName;
    private String description;
    private String logo;
    private String extension;
    private String pinyin;
    private Integer isOpen;
    private Integer isChat;
    private Integer isSubscribe;
    private Integer isAudit;

    /**
     * cId and cid are distinct fields: cId is read through getCId, and cid is public. A value set
     * on one is not seen through the other.
     */
    private Long cId;

    private Long gId;
    public Integer isWithdraw;

    public Long cid;

    /**
     * Private and boxed, reached only through getCount and setCount.
     */
    private Integer count;
    private Long nId;
    private Long pid;
    private String qrcode;
    private String schoolGroupId;
    private String identify;

    private String title;

    public Long schoolId;

    private String schoolName;

    private String schoolNumber;

    public Long rootId;
    private String viewType;

    /**
     * isShowApp, and later contractNum, childCount and projectNum, are public boxed fields with no
     * accessors, so direct reads may see null.
     */
    public Integer isShowApp;
    private Integer sort;

    /**
     * Nested groups. getGroups returns this same list instance without copying it.
     */
    private List<GroupInfo> groups;

    public String campusId;
    public String remark;
    public String year;

    private Integer isElectiveClass;
    private Integer isOver;

    private String gradeType;
    public List<Object> classes;
    public Integer contractNum;
    public Integer childCount;
    public String isGroupUser;

    private Integer isInvite;
    private Integer isAddressList;
    private Integer isModifyNickname;
    private Integer isReview;
    private Integer isStudentNew;
    /**
     * Audit details kept as a nested AuditInfo object, separate from the isAudit flag above.
     */
    private AuditInfo audit;
    private Integer isNew;

    public Integer projectNum;

    private String time;
    private String rgcId;

    private String gradeId;
    public Integer rootType;
    private String campus;
    private String createTime;


    /**
     * Returns null instead of throwing when Gson rejects the text; the failure is only logged.
     * Null input also reaches Gson, which yields null, so callers must null-check the result.
     */
    public static GroupInfo fromJson(String json) {
        GroupInfo info = null;
        try {
            Gson gson = GsonUtil.getGson();
            info = gson.fromJson(json, GroupInfo.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable(TAG, "fromJson error", e);
        }

        return info;
    }

    /**
     * Returns the boxed flag as stored; it is null if nothing was set or parsed.
     */
    public Integer getIsTop() {
        return isTop;
    }

    private  Integer isTop;


    public Integer getIsWithdraw() {
        return isWithdraw;
    }

    public String getLogo() {
        return logo;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public Integer getIsOpen() {
        return isOpen;
    }

    /**
     * orgType and modifyTime are declared further down. Gson binds fields by reflection, so their
     * position in the class does not affect parsing.
     */
    public String getOrgType() {
        return orgType;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getRgcId() {
        return rgcId;
    }

    public String getSchoolGroupId() {
        return schoolGroupId;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public Integer getSort() {
        return sort;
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

    public String getViewType() {
        return viewType;
    }

    public String getYear() {
        return year;
    }

    private String modifyTime;
    private String orgType;

    /**
     * Returns the private cId field, not the public cid field.
     */
    public Long getCId() {
        return cId;
    }

    public Long getGId() {
        return gId;
    }

    public Long getNId() {
        return nId;
    }

    public Long getPid() {
        return pid;
    }

    /**
     * Maps the group into a PraiseInfo: id becomes userId, type is fixed to "cc", and userType is
     * "class" when type equals "2" and "group" otherwise. For example, a group with type "5"
     * yields userType "group". The argument must not be null.
     */
    public static PraiseInfo toRecord(GroupInfo info) {
        PraiseInfo record = new PraiseInfo();
        record.setUserId(info.getId());
        record.setName(info.getName());
        record.setType("cc");
        record.setUserType("2".equals(info.getType())
                ? "class" : "group");
        record.setGroupId(info.getGroupId());
        return record;
    }

    /**
     * Builds a group from the praise record, the reverse of toRecord: the id comes from userId,
     * and the type is "2" only for userType "class".
     */
    public static GroupInfo fromRecord(PraiseInfo record) {
        GroupInfo info = new GroupInfo();
        info.setId(record.getUserId());
        info.setName(record.getName());
        // A round trip through toRecord loses any type other than "2": type "5" becomes userType
        // "group" and comes back here as null.
        info.setType("class".equals(record.getUserType())
                ? "2" : null);
        info.setGroupId(record.getGroupId());
        return info;
    }

    /**
     * Returns a new list in every case, never null. When Utility.isNotEmpty reports the input as
     * empty, the list stays empty. Each element goes through toRecord, so a null element throws.
     */
    public static List<PraiseInfo> toRecords(List<GroupInfo> records) {
        List<PraiseInfo> result = new ArrayList<>();
        if (Utility.isNotEmpty(records)) {
            for (GroupInfo record : records) {
                PraiseInfo praiseInfo = toRecord(record);
                result.add(praiseInfo);
            }
        }
        return result;
    }

    public String toJson() {
        Gson gson = GsonUtil.getGson();
        return gson.toJson(this);
    }

    @Override
    public CharSequence getTitle(Object o) {
        return getName();
    }

    @Override
    public int getItemType(Object o) {
        return 0;
    }

    @Override
    public CharSequence getValue(Object o) {
        // Returns an empty string rather than null for every group.
        return "";
    }

    public void setAudit(AuditInfo audit) {
        this.audit = audit;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setIsAddressList(Integer isAddressList) {
        this.isAddressList = isAddressList;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setIsAudit(Integer isAudit) {
        this.isAudit = isAudit;
    }

    public void setIsChat(Integer isChat) {
        this.isChat = isChat;
    }

    public void setIsInvite(Integer isInvite) {
        this.isInvite = isInvite;
    }

    public void setCampusId(String campusId) {
        this.campusId = campusId;
    }

    public AuditInfo getAudit() {
        return audit;
    }

    public void setIsModifyNickname(Integer isModifyNickname) {
        this.isModifyNickname = isModifyNickname;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCampus() {
        return campus;
    }

    public void setIsNew(Integer isNew) {
        this.isNew = isNew;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Boxed count, null when unset, so unbox it only after a check.
     */
    public Integer getCount() {
        return count;
    }

    public void setIsReview(Integer isReview) {
        this.isReview = isReview;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setIsStudentNew(Integer isStudentNew) {
        this.isStudentNew = isStudentNew;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDescription() {
        return description;
    }

    public void setIsSubscribe(Integer isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getExtension() {
        return extension;
    }

    public void setIsTop(Integer isTop) {
        this.isTop = isTop;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGradeType() {
        return gradeType;
    }

    public void setIsWithdraw(Integer isWithdraw) {
        this.isWithdraw = isWithdraw;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public String getIdentify() {
        return identify;
    }

    public Integer getIsAddressList() {
        return isAddressList;
    }

    public Integer getIsAudit() {
        return isAudit;
    }

    public Integer getIsChat() {
        return isChat;
    }

    public Integer getIsElectiveClass() {
        return isElectiveClass;
    }

    public Integer getIsInvite() {
        return isInvite;
    }

    public Integer getIsModifyNickname() {
        return isModifyNickname;
    }

    public Integer getIsNew() {
        return isNew;
    }

    public Integer getIsOver() {
        return isOver;
    }

    public Integer getIsReview() {
        return isReview;
    }

    public Integer getIsStudentNew() {
        return isStudentNew;
    }

    public Integer getIsSubscribe() {
        return isSubscribe;
    }

    /**
     * Audit details nested in a group. isAudit here is a primitive int, so it reads 0 when the
     * source omits it, unlike the boxed isAudit flag on GroupInfo.
     */
    public static class AuditInfo {
        int isAudit;
        String describe;
        String auditName;
        String auditId;
        String auditTime;

        public String getAuditName() {
            return auditName;
        }

        public void setIsAudit(int isAudit) {
            this.isAudit = isAudit;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public String getDescribe() {
            return describe;
        }

        public int getIsAudit() {
            return isAudit;
        }
    }

    // Values the callers read and write by these names.
    private String alias;
    private String campusName;
    private String campusStatus;
    private String campusTerm;
    private String category;
    /**
     * Declared with PraxisGroupInfo elements and protected, so subclasses can reach it directly.
     * getChildren hands it out under whatever element type the caller asks for.
     */
    protected List<PraxisGroupInfo> children;
    private String cover;
    private String displayName;
    private String eduDate;
    private String eduYear;
    private Integer elective;
    private String ex;
    private String fromViewId;
    private String gradeName;
    private String groupFlag;
    private String groupStatus;
    private Integer isMN;
    private Integer isStuNew;
    private String managerName;
    private String memberStatus;
    private String mode;
    private String number;
    private String phaseId;
    private String relation;
    private String sn;
    private String status;
    private String subTitle;
    private String summary;
    private String viewId;

    public String getAlias() {
        return alias;
    }

    public String getCampusId() {
        return campusId;
    }

    public String getCampusName() {
        return campusName;
    }

    public String getCampusStatus() {
        return campusStatus;
    }

    public String getCampusTerm() {
        return campusTerm;
    }

    public String getCategory() {
        return category;
    }

    /**
     * The cast is unchecked. Asking for a T that the elements are not does not fail here; it fails
     * with ClassCastException when an element is read as T. Returns null when no children were
     * set.
     */
    @SuppressWarnings("unchecked")
    public <T extends GroupInfo> List<T> getChildren() {
        return (List<T>) children;
    }

    public String getCover() {
        return cover;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEduDate() {
        return eduDate;
    }

    public String getEduYear() {
        return eduYear;
    }

    public Integer getElective() {
        return elective;
    }

    public String getEx() {
        return ex;
    }

    public void setEx(String ex) {
        this.ex = ex;
    }

    public String getFromViewId() {
        return fromViewId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public void setGroupFlag(String groupFlag) {
        this.groupFlag = groupFlag;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupStatus() {
        return groupStatus;
    }

    /**
     * Alias of getType. Both read the same type field, so setGroupType and setType overwrite each
     * other.
     */
    public String getGroupType() {
        return type;
    }

    public void setGroupType(String groupType) {
        this.type = groupType;
    }

    public Integer getIsMN() {
        return isMN;
    }

    public Integer getIsStuNew() {
        return isStuNew;
    }

    public String getManagerName() {
        return managerName;
    }

    public String getMemberStatus() {
        return memberStatus;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public String getRelation() {
        return relation;
    }

    /**
     * rootId is also public, so it can change without going through this getter or any setter.
     */
    public Long getRootId() {
        return rootId;
    }

    public void setSchoolId(Long schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolNumber(String schoolNumber) {
        this.schoolNumber = schoolNumber;
    }

    public String getSn() {
        return sn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getViewId() {
        return viewId;
    }
}
