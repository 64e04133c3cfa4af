package cn.soldalix.groups.logic.transport.data;

public class AuditPayload {
    public static class AuditInfo {
    }
}
