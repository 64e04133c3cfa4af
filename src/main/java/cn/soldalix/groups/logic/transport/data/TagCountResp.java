package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class TagCountResp extends BaseResp {
    private Integer count;

    public Integer getCount() {
        return count;
    }

    public static class TagCountReq implements Serializable {
        private String tags;
        private String userId;

        public void setTags(String tags) {
            this.tags = tags;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }
}
