/*
 * Grid adapter for TimetableCell items that adds two extra tile layouts, types 4 and 5, to the
 * inherited header and content layouts. convert shows a delete icon on a cell only when its mode
 * is 5 and it is not one of the two tiles, and gives each tile a fixed icon. updateItemModes flips
 * the mode between 4 and 5 for a run of cells ending at a given position and refreshes that range.
 */
package cn.soldalix.groups.ui.adapter;

import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.TimetableData;
import cn.soldalix.groups.logic.transport.data.TimetableData.TimetableCell;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class HorizontalChoiceMemAdapter<T extends MultiItemEntity> extends RVSectionAndContentAdapter {

    public HorizontalChoiceMemAdapter(int headerResId, int contentResId, List data) {
        super(headerResId, contentResId, data);
        // 4: add item, 5: delete item
        addItemLayout(4, R.layout.members_grid_item_del);
        addItemLayout(5, R.layout.members_grid_item_del);
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper, MultiItemEntity item) {
        // Every item is cast to TimetableCell, so the data list must hold only that type.
        TimetableCell cell = (TimetableCell) item;
        int itemType = helper.getItemViewType();
        ImageView imageView = helper.getView(R.id.delete);
        // Mode 5 sets the delete image and registers its click with the holder. Layouts without
        // R.id.delete skip both steps.
        if (NullSafe.intOrZero(cell.mode) == 5) {
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_grid_item_delete);
                helper.addOnClickListener(R.id.delete);
            }
        }

        if (imageView != null) {
            helper.setVisible(R.id.delete, NullSafe.intOrZero(cell.mode) == 5
                    && itemType != 4 && itemType != 5);
        }

        switch (itemType) {
            case 0:
            case 1:
                // Types 0 and 1 use the inherited binding. The two tiles get only a fixed icon,
                // and any other type is left as inflated.
                super.convert(helper, (T) item);
                break;
            case 5:
                helper.setImageResource(R.id.icon, R.drawable.ic_grid_del_normal);
                break;
            case 4:
                helper.setImageResource(R.id.icon, R.drawable.ic_grid_add);
                break;
            default:
                break;
        }
    }

    public void updateItemModes(List<TimetableCell> cells, TimetableData.TimetableCell cell, int position) {
        if (Utility.isEmpty(cells)) {return;}
        // The new mode depends on the given cell: 4 becomes 5, and any other value becomes 4. For
        // example, a cell in mode 5 sets the whole run to 4.
        int mode = cell.mode == 4 ? 5 : 4;
        // Walks back from position to the nearest itemType 1 header and sets every item on the
        // way. For example, position 7 with a header at 3 updates items 3–7 and calls
        // notifyItemRangeChanged(3, 5). If no header is found, no notify is sent.
        for (int i = position; i >= 0; i--) {
            TimetableCell temp = cells.get(i);
            temp.mode = mode;
            if (temp != null && temp.itemType != null && 1 == temp.itemType) {
                cell.mode = mode;
                notifyItemRangeChanged(i, position - i + 1);
                break;
            }
        }
    }
}
