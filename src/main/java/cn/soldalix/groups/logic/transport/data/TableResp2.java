/*
 * Response carrying one table: a title, column titles and keys, an isClick flag held as a string,
 * and an outer list of inner lists of cells. Each TableCell names a group, user, place and course
 * with color and selection flags. A cell can be parsed from or turned into JSON on its own.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class TableResp2 extends BaseResp {

    private TableContent table;

    public TableContent getTable() {
        return table;
    }

    public static class TableContent {
        private String title;
        private String isClick;
        /**
         * Nothing checks the sizes of the nested lists, so the inner lists can differ in length.
         */
        private List<List<TableCell>> datas;
        /**
         * keys has no getter here.
         */
        private List<String> keys;
        private List<String> titles;

        public static class TableCell {
            private String groupId;
            private String groupName;
            private String userName;
            private String userIds;
            private Long applyId;
            private Long id;
            private Long placeId;
            private String place;
            private Integer courseId;
            private String course;
            private String color;
            /**
             * isSelected and isClick are strings rather than booleans, so callers compare their
             * text.
             */
            private String isSelected;
            private String isClick;
            private String week;
            private Integer courseOrder;

            public String getColor() {
                return color;
            }

            public String getCourse() {
                return course;
            }

            public String getGroupId() {
                return groupId;
            }

            public String getGroupName() {
                return groupName;
            }

            public Long getId() {
                return id;
            }

            public String getIsClick() {
                return isClick;
            }

            public String getIsSelected() {
                return isSelected;
            }

            public String getPlace() {
                return place;
            }

            public String getUserName() {
                return userName;
            }


            /**
             * Parse errors are not caught and propagate to the caller, unlike
             * PrintDevice.fromJson.
             */
            public static TableCell fromJson(String jsonStr) {
                return GsonUtil.getGson().fromJson(jsonStr, TableCell.class);
            }

            public String toJson() {
                return GsonUtil.getGson().toJson(this);
            }
        }

        public List<List<TableCell>> getDatas() {
            return datas;
        }

        public List<String> getTitles() {
            return titles;
        }
    }
}
