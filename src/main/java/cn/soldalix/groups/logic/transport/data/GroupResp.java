/*
 * Models one group-query response. Gson fills whichever fields the JSON carries, public or
 * private, and leaves the rest null, so a caller reads only the getters or public fields that
 * match the request it made. fromJson turns text into an object and toJson turns it back, both
 * through the shared Gson from GsonUtil. campuses and grades hold nested GroupResp objects, so
 * several levels of groups parse with this one shape. PesSchool is the nested type with its own
 * logic: it can be copied through an Android Parcel and exposes its name as a KeyValueItem key.
 */
package cn.soldalix.groups.logic.transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import cn.soldalix.groups.ui.base.KeyValueItem;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

public class GroupResp extends BaseResp {

    /**
     * Log tag passed to FileLogger; being static, Gson neither reads nor writes it.
     */
    private static final String TAG = "GroupResp";
    private Long ts;
    private GroupInfo group;
    private List<GroupInfo> groups;
    /**
     * Public like several fields below, so callers read them directly without getters. Each entry
     * is itself a GroupResp, so one campus or grade entry can carry its own classes, places and
     * nested lists.
     */
    public List<GroupResp> campuses;
    public List<GroupResp> grades;
    public List<GroupInfo> classes;
    public List<GroupInfo> places;
    private List<GroupRelationInfo> relations;
    private List<GroupAppRelationInfo> appRelations;
    private List<MetaData> metaDatas;
    private List<AppInfo> apps;
    private List<AppInfo> appManagers;
    private Integer updateFlag;
    private GroupRelationInfo relation;
    private SchoolInfo school;
    private List<GroupInfo> schoolGroups;
    private String extension;
    private Integer isAdmin;
    private List<GroupRelationInfo> userInfos;
    private List<GroupRelationInfo> groupUsers;
    private List<GroupRelationInfo> childs;
    private Integer graduatedCount;
    private Integer unCertifiedCount;
    private CourseSubscribeResp.CourseInfo course;
    private String appUrl;
    private Integer hasNextPage;
    private Integer currentPage;
    private List<GroupInfo> treeGroups;
    public List<GroupInfo> data;
    public List<PesSchool> schools;
    public List<GroupRelationInfo> depotManages;
    /**
     * Boxed, so it is null when the JSON omits it, which callers must tell apart from false.
     */
    public Boolean hasAuth;
    private List<GroupInfo> datas;
    public List<GroupRelationInfo> persons;
    public GroupRelationInfo person;
    public String name;

