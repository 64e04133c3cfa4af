/*
 * Builds a request holding a content string and a list of user relation records. Each
 * UserRelationInfo describes one user: personal details, a group by id or object, nested relations
 * and a user type. It exposes only setters, so callers fill it field by field.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.region.model.UserInfo2.UserRelation;

import java.util.ArrayList;
import java.util.List;

public class UserRelationRequest {

    private String content;
    public void setContent(String content) {
        this.content = content;
    }

    public static class UserRelationInfo {
        private String birthDay;
        private String groupId;
        /**
         * Takes an ArrayList of relations, matching the type setUserRelations accepts.
         */
        private ArrayList<UserRelation> userRelations;
        /**
         * sex and age are boxed, so unset values stay null instead of 0.
         */
        private Integer sex;
        private Integer age;
        private String name;
        private String mobile;
        private String userType;
        /**
         * remark and extension have no setters here, so they stay null on objects built through
         * these setters.
         */
        private String remark;
        private GroupInfo group;
        private Long userId;
        private String extension;

        public void setGroup(GroupInfo group) {
            this.group = group;
        }

        public void setAge(Integer age) {
            this.age = age;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setBirthDay(String birthDay) {
            this.birthDay = birthDay;
        }

        public void setUserRelations(ArrayList<UserRelation> userRelations) {
            this.userRelations = userRelations;
        }

        public void setSex(Integer sex) {
            this.sex = sex;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }
    }

    /**
     * The list passed to setRelations is stored as given.
     */
    private List<UserRelationInfo> relations;

    public void setRelations(List<UserRelationInfo> relations) {
        this.relations = relations;
    }
}
