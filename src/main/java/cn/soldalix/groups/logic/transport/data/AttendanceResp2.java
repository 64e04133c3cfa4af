/*
 * Attendance response for a group and date; AttendanceContent holds the per-category counts as
 * primitive ints, so a missing count reads as 0.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 *  考勤信息返回参数实体类<br>
 */
@SuppressWarnings({"ALL"})
public class AttendanceResp2 extends BaseResp {
    public AttendanceContent contentData;
    public String date;
    public String groupId;
    public String title;
    public String sdate;

    public static class AttendanceContent {
        public int casualLeave;
        public int sickLeave;
        public int absence;
        public int unknown;
        public int attendance;

    }
}
