package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.GridItemViews;

/**
 * A list of T shown as title / subtitle rows, filled by the {@link ItemBinder}.
 */
public class CategoryAdapter2<T> extends BaseListAdapter2<T> {

    public interface ItemBinder {
        void bindItemView(int position, GridItemViews.AddressViewHolder holder);
    }

    private ItemBinder itemBinder;

    public CategoryAdapter2(Context context) {
        super(context);
    }

    public void setItemBinder(ItemBinder itemBinder) {
        this.itemBinder = itemBinder;
    }

    public List<T> getData() {
        return getItems();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        GridItemViews.AddressViewHolder holder;
        View view = convertView;
        if (view == null || !(view.getTag() instanceof GridItemViews.AddressViewHolder)) {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(context);
            title.setId(R.id.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            TextView subtitle = new TextView(context);
            subtitle.setId(R.id.desc);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            row.addView(title);
            row.addView(subtitle);
            CheckBox check = new CheckBox(context);
            check.setId(R.id.checkbox);
            check.setClickable(false);
            check.setFocusable(false);
            row.addView(check);
            holder = new GridItemViews.AddressViewHolder();
            holder.bind(row);
            row.setTag(holder);
            view = row;
        } else {
            holder = (GridItemViews.AddressViewHolder) view.getTag();
        }
        if (itemBinder != null) {
            itemBinder.bindItemView(position, holder);
        }
        return view;
    }
}
