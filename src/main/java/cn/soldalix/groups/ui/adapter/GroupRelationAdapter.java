/*
 * Presents an array of GroupRelationInfo as wheel items: the count is the array length, or 0 for a
 * null array, and each item's text is that relation's name, with a null name shown as an empty
 * string.
 */
package cn.soldalix.groups.ui.adapter;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.utils.StringUtil;

public class GroupRelationAdapter implements WheelAdapter {
    private GroupRelationInfo[] relations;
    public GroupRelationAdapter(GroupRelationInfo[] relations){
        this.relations = relations;
    }

    @Override
    public int getItemCount() {
        return relations != null ? relations.length : 0;
    }

    public GroupRelationInfo getRelation(int index){
        // The index must be below getItemCount(). There is no bounds check.
        return relations[index];
    }

    @Override
    public int getMaxLength() {
        // Fixed maximum text length reported to the wheel, whatever the actual lengths of the
        // names.
        return 8;
    }

    @Override
    public String getItem(int index) {
        return StringUtil.nullToEmpty(relations[index].getName());
    }
}
