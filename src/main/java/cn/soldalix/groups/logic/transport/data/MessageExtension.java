package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class MessageExtension {
    private CategoryResp.Category category;
    private String readUrl;
    public Signature signature;

    public CategoryResp.Category getCategory() {
        return category;
    }

    public String getReadUrl() {
        return readUrl;
    }

    public static class Signature implements Serializable {
        public String groupId;
        public String groupName;
        public String groupType;
        public Long id;
        public Long parentId;
    }
}
