/*
 * Lists per-user summary rows carrying name, season, avatar, group and count.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class SummaryListResp extends BaseResp {
    private List<SummaryUser> datas;
    public List<SummaryUser> getDatas() {
        return datas;
    }

    /**
     * Non-static inner row; groupId and isSummarized are stored without getters, and count is a
     * nullable Integer.
     */
    public class SummaryUser {
        private String userName;
        private String season;
        private Long userId;
        private String avatar;
        private String groupId;
        private Integer count;
        private Boolean isSummarized;

        public String getAvatar() {
            return avatar;
        }

        public Integer getCount() {
            return count;
        }

        public String getSeason() {
            return season;
        }

        public Long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }
    }
}
