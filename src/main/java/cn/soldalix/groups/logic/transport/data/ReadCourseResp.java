package cn.soldalix.groups.logic.transport.data;

public class ReadCourseResp extends BaseResp {
    public static class CourseItem {
    }
    public static class CourseItem2 {
    }
    public static class CourseSubmitBody {
    }
    public static class GradeItem {
    }
    public static class ReadCourseItem {
    }
}
