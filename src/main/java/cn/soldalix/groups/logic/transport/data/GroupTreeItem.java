/*
 * Wraps one GroupInfo as a top-level expandable node whose sub-items are themselves
 * GroupTreeItems.
 */
package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class GroupTreeItem extends AbstractExpandableItem<GroupTreeItem> implements MultiItemEntity {
    public GroupInfo mGroupInfo;

    public GroupTreeItem(GroupInfo g) {
        this.mGroupInfo = g;
    }

    @Override
    public int getItemType() {
        // Maps type "4" to item type 2, "3" to 1, and anything else, including null, to 0. A null
        // mGroupInfo throws a NullPointerException here.
        String type = mGroupInfo.getType();
        if ("4".equals(type)) {
            return 2;
        } else if ("3".equals(type)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
