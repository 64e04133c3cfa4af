package cn.soldalix.groups.logic.transport.data;

public class AuditResp extends BaseResp {
    public static class ExtraDetail {
    }
}
