/*
 * Punch-card upload from a terminal: a terminal id and type plus a list of punch entries, each
 * with its user, punch type, school, date and time as strings.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class WorkAttendanceReq extends BaseResp{

    public String terminalId;

    public String terminalType;

    public List<PunchCardItem> cards;

    public static class PunchCardItem {

        public String userId;

        public String punchType;

        public String schoolId;

        public String date;

        public String time;

    }
}
