/*
 * Adapter entry whose view type comes from itemType; a null itemType maps to type 0, so unboxing
 * never fails.
 */
package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class TypedItem implements MultiItemEntity {
    public Integer itemType;

    @Override
    public int getItemType() {
        return itemType == null ? 0 : itemType;
    }
}
