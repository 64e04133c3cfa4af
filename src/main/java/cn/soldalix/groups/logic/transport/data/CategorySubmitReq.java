/*
 * Models a request carrying user records, either one record set whole or several appended one by
 * one. Each CategoryItemReq mixes public fields for measures and device state with private fields
 * reached through setters and a partial set of getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * Request holding either one user or a list of users. user is set whole; users starts null and
 * grows one entry per addItem call.
 */
public class CategorySubmitReq {
    private CategoryItemReq user;
    private List<CategoryItemReq> users;

    public void setUser(CategoryItemReq user) {
        this.user = user;
    }

    /**
     * Creates the list on the first call only, so users stays null until an item arrives. Later
     * calls append in call order; duplicates and null items are added as given.
     */
    public void addItem(CategoryItemReq item) {
        if (users == null) {
            users = new java.util.ArrayList<CategoryItemReq>();
        }
        users.add(item);
    }

    /**
     * One user's record. Most private fields have only a setter or only a getter, so a value
     * written here often cannot be read back through this class.
     */
    public static class CategoryItemReq {

        /**
         * Boxed types are used throughout, so any field left unset is null rather than zero or
         * false.
         */
        public Integer height;
        public Integer weight;
        public Boolean declareStatus;
        public Boolean micStatus;
        public String clientId;
        private Integer isStay;
        private Long id;
        private String userJson;
        private String password;
        private String idcard;
        private Integer shoeSize;
        private String status;
        private String sex;
        private String avatar;
        private String birthDay;
        private String mobile;
        private String validateCode;
        private String name;
        private String national;
        private String studentCode;
        /**
         * Nested state object, replaced whole through setUserState; it has no getter.
         */
        private UserState userState;



        public String getBirthDay() {
            return birthDay;
        }

        public void setUserState(UserState userState) {
            this.userState = userState;
        }

        public void setIsStay(Integer isStay) {
            this.isStay = isStay;
        }

        /**
         * Kept apart from id: setUserId writes userId and setId writes id, and only id has a
         * getter.
         */
        private Long userId;

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public Long getId() {
            return id;
        }

        public void setBirthDay(String birthDay) {
            this.birthDay = birthDay;
        }

        public String getIdcard() {
            return idcard;
        }

        public void setIdcard(String idcard) {
            this.idcard = idcard;
        }

        public Integer getIsStay() {
            return isStay;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNational() {
            return national;
        }

        public void setNational(String national) {
            this.national = national;
        }

        public String getSex() {
            return sex;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getStudentCode() {
            return studentCode;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getUserJson() {
            return userJson;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStudentCode(String studentCode) {
            this.studentCode = studentCode;
        }

        public void setUserJson(String userJson) {
            this.userJson = userJson;
        }

        public void setValidateCode(String validateCode) {
            this.validateCode = validateCode;
        }

        /**
         * Of type, registration, archive and value, only registration and archive can be read, and
         * only type and value can be set. Registration and archive have no setter in this class.
         */
        private String type;

        public void setType(String type) {
            this.type = type;
        }

        private String registration;
        private String archive;
        private String value;

        public String getRegistration() {
            return registration;
        }

        public String getArchive() {
            return archive;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
}
