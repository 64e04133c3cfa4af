/*
 * Response for group statistics whose item types also serve a two-level expandable list from the
 * adapter library's AbstractExpandableItem. EduGroup and GroupItem are level-0 headers with item
 * type 0 and their name as key. Their children, EduSchool and GroupChild, are item type 1 rows
 * keyed by name, with remark as the value. The same list types appear at the top level and again
 * inside GroupResult, together with a title, a date range and totalScore.
 */
package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import cn.soldalix.groups.ui.base.ExpandableKeyed;
import cn.soldalix.groups.ui.base.KeyValueItem;

import java.util.List;

public class GroupStatsResp extends BaseResp {

    public String title;
    public String startDate;
    public String endDate;
    public List<EduGroup> sgroups;
    public List<GroupItem> items;

    public GroupResult result;

    /**
     * Nothing here copies schools into the sub-item list held by AbstractExpandableItem, so
     * expansion shows only what is added there separately.
     */
    public static class EduGroup extends AbstractExpandableItem<EduGroup.EduSchool> implements MultiItemEntity,
            ExpandableKeyed {
        public String name;
        public int eduId;
        public int id;
        public List<EduSchool> schools;

        @Override
        public int getItemType() {
            // 0 marks a header row; both child classes return 1, which lets a multi-type adapter
            // tell the two kinds of row apart.
            return 0;
        }

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public String getValue() {
            // Headers carry a key only; null means no value text.
            return null;
        }

        /**
         * Child row: its key is schoolName and its value is remark, so remark is the text paired
         * with the name.
         */
        public static class EduSchool extends KeyValueItem implements MultiItemEntity {
            public String groupId;
            public String schoolName;
            public String remark;
            public int supGroupId;
            public int schoolId;
            public Integer id;

            @Override
            public int getItemType() {
                return 1;
            }

            @Override
            public String getKey() {
                return schoolName;
            }

            @Override
            public String getValue() {
                return remark;
            }
        }

        @Override
        public int getLevel() {
            // Every EduGroup reports level 0, so each one is treated as a top-level node.
            return 0;
        }
    }

    public static class GroupItem extends AbstractExpandableItem<GroupItem.GroupChild> implements MultiItemEntity,
            ExpandableKeyed {

        public String type;
        public String name;
        public String groupId;
        /**
         * childs plays the same role as schools in EduGroup: it is separate from the adapter's
         * sub-item list.
         */
        public List<GroupChild> childs;
        public int sort;
        public int id;

        @Override
        public int getItemType() {
            return 0;
        }

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public String getValue() {
            return null;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        public static class GroupChild extends KeyValueItem implements MultiItemEntity {
            public String groupId;
            public String name;
            public String type;
            public String extension;
            public String remark;
            public String value;
            public Integer id;
            public int sort;
            public int parentId;

            @Override
            public int getItemType() {
                return 1;
            }

            @Override
            public String getKey() {
                return name;
            }

            @Override
            public String getValue() {
                // Returns remark, not the value field, so value and extension are stored but never
                // shown through the KeyValueItem interface.
                return remark;
            }
        }
    }


    /**
     * Holds the same list types as the top level, plus totalScore kept as a String.
     */
    public static class GroupResult {
        public List<EduGroup> sgroups;
        public List<GroupItem> items;
        public String totalScore;
    }
}
