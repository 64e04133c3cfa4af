package cn.soldalix.groups.logic.transport.data;

public class TagCountResp extends BaseResp {
    private int count;

    public int getCount() {
        return count;
    }

    public static class TagCountReq {
    }
}
