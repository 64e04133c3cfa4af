package cn.soldalix.groups.logic.transport.data;

public class VScreenCategorySetsResp extends BaseResp {
    public static class DefaultPeriod {
    }
    public static class SchoolScreenApp {
        public static class TimeSet {
        }
    }
    public static class SchoolTemplet {
    }
    public static class VscreenSets {
    }
}
