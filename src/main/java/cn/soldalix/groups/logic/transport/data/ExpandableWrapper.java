/*
 * Wraps either a payload of type T or a bare view type for an expandable multi-type list built on
 * the adapter library's AbstractExpandableItem. The adapter reads getItemType for layout and
 * getLevel for nesting.
 */
package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 可折叠列表的 item 数据包装
 */
public class ExpandableWrapper<T> extends AbstractExpandableItem<GroupRelationInfo> implements MultiItemEntity {

    public Integer itemtype = 0;//通过这个字段判断item的布局和绑定方法
    public T t;

    /**
     * Used for rows that carry no payload. t stays null.
     */
    public ExpandableWrapper(int itemtype) {
        this.itemtype = itemtype;
    }

    /**
     * Leaves itemtype at its initial 0, so payload rows share view type 0 unless itemtype is later
     * reassigned.
     */
    public ExpandableWrapper(T t) {
        this.t = t;
    }

    @Override
    public int getItemType() {
        // Guards against itemtype being set to null, because the public field can be assigned from
        // outside.
        return itemtype == null ? 0 : itemtype;
    }

    @Override
    public int getLevel() {
        // Always level 0, so every wrapper sits at the top level of the expandable list.
        return 0;
    }
}
