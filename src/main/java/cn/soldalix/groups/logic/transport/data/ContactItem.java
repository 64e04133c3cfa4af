/*
 * Wraps a file entry as a top-level row in an expandable list adapter whose children are further
 * file entries.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.logic.loader.FileData.FileItem;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class ContactItem extends AbstractExpandableItem<FileItem> implements MultiItemEntity {
    public Integer itemtype = 0;
    public FileItem item;

    public ContactItem(FileItem item) {
        this.item = item;
    }

    @Override
    public int getItemType() {
        // The field is public and may be set to null, in which case the row falls back to type 0.
        return itemtype == null ? 0:itemtype;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
