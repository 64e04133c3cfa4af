/*
 * Query holder with report identifiers, a selection flag, a position and TabParams reached through
 * getParams and setParams.
 */
package cn.soldalix.groups.logic.transport.data;

public class ReportQuery {
    public String reportType;
    public String queryType;
    public String extension;
    public String data;
    /**
     * Boxed Boolean. A setter exists, but the field is also public, so both routes write it.
     */
    public Boolean isSelect;
    public Integer postion;
    /**
     * Private, unlike the other fields, so it can only be reached through getParams and setParams.
     */
    private ReportResp.TabItem.TabParams params;

    public ReportResp.TabItem.TabParams getParams() {
        return params;
    }

    public void setParams(ReportResp.TabItem.TabParams params) {
        this.params = params;
    }

    public void setIsSelect(Boolean isSelect) {
        this.isSelect = isSelect;
    }

    public void setData(String data) {
        this.data = data;
    }
}
