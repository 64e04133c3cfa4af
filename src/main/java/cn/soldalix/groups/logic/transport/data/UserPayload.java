package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class UserPayload implements Serializable {
    public static class UserAccount implements Serializable {
    }
}
