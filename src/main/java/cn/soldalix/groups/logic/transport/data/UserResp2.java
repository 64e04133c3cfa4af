package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class UserResp2 implements Serializable {
    public UserResp2.UserArchiveData data;

    public static class UserArchiveData implements Serializable {
        public String path;
        public String userName;
    }
}
