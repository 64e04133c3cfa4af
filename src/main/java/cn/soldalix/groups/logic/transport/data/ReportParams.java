package cn.soldalix.groups.logic.transport.data;

public class ReportParams {
    public String level;
    public String queryType;
    public String type;
    private String url;

    public String getUrl() {
        return url;
    }

}
