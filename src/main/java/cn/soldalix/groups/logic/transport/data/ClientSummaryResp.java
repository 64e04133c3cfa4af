/*
 * Carries a summary reply in two shapes: a flat list of SummaryItem, and a list of sections that
 * each wrap their own list of the same items. Every field is read through a getter only and is
 * null until filled.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ClientSummaryResp extends BaseResp {

    private List<SummarySection> appSummarys;
    private List<SummaryItem> summarys;

    public List<SummarySection> getAppSummarys() {
        return appSummarys;
    }

    public List<SummaryItem> getSummarys() {
        return summarys;
    }

    /**
     * A non-static inner class, so creating one with new needs an enclosing ClientSummaryResp;
     * SummaryItem is static and can be built alone.
     */
    public class SummarySection {
        private List<SummaryItem> datas;

        public List<SummaryItem> getDatas() {
            return datas;
        }
    }

    public static class SummaryItem {
        private Long msgId;
        private String type;
        private String latestAppName;
        private Integer count;
        private String name;

        public Integer getCount() {
            return count;
        }

        public String getLatestAppName() {
            return latestAppName;
        }

        public Long getMsgId() {
            return msgId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

}
