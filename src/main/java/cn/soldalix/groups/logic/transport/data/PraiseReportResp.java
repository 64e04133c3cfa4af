/*
 * Wraps one praise report: a date range, user, school, group and template, with ispraise as a
 * nullable Integer flag.
 */
package cn.soldalix.groups.logic.transport.data;

public class PraiseReportResp extends BaseResp {

    public PraiseReport reportPraise;

    public static class PraiseReport {
        public String startDate;
        public String endDate;
        public Long userId;
        public Integer ispraise;
        public String templetId;
        public String groupId;
        public Long schoolId;
    }
}
