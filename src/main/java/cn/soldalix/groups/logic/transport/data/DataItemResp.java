package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class DataItemResp extends BaseResp {
    public static class DataItem implements Serializable {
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
