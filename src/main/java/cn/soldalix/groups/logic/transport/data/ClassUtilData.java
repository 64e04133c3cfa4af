package cn.soldalix.groups.logic.transport.data;

public class ClassUtilData {
    public static class TcpData {
    }
    public static class TcpResponse {
    }
}
