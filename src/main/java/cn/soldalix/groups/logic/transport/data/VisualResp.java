package cn.soldalix.groups.logic.transport.data;

public class VisualResp extends BaseResp {
    public static class Visualize {
    }
}
