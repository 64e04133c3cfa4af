package cn.soldalix.groups.logic.transport.data;

public class UserPayload {
    public static class UserAccount {
    }
}
