package cn.soldalix.groups.logic.transport.data;

public class AppealRequest {
    public Long attendanceId;
    public AppealRequest.AttendanceStatusData data;
    public Long id;
    public String remarks;
    public String result;
    public String status;

    public static class AttendanceStatusData {
        public boolean staffAppeal;
    }
}
