package cn.soldalix.groups.logic.transport.data;

public class CrmClientInfoResp extends BaseResp {
    public static class ClientInfo {
    }
}
