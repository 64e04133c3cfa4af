package cn.soldalix.groups.logic.transport.data;

public class CheckVersionUpdateResp extends BaseResp {
    public static class VersionInfo {
    }
}
