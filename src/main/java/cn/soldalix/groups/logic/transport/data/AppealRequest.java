package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class AppealRequest implements Serializable {
    public Long attendanceId;
    public AppealRequest.AttendanceStatusData data;
    public String id;
    public String remarks;
    public String result;
    public String status;

    public static class AttendanceStatusData implements Serializable {
        public boolean staffAppeal;
    }
}
