package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class AuditPayload implements Serializable {
    public static class AuditInfo implements Serializable {
    }
}