    /**
     * Returns null instead of throwing when Gson rejects the text, after logging the exception
     * under TAG, so every caller must null-check the result. Gson also returns null for a null
     * json.
     */
    public static GroupResp fromJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, GroupResp.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable(TAG, "fromJson error", e);
        }
        return null;
    }

    /**
     * School entry from the schools list. Gson fills it from JSON through its public fields, and
     * Android can copy it across a Parcel with the constructor and writeToParcel below.
     */
    public static class PesSchool extends KeyValueItem implements Parcelable {
        public  Long id;
        public String name;
        public String groupId;
        public String type;
        public String schoolType;
        public Long areaId;
        public String areaName;
        public String cityName;
        public String fullName;
        public String openType;
        public Integer currentPage;
        public Integer hasNextPage;

        /**
         * 0 declares that the flattened form holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. A Parcel has no field
         * names, so adding, removing or reordering a field in one method without the other shifts
         * every later read. Boxed values go through readValue, which restores a null that
         * writeValue recorded.
         */
        protected PesSchool(Parcel in) {
            id = (Long) in.readValue(Long.class.getClassLoader());
            name = in.readString();
            groupId = in.readString();
            type = in.readString();
            schoolType = in.readString();
            areaId = (Long) in.readValue(Long.class.getClassLoader());
            currentPage = (Integer) in.readValue(Integer.class.getClassLoader());
            hasNextPage = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        public Long getId() {
            return id;
        }

        /**
         * writeValue is used for the Long and Integer fields because it writes a type tag and
         * accepts null, where writeLong or writeInt would need an unboxed value and would fail on
         * null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(id);
            dest.writeString(name);
            dest.writeString(groupId);
            dest.writeString(type);
            dest.writeString(schoolType);
            dest.writeValue(areaId);
            dest.writeValue(currentPage);
            dest.writeValue(hasNextPage);
        }

        /**
         * Android calls createFromParcel to rebuild one PesSchool and newArray to size the array
         * when a list or array of them is unparceled.
         */
        public static final Parcelable.Creator<PesSchool> CREATOR = new Parcelable.Creator<PesSchool>() {
            @Override
            public PesSchool createFromParcel(Parcel in) {
                return new PesSchool(in);
            }

            @Override
            public PesSchool[] newArray(int size) {
                return new PesSchool[size];
            }
        };

        /**
         * Key exposed to KeyValueItem users, derived from name through StringUtils.normalize; a
         * null name is passed straight to that call.
         */
        @Override
        public String getKey() {
            return StringUtils.normalize(name);
        }

        /**
         * No value is paired with the key, so callers always get null here.
         */
        @Override
        public String getValue() {
            return null;
        }

        public String getAreaName() {
            return areaName;
        }
    }

    public List<AppInfo> getAppManagers() {
        return appManagers;
    }

    public void setGroup(GroupInfo group) {
        this.group = group;
    }

    public void setRelation(GroupRelationInfo relation) {
        this.relation = relation;
    }

    public void setSchool(SchoolInfo school) {
        this.school = school;
    }

    public void setAppRelations(List<GroupAppRelationInfo> appRelations) {
        this.appRelations = appRelations;
    }

    public List<GroupAppRelationInfo> getAppRelations() {
        return appRelations;
    }

    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setMetaDatas(List<MetaData> metaDatas) {
        this.metaDatas = metaDatas;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    public void setRelations(List<GroupRelationInfo> relations) {
        this.relations = relations;
    }

    public List<GroupRelationInfo> getChilds() {
        return childs;
    }

    public List<GroupInfo> getClasses() {return classes;}

    public Integer getCurrentPage() {
        return currentPage;
    }

    public List<GroupInfo> getDatas() {
        return datas;
    }

    public String getExtension() {
        return extension;
    }

    public Integer getGraduatedCount() {
        return graduatedCount;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public List<GroupRelationInfo> getGroupUsers() {
        return groupUsers;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }

    public Integer getUpdateFlag() {
        return updateFlag;
    }

    public List<MetaData> getMetaDatas() {
        return metaDatas;
    }

    public GroupRelationInfo getRelation() {
        return relation;
    }

    public List<GroupRelationInfo> getRelations() {
        return relations;
    }

    public SchoolInfo getSchool() {
        return school;
    }

    public List<GroupInfo> getSchoolGroups() {
        return schoolGroups;
    }

    /**
     * Lists a subset of the fields for logging. school, appUrl, treeGroups, schools, data, datas
     * and the cursor fields are among those left out, so a field missing from this output may
     * still be set.
     */
    @Override
    public String toString() {
        return "GroupResp{" +
                "ts=" + ts +
                ", group=" + group +
                ", groups=" + groups +
                ", campuses=" + campuses +
                ", grades=" + grades +
                ", classes=" + classes +
                ", places=" + places +
                ", relations=" + relations +
                ", appRelations=" + appRelations +
                ", metaDatas=" + metaDatas +
                ", apps=" + apps +
                ", appManagers=" + appManagers +
                ", updateFlag=" + updateFlag +
                ", relation=" + relation +
                ", schoolGroups=" + schoolGroups +
                ", extension='" + extension + '\'' +
                ", isAdmin=" + isAdmin +
                ", userInfos=" + userInfos +
                ", groupUsers=" + groupUsers +
                ", name='" + name + '\'' +
                ", childs=" + childs +
                ", graduatedCount=" + graduatedCount +
                ", unCertifiedCount=" + unCertifiedCount +
                ", course=" + course +
                ", hasNextPage=" + hasNextPage +
                ", currentPage=" + currentPage +
                ", hasAuth=" + hasAuth +
                '}';
    }

    public List<GroupInfo> getTreeGroups() {
        return treeGroups;
    }

    public Long getTs() {
        return ts;
    }

    public Integer getUnCertifiedCount() {
        return unCertifiedCount;
    }

    /**
     * Serializes every non-static field, including those inherited from BaseResp, with the same
     * Gson that fromJson uses.
     */
    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    // Values the callers read and write by these names.
    private List<GroupInfo> chatGroups;
    private List<GroupInfo> departments;
    private String forceClear;
    /**
     * Held as raw text, not parsed into objects; callers that need its contents must parse it
     * themselves.
     */
    private String list;
    /**
     * Boxed like the other paging fields, so null means the JSON carried no value rather than 0.
     */
    private Integer nextCursor;
    private Integer nextPage;
    private List<GroupInfo> phaseGroups;
    private List<GroupInfo> schoolResources;

    public List<GroupInfo> getChatGroups() {
        return chatGroups;
    }

    public List<GroupInfo> getDepartments() {
        return departments;
    }

    public String getForceClear() {
        return forceClear;
    }

    public Integer getIsAdmin() {
        return isAdmin;
    }

    /**
     * Declared next to its getter rather than with the fields above; Gson matches it by field name
     * wherever it sits in the class.
     */
    private GroupRelationInfo admin;

    public GroupRelationInfo getAdmin() {
        return admin;
    }

    public String getList() {
        return list;
    }

    public Integer getNextCursor() {
        return nextCursor;
    }

    public Integer getNextPage() {
        return nextPage;
    }

    public List<GroupInfo> getPhaseGroups() {
        return phaseGroups;
    }

    public List<GroupInfo> getSchoolResources() {
        return schoolResources;
    }
}
