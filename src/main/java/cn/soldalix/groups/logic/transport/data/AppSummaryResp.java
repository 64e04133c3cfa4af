/*
 * Response body carrying a list of summary cards. Each card has identity, display colour, type,
 * category and group fields, plus a total and its own list of title and value rows. All fields are
 * public with no accessors, so callers read and fill them directly.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class AppSummaryResp extends BaseResp {
    public List<AppSummary> appSummarys;

    public static class AppSummary {
        public Long id;

        public String name;

        public String backGroundColor;

        public String type;

        public String appCategory;

        public String groupId;

        public List<AppSummaryItem> summarys;

        public Integer total;

        public static class AppSummaryItem {
            public String title;    // 标题

            public String value;    // 内容
        }


    }
}
