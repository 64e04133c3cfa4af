/*
 * Course details returned after binding a course: name, intro and logo are readable by getter,
 * while count has no accessor.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 绑定课程成功后 返回参数实体类
 *  计划任务 接口
 */
public class CourseResp extends BaseResp {
    private Integer count;
    private String courseIntro;
    private String courseName;
    private String logo;

    public String getCourseIntro() {
        return courseIntro;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getLogo() {
        return logo;
    }
}
