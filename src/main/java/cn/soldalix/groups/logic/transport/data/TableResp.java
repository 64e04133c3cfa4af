/*
 * Models a table of items returned in a response, with a title and subject list beside it. Each
 * TableItem is both a data row and a SectionListAdapter.SectionItem, so the adapter asks it for a
 * title, a value and an item type. Items whose type contains "section" report item type 1 and all
 * others 0. TableItemParams bundles ids, user, group, date range, message id, sub-tab fields and
 * several modes for one item, and can serialize itself to JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.ui.adapter.SectionListAdapter;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class TableResp extends BaseResp {
    private TableData table;
    /**
     * subjects and title are stored without accessors.
     */
    private List<String> subjects;
    private String title;

    public TableData getTable() {
        return table;
    }

    public static class TableData {
        /**
         * Stays null when the table JSON has no items array.
         */
        private List<TableItem> items;

        public List<TableItem> getItems() {
            return items;
        }

        /**
         * The adapter callbacks pass an appanage argument that every override here ignores.
         */
        public static class TableItem implements SectionListAdapter.SectionItem  {

            /**
             * enable is public and also has a setter and getter, while clickAble below is private
             * with no accessor.
             */
            public boolean enable;
            public void setEnable(boolean value) { this.enable = value; }
            public boolean isEnable() { return enable; }
            private boolean clickAble;

            private String type;
            private String value;
            public String name;
            public String forward;
            public String fullName;
            public String description;
            public TableItemParams params;

            public String getForward() {
                return forward;
            }

            /**
             * Uses name as the adapter title whatever appanage is.
             */
            @Override
            public CharSequence getTitle(Object appanage) {
                return name;
            }



            /**
             * Returns 1 when StringUtils finds type non-empty and containing "section", else 0;
             * for example a type of "section" gives 1, while a type of "row" gives 0.
             */
            @Override
            public int getItemType(Object appanage) {
                if(! StringUtils.isEmpty(type) && StringUtils.contains(type, "section")){
                    return 1;
                }
                return 0;
            }

            public String getName() {
                return name;
            }

            public TableItemParams getParams() {
                return params;
            }

            /**
             * The adapter-facing value is always null; the stored value field is read through the
             * no-argument getValue below.
             */
            @Override
            public CharSequence getValue(Object appanage) {
                return  null;
            }

            public String getType() {
                return type;
            }

            public String getValue() {
                return value;
            }

            /**
             * Query context for one item; ids and dates are kept as strings, and some fields, such
             * as fromUserId and hasHistory, have no accessors and are filled only by
             * deserialization.
             */
            public static class TableItemParams {
                private String id;
                private String parentId;
                private String userName;
                private String userId;
                private String type;
                private String groupId;
                private String startDate;

                public void setNoTempletReport(int noTempletReport) {
                    this.noTempletReport = noTempletReport;
                }


                private String endDate;
                public String timeType;
                private String queryType;
                private String fromUserId;
                private Boolean hasHistory;

                /**
                 * A primitive int, so an absent value reads as 0, the same as an explicit 0.
                 */
                private int noTempletReport;
                private String status;

                public String getMsgId() {
                    return msgId;
                }

                public void setMsgId(String msgId) {
                    this.msgId = msgId;
                }

                private String msgId;

                /**
                 * Public with no accessors, so callers read and write it directly.
                 */
                public String sdate;

                public String getExtension() {
                    return extension;
                }

                private String extension;

                private String messageType;
                private String roleType;
                private String subTabId;
                private String subTabType;
                private String subTabValue;

                public void setMessageType(String messageType) {
                    this.messageType = messageType;
                }

                public void setRoleType(String roleType) {
                    this.roleType = roleType;
                }

                public String getSubTabId() {
                    return subTabId;
                }

                public String getSubTabType() {
                    return subTabType;
                }

                public String getSubTabValue() {
                    return subTabValue;
                }

                public void setGroupId(String groupId) {
                    this.groupId = groupId;
                }



                public String getId() {
                    return id;
                }

                public void setEndDate(String endDate) {
                    this.endDate = endDate;
                }

                public String getEndDate() {
                    return endDate;
                }

                public void setStartDate(String startDate) {
                    this.startDate = startDate;
                }

                public void setStatus(String status) {
                    this.status = status;
                }

                /**
                 * setMode stores it and no getter exists, so only serialization reads it.
                 */
                private int mode;

                public void setMode(int mode) {
                    this.mode = mode;
                }

                public void setUserName(String userName) {
                    this.userName = userName;
                }

                public void setUserId(String userId) {
                    this.userId = userId;
                }

                public void setType(String type) {
                    this.type = type;
                }

                public String getType() {
                    return type;
                }

                public String getGroupId() {
                    return groupId;
                }

                public String getParentId() {
                    return parentId;
                }

                public String getQueryType() {
                    return queryType;
                }

                public String getStartDate() {
                    return startDate;
                }
                /**
                 * Returns null without logging if Gson throws, discarding the exception.
                 */
                public String toJsonString() {
                    try {
                        return GsonUtil.getGson().toJson(this);
                    }catch (Exception e){

                    }
                    return null;
                }

            }
        }
    }


}
