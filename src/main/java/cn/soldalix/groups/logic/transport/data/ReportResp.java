/*
 * Response model for report screens. A report can arrive as a single data or table block, a list
 * of tables, or tabs whose entries carry parameters, plus a ts value. TableData holds a title,
 * columns, TableRow2 rows, member entries and raw params. TableRow2 implements GridData.GridRow,
 * so rows can be passed to code that expects that interface. TabParams holds query fields such as
 * a date range, type, user and school for each tab or child. ApproveRecord and UserNode each nest
 * instances of themselves.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonObject;

import java.util.List;

public class ReportResp extends BaseResp{

    /**
     * data and table are separate fields of the same type. Either can be null, so callers check
     * whichever one the response filled.
     */
    private TableData data;

    private List<TabItem> tabs;

    private List<TableData> tables;

    private TableData table;

    /**
     * Boxed Long, so it is null when the response has no ts.
     */
    private Long ts;


    public TableData getData() {
        return data;
    }

    public TableData getTable() {
        return table;
    }

    public List<TableData> getTables() {
        return tables;
    }

    public List<TabItem> getTabs() {
        return tabs;
    }

    public Long getTs() {
        return ts;
    }

    public static class TabItem {

        /**
         * Child entry of a tab, with a name, a value that has no getter, and its own TabParams.
         */
        public static class TabChild {

            private String name;
            private String value;

            private TabParams params;

            public String getName() {
                return name;
            }

            public TabParams getParams() {
                return params;
            }
        }

        /**
         * isSelect is public and non-transient, so it takes part in JSON like the other fields and
         * can also be toggled directly.
         */
        public boolean isSelect;
        private String name;
        private String value;
        private List<TabItem.TabChild> children;
        private TabItem.TabParams params;

        public List<TabItem.TabChild> getChildren() {
            return children;
        }

        public String getName() {
            return name;
        }

        public TabItem.TabParams getParams() {
            return params;
        }

        /**
         * Mixes private fields that have getters with public fields. Only url has a setter, so it
         * can be replaced after parsing, while title, reportType and extension stay read-only.
         */
        public static class TabParams {
            private String extension;
            private String url;
            private String reportType;
            private String title;
            /**
             * The public fields below are used directly; getQueryType is the only getter among
             * them.
             */
            public String queryType;
            public String startDate;
            public String endDate;
            public String type;
            public String version;
            public Long userId;
            public String level;
            public String schoolId;
            public String groupId;
            public String msgId;
            public String timeType;
            public String noTempletReport;

            public String getExtension() {
                return extension;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getQueryType() {
                return queryType;
            }

            public String getReportType() {
                return reportType;
            }

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }
        }

    }


    /**
     * Each node can hold further UserNodes in users, so the structure forms a tree of any depth.
     */
    public static class UserNode {

        public String remark;
        public String url;
        public List<UserNode> users;
    }
    /**
     * columns and titles are both string lists: titles is public with no getter, while columns is
     * private behind getColumns.
     */
    public static class TableData {
        private String title;
        private List<String> columns;
        private List<TableRow2> datas;
        public List<String> titles;

        /**
         * Kept as a raw Gson JsonObject, so this class fixes none of its keys and callers read
         * them by name.
         */
        private JsonObject params;
        private List<MemberInfo> items;

        public List<MemberInfo> getItems() {
            return items;
        }

        public List<String> getColumns() {
            return columns;
        }

        public List<TableRow2> getDatas() {
            return datas;
        }

        public String getTitle() {
            return title;
        }
        public JsonObject getParams() {
            return params;
        }

        /**
         * One grid row. Display fields are public, while the flags and column list are private
         * with setters, so rows can be built in code as well as parsed. clickAble backs both
         * isClickAble and isClickAbleState, and columns backs both getColumns and getColumnList.
         */
        public static class TableRow2 implements GridData.GridRow{
            public String course;
            public String courseName;
            public String groupName;
            public String teacherNames;
            public String place;
            public String title;
            public String customAction;
            public String color;
            private boolean isSecondHead;
            private boolean clickAble;
            private String forward;
            private JsonObject params;
            /**
             * This list is separate from TableData.columns; a row's cells are read through
             * getColumns.
             */
            private List<String> columns;
            public List<ReportQuery> list;
            public Integer praiseCount;
            public Integer isPraise;
            private String url;
            private boolean isSummary;
            /**
             * Starts as true and stays true unless setShowDivider(false) is called or parsed data
             * sets it false.
             */
            private boolean showDivider = true;

            public void setParams(JsonObject params) {
                this.params = params;
            }

            public void setColumns(List<String> columns) {
                this.columns = columns;
            }

            public void setClickAble(boolean clickAble) {
                this.clickAble = clickAble;
            }

            public void setSecondHead(boolean secondHead) {
                isSecondHead = secondHead;
            }

            @Override
            public boolean isClickAble() {
                return clickAble;
            }

            @Override
            public List<String> getColumns() {
                return columns;
            }

            public List<String> getColumnList() {
                return columns;
            }

            public void setSummary(boolean summary) {
                isSummary = summary;
            }

            public String getForward() {
                return forward;
            }

            public JsonObject getParams() {
                return params;
            }

            public String getUrl() {
                return url;
            }

            public boolean isClickAbleState() {
                return clickAble;
            }


            public void setShowDivider(boolean showDivider) {
                this.showDivider = showDivider;
            }

            public boolean isShowDivider() {
                return showDivider;
            }

            public boolean isSecondHead() {
                return isSecondHead;
            }

            public boolean isSummary() {
                return isSummary;
            }

            @Override
            public String toString() {
                // Prints only clickAble, forward, params, columns and isSummary under the label
                // SchoolMemberInfo, leaving out the display fields.
                return "SchoolMemberInfo{" +
                        "clickAble=" + clickAble +
                        ", forward='" + forward + '\'' +
                        ", params=" + params +
                        ", columns=" + columns +
                        ", isSummary=" + isSummary +
                        '}';
            }
        }
    }
    public static class MemberInfo {

        private String name;
        private String value;

        private String avatar;
        private String rank;
        private String title;

        public String getAvatar() {
            return avatar;
        }

        /**
         * title is the only field of this type that a caller can change after parsing.
         */
        public void setTitle(String title) {
            this.title = title;
        }

        public String getName() {
            return name;
        }

        public String getRank() {
            return rank;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }
    /**
     * Holds both one nested record and a list of records of its own type, so it can form a nested
     * structure.
     */
    public static class ApproveRecord{
        public Long id;
        public String reportId;
        public String createTime;
        /**
         * A boxed Integer, so it is null when absent.
         */
        public Integer approveResult;
        public String userId;
        public String userName;
        public String userAvatar;
        public ApproveRecord record;
        public List<ApproveRecord> records;
    }
}
