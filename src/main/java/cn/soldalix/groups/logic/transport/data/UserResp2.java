package cn.soldalix.groups.logic.transport.data;

public class UserResp2 {
    public UserResp2.UserArchiveData data;

    public static class UserArchiveData {
        public String path;
        public String userName;
    }
}
