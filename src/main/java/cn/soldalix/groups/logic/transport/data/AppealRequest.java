package cn.soldalix.groups.logic.transport.data;

public class AppealRequest {
    public static class AttendanceStatusData {
    }
}
