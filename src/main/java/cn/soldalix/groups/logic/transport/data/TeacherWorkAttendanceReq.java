/*
 * Attendance punch request carrying group, user, method, address and coordinates as public fields.
 * It wraps a student check whose datas list holds untyped objects, and the coordinates are
 * strings.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TeacherWorkAttendanceReq extends BaseResp {

    public String groupId;

    public WorkAttendanceCheck workAttendanceCheck;

    public Long userId;

    public String name;

    public String method;

    public String punchAddress;

    public String childMethod;

    public String latitude;

    public String longitude;

    public static class WorkAttendanceCheck {

        public StudentCheck studentCheck;

    }

    public static class StudentCheck {
        public String attendanceType;
        public String periodType;

        public List<Object> datas;
    }
}
