/*
 * Models a course reply: lists of outline and course entries, flags for whether the user is a
 * teacher and whether a record exists, and a user selection record. CourseItem converts itself to
 * and from JSON with GsonUtil's Gson and returns null on failure. CourseUserInfo has only setters,
 * so code fills it and attaches it through setCourseUser.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class CourseResp2 extends BaseResp {
    /**
     * Records one user's chosen version, subject, grade, course and outline ids; nothing here
     * reads the values back.
     */
    public static class CourseUserInfo {
        private Long userId;
        private Long versionId;
        private Long subjectId;
        private Long gradeId;
        private Long courseId;
        private Long outlineId;

        public void setCourseId(Long courseId) {
            this.courseId = courseId;
        }

        public void setGradeId(Long gradeId) {
            this.gradeId = gradeId;
        }

        public void setOutlineId(Long outlineId) {
            this.outlineId = outlineId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }
    }

    /**
     * The count is a boxed Integer, so getCount may return null when the reply leaves it out;
     * callers that unbox it must check first.
     */
    public static class CourseItem {
        private Long id;
        private String name;
        private String type;
        private Long subjectId;
        private Long gradeId;
        private Long userId;
        private String userName;
        private String userType;
        private String logo;
        private Integer count;
        private String orgId;

        /**
         * Bad JSON is printed and mapped to null, never thrown.
         */
        public static CourseItem parseJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, CourseItem.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public Integer getCount() {
            return count;
        }

        public Long getId() {
            return id;
        }

        public String getLogo() {
            return logo;
        }

        public String getOrgId() {
            return orgId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private List<CourseItem> outlines;
    private List<CourseItem> courses;
    private CourseUserInfo courseUser;
    /**
     * Both flags are boxed Integers read straight from the reply, so absent keys leave them null,
     * not 0.
     */
    private Integer isTeacher;
    private Integer isExists;

    public List<CourseItem> getCourses() {
        return courses;
    }

    public void setCourseUser(CourseUserInfo courseUser) {
        this.courseUser = courseUser;
    }

    public Integer getIsExists() {
        return isExists;
    }

    public Integer getIsTeacher() {
        return isTeacher;
    }

    public List<CourseItem> getOutlines() {
        return outlines;
    }
}
