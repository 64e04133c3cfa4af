package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VCardResp extends BaseResp {
    private List<VCardResp.VCardEntry> cards;

    public List<VCardResp.VCardEntry> getCards() {
        return cards;
    }

    public static class VCardEntry implements Serializable {
        private String groupId;
        private String name;
        private String parentId;
        private String type;

        public String getGroupId() {
            return groupId;
        }

        public String getName() {
            return name;
        }

        public String getParentId() {
            return parentId;
        }

        public String getType() {
            return type;
        }

    }
}
