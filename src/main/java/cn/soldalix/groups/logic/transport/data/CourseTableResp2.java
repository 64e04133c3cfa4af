/*
 * Response shape for a course table: a CourseTableContent with a table name, column titles and
 * untyped rows, plus a ts value, alongside two item types. Neither the table nor ts has a getter
 * here. CourseItem exposes only color, type and course, so its remaining fields are only stored.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CourseTableResp2 extends BaseResp {

    private CourseTableContent courseTable;
    private Long ts;

    /**
     * Fields are package-private and also have getters and setters, unlike CourseItem, so code in
     * this package can reach them directly too.
     */
    public static class UserGroupKey {
        String userId;
        String groupNumber;
        String type;

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    public static class CourseItem {
        private Long userId;
        private String type;
        private Long courseId;
        private String course;
        private String courseName;
        private String teacherAvatar;
        private String teacherName;
        private String teacherNames;
        private String color;
        private String start;
        private String end;
        private String week;
        private String courseOrder;
        private String groupId;
        private boolean isCurCourseFlag;
        private String status;

        public String getColor() {
            return color;
        }

        public String getType() {
            return type;
        }

        public String getCourse() {
            return course;
        }
    }

    public static class CourseTableContent {
        private String tableName;
        private List<String> tableTitle;
        /**
         * rows is List<Object>, so the concrete type of each element depends on how it was
         * deserialized, and callers must cast.
         */
        private List<Object> rows;

    }
}
