package cn.soldalix.groups.logic.transport.data;

public class UserResp2 {
    public static class UserArchiveData {
    }
}
