/*
 * Holds a user profile together with its relations, metadata entries and group, each as a nested
 * static type. Values go in mainly through setters; only a few fields have getters, and password
 * is a public field. List and group setters store the reference they are given, so the caller and
 * this object share one instance.
 */
package cn.soldalix.groups.region.model;

import java.util.ArrayList;

public class UserInfo2 {
    private String id ;
    private String realName;
    private String birthDay;
    /**
     * Boxed Integer, so getSex may return null; unboxing that into an int throws
     * NullPointerException.
     */
    private Integer sex;
    private String mobile;
    private String avatar;
    private String groupId;
    private String name;

    /**
     * Both id and userId are Strings here, unlike HealthRecord's Long userId.
     */
    private String userId ;

    private String extension;
    private Integer isStay;
    /**
     * age has a getter but no setter, so it can only be filled from outside by field access such
     * as reflection-based JSON parsing.
     */
    private Integer age;
    private String idcard;
    private String userType;
    private ArrayList<UserRelation> userRelations;
    private ArrayList<MetaData2> metaDatas;
    private String remark;
    private GroupInfo2 group;
    private String job;
    /**
     * password is the only public field of the outer class and is read or written without any
     * accessor.
     */
    public String password;
    private String identity;
    private String groupNumber;
    private String relationId;
    private String extraOne;
    private String extraTwo;

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public Integer getAge() {
        return age;
    }

    public void setGroup(GroupInfo2 group) {
        this.group = group;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list are visible
     * through this object.
     */
    public void setMetaDatas(ArrayList<MetaData2> metaDatas) {
        this.metaDatas = metaDatas;
    }

    public String getBirthDay() {
        return birthDay;
    }


    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    /**
     * Same shared-reference rule as setMetaDatas; getUserRelations returns that same list, and the
     * result is null if nothing was set.
     */
    public void setUserRelations(ArrayList<UserRelation> userRelations) {
        this.userRelations = userRelations;
    }

    public String getMobile() {
        return mobile;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Integer getSex() {
        return sex;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public ArrayList<UserRelation> getUserRelations() {
        return userRelations;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserType() {
        return userType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * Describes one related person, such as a child, with its own id, name, sex, birthday, status
     * and student number. userId is public and also has a setter.
     */
    public static class UserRelation{
        private String id;
        private String name;
        private Integer sex;
        private String birthDay;
        private String status;
        public String userId;
        private String studentNumber;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setStudentNumber(String studentNumber) {
            this.studentNumber = studentNumber;
        }


        public void setSex(Integer sex) {
            this.sex = sex;
        }

        public void setBirthDay(String birthDay) {
            this.birthDay = birthDay;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Stores one keyed metadata entry for a user or group number. key and value are separate
     * Strings, and getKey is the only getter.
     */
    public static class MetaData2{
        private String metaType;
        private String status;
        private String id;
        private String extension;
        private String obj;
        private String key;
        private String userId;
        private String groupNumber;
        private String value;

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public void setValue(String value) {
            this.value = value;
        }


        public String getKey() {
            return key;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setMetaType(String metaType) {
            this.metaType = metaType;
        }

        public void setObj(String obj) {
            this.obj = obj;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Describes the group a user belongs to. It has setters only, so its values are read elsewhere
     * by field access.
     */
    public static class GroupInfo2{
        private String groupId;
        /**
         * schoolId is a Long while groupId and campusId are Strings, so the ids of one group use
         * different types.
         */
        private Long schoolId;
        private String name;
        private String logo;
        private String type;
        private String campusId;
        private String schoolType;
        private String year;
        private String orgType;

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setCampusId(String campusId) {
            this.campusId = campusId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOrgType(String orgType) {
            this.orgType = orgType;
        }

        public void setSchoolType(String schoolType) {
            this.schoolType = schoolType;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * year is kept as text, like the year extra that ApplyJoinClass puts into its intent.
         */
        public void setYear(String year) {
            this.year = year;
        }
    }
}
