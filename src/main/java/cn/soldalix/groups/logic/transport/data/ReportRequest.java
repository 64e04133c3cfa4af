/*
 * Report query parameters, namely type, report type, time type, date range and template ID, held
 * as public fields.
 */
package cn.soldalix.groups.logic.transport.data;

public class ReportRequest extends BaseResp {
    public String type;

    public String startDate;

    public String endDate;

    public String reportType;

    public String timeType;

    public String templetId;
}
