package cn.soldalix.groups.logic.transport.data;

public class CourseTablePeriodResp extends BaseResp {
    public static class Data {
    }
}
