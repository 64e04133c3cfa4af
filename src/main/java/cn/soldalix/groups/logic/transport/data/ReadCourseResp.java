package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class ReadCourseResp extends BaseResp {
    private List<CourseItem2> courseList;
    private List<CourseItem2> courses;
    private List<ReadCourseItem> datas;
    private List<ReadCourseResp.GradeItem> gradeItems;
    private List<CourseItem> items;
    private PushContent pushContent;
    private CourseSubmitBody submitBody;
    private String title;
    private String value;

    public List<CourseItem2> getCourseList() {
        return courseList;
    }

    public List<CourseItem2> getCourses() {
        return courses;
    }

    public List<ReadCourseItem> getDatas() {
        return datas;
    }

    public List<ReadCourseResp.GradeItem> getGradeItems() {
        return gradeItems;
    }

    public List<CourseItem> getItems() {
        return items;
    }

    public PushContent getPushContent() {
        return pushContent;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setSubmitBody(CourseSubmitBody submitBody) {
        this.submitBody = submitBody;
    }

    public static class CourseItem implements Serializable {
        private Long id;
        private String name;
        private Integer state;
        private String type;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Integer getState() {
            return state;
        }

        public String getType() {
            return type;
        }

        public void setState(Integer state) {
            this.state = state;
        }

    }

    public static class CourseItem2 implements Serializable {
        private String cover;
        private Long id;
        private String manager;
        private String name;
        private String title;
        private String total;

        public String getCover() {
            return cover;
        }

        public Long getId() {
            return id;
        }

        public String getManager() {
            return manager;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getTotal() {
            return total;
        }

    }

    public static class CourseSubmitBody implements Serializable {
        private Long categoryId;
        private Long courseId;
        private String courseIds;
        private String groupNumber;
        private String status;

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setCourseId(Long courseId) {
            this.courseId = courseId;
        }

        public void setCourseIds(String courseIds) {
            this.courseIds = courseIds;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

    public static class GradeItem implements Serializable {
        private Integer checkState;
        private String id;
        private String name;

        public Integer getCheckState() {
            return checkState;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setCheckState(Integer checkState) {
            this.checkState = checkState;
        }

    }

    public static class ReadCourseItem implements Serializable {
        private Long id;
        private String name;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }
}
