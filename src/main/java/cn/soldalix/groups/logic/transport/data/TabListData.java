/*
 * Tab list response whose tabs each hold templets carrying string fields, a selection flag and
 * TabParams.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TabListData extends BaseResp {
    public List<TabItem> tabs;

    public static class TabItem {
        public List<TempletInfo> templets;

        public static class TempletInfo {
            public String createTime;
            public String groupId;
            public String groupRange;
            public String id;
            public String isPlatform;
            public String modifyTime;
            public String status;
            public String appType;
            public String clientRange;
            /**
             * Primitive boolean, so it defaults to false when absent, unlike ReportQuery.isSelect,
             * which can be null.
             */
            public boolean isSelect;
            public String name;
            public String reportType;
            public String templetType;
            public String isOpen;
            public String isDefault;
            /**
             * Same type as ReportQuery.params, so the value can be handed across.
             */
            public ReportResp.TabItem.TabParams params;
        }
    }
}
