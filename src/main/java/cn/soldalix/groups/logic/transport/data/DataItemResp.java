package cn.soldalix.groups.logic.transport.data;

public class DataItemResp extends BaseResp {
    public static class DataItem {
        private String extension;
        private String modifyTime;
        private String name;
        public String type;
        private String value;

        public String getExtension() {
            return extension;
        }

        public String getModifyTime() {
            return modifyTime;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

    }
}
